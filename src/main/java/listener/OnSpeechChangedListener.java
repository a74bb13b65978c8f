/*
 * Single callback that receives the cid whose speech list has loaded.
 */
package listener;

public interface OnSpeechChangedListener {
    void onSpeechListLoaded(int cid);
}
