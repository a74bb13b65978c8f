package tw.com.solroro.FPCDynamicForm.Model;

/**
 * A file of a cell: type "picture" or "attachment", title its name, url its address (a local
 * path until it is uploaded).
 */
public class FPCDynamicFormDynamicfileList {
    public String type = "";
    public String title = "";
    public String url = "";
}
