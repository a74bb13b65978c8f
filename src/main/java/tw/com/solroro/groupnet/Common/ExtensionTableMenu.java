package tw.com.solroro.groupnet.Common;

/**
 * One menu entry with a numeric id plus a name, code and phone number, which default to empty.
 */
public class ExtensionTableMenu {
    public int eid = 0;
    public String name = "";
    public String code = "";
    public String phoneNumber = "";
}
