/*
 * Holds formJson, a whole form answer kept as one JSON string.
 */
package tw.com.solroro.FPCDynamicForm.Model;

public class GetFormByIdMenu {
    public String formJson = "";
}
