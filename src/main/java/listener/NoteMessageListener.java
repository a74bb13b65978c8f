/*
 * Five callbacks: reconnection, plus four about note nid: requested, deleted, pending comments
 * changed, messages loaded.
 */
package listener;

public interface NoteMessageListener {
    void onReconnected();

    void onNoteMessageRequested(int nid);

    void onNoteDeleted(int nid);

    void onPendingCommentsChanged(int nid);

    void onNoteMessagesLoaded(int nid, String name, boolean isPublic, int pnid, int partakeCount);
}
