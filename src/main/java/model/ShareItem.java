package model;

/**
 * A share target (a friend, a group or a chat) in ShareMessageActivity's three tabs. Two items are
 * the same target when their groupId (the chat's cid) is equal, so a chat listed in two tabs is
 * one object and one selection.
 */
public class ShareItem {
    public int contactId;
    public int groupId;
    public String name = "";
    public String subtitle = "";
    public String avatar = "";
    public String key = "";
    public long timestamp;
    public int count;
    public boolean isGroup;
    public boolean selected;

    @Override
    public boolean equals(Object o) {
        return o instanceof ShareItem && ((ShareItem) o).groupId == groupId;
    }

    @Override
    public int hashCode() {
        return groupId;
    }
}
