/*
 * Single callback, onImportantMessagesLoaded, that receives one channel id, cid.
 */
package listener;

public interface CommentListener {
    void onImportantMessagesLoaded(int cid);
}
