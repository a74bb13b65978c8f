package tw.com.solroro.FPCDynamicForm;

/**
 * State shared by the selection screens and the form: isAllClear is true when the user cleared
 * every pick of a multiple selection.
 */
public class GlobalData {
    public static GlobalData GD = new GlobalData();
    public boolean isAllClear = false;
}
