package tw.com.solroro.FPCDynamicForm.Model;

/**
 * One option of a radio, checkbox or selection cell.
 */
public class FPCDynamicFormOptions {
    public String id = "";
    public String name = "";
}
