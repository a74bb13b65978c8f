package tw.com.solroro.FPCDynamicForm.Model;

/**
 * What a tap leads to: actionType "form" (open the form at url), "link" (open url),
 * "getFormById" (reload this form as last stored); title labels it in a subForm list.
 */
public class FPCDynamicFormActions {
    public String actionType = "";
    public String title = "";
    public String url = "";
}
