/*
 * Two callbacks: note list loaded for cid, or note nid created in cid.
 */
package listener;

public interface NoteListListener {
    void onNoteListLoaded(int cid);

    void onNoteCreated(int cid, int nid, String name);
}
