package model;

/**
 * A friend (aid > 0) or a favourite channel (aid 0) in ChatClient's friend and favourite lists.
 * Two entries are the same contact when their cid is equal and so is their aid, or one of them is a
 * chat's entry (aid 0): the friend of a favourite chat then takes that chat's entry.
 */
public class ContactInfo {
    public int aid;
    public int cid;
    public String name = "";
    public String alias = "";
    public String avatar = "";
    public boolean isGroup;
    public boolean isFavorite;
    public int members;
    public String account = "";
    public String extensionNumber = "";
    public String departName = "";
    public int type;
    public int unread;
    public long timestamp;

    public ContactInfo() {
    }

    public ContactInfo(int aid, int cid, String name, String alias, String avatar, boolean isGroup, boolean isFavorite, int members) {
        this.aid = aid;
        this.cid = cid;
        this.name = name;
        this.alias = alias;
        this.avatar = avatar;
        this.isGroup = isGroup;
        this.isFavorite = isFavorite;
        this.members = members;
    }

    public String getAvatar() {
        return avatar;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContactInfo && ((ContactInfo) o).cid == cid
                && (((ContactInfo) o).aid == aid || ((ContactInfo) o).aid == 0 || aid == 0);
    }

    @Override
    public int hashCode() {
        return cid;
    }
}
