/*
 * Holds an update check's result, comment and store address as strings.
 */
package tw.com.solroro.FPCDynamicForm.Model;

public class CheckAppUpdateMainMenu {
    public String result = "";
    public String updateComment = "";
    public String storeAppURL = "";
}
