package model;

/**
 * One member of a group in SearchGroupActivity's list (chatapi/getAllGroup): the group's cid,
 * owner, name and member count, and the member's own account, name, unit and department.
 */
public class ChildItem {
    public int cid;
    public int owner;
    public String groupName = "";
    public int members;
    public String avatar = "";
    public String account = "";
    public String name = "";
    public String fullUnitId = "";
    public String departName = "";
}
