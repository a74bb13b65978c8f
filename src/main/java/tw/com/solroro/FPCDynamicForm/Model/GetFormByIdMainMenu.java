package tw.com.solroro.FPCDynamicForm.Model;

/**
 * The answer of getFormById: formJson.formJson is a whole form answer as a JSON string.
 */
public class GetFormByIdMainMenu {
    public String result = "";
    public GetFormByIdMenu formJson = new GetFormByIdMenu();
}
