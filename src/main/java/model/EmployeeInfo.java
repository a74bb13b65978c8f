package model;

/**
 * A company employee (ChatClient.employeeList) or a reader of a message (readerList).
 * Two entries are the same employee when their aid is equal.
 */
public class EmployeeInfo {
    public int aid;
    public String account = "";
    public String name = "";
    public String avatar = "";
    public String departID = "";
    public String departName = "";
    public String extensionNumber = "";
    public boolean appInstalled;
    public boolean isFriend;
    public boolean isRead;
    public long readTime;
    // chosen in a selection list
    public boolean checked;

    @Override
    public boolean equals(Object o) {
        return o instanceof EmployeeInfo && ((EmployeeInfo) o).aid == aid;
    }

    @Override
    public int hashCode() {
        return aid;
    }
}
