/*
 * Two callbacks, each taking a cid: call ended or call answered.
 */
package listener;

public interface VoipCallListener {
    void onCallEnded(int cid);

    void onCallAnswered(int cid);
}
