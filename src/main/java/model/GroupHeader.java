package model;

/** A group's header row in SearchGroupActivity's list: its title, whether it is collapsed, and
 *  how many of its members match the current filter. */
public class GroupHeader {
    public String title;
    public boolean collapsed;
    public int matchCount;

    public GroupHeader(String title, boolean collapsed, int matchCount) {
        this.title = title;
        this.collapsed = collapsed;
        this.matchCount = matchCount;
    }
}
