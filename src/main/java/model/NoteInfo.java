/*
 * Public fields with no behaviour; the two strings start empty and the rest zero or false.
 */
package model;

/** A note of ChatClient.noteList. */
public class NoteInfo {
    public int nid;
    public int cid;
    public String name = "";
    public boolean isPublic;
    public String channelName = "";
    public long updateTimestamp;
    public boolean isGroupDeleted;
}
