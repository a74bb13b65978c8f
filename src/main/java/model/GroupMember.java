package model;

/** A member of a group (ChatClient.groupMemberList). */
public class GroupMember {
    public int aid;
    public String account = "";
    public String name = "";
    public String avatar = "";
    public String departID = "";
    public String departName = "";
    public int permission;
    public boolean appInstalled;

    // same member when the aid is equal (indexOf with a probe holding only the aid)
    @Override
    public boolean equals(Object o) {
        return o instanceof GroupMember && ((GroupMember) o).aid == aid;
    }

    @Override
    public int hashCode() {
        return aid;
    }
}
