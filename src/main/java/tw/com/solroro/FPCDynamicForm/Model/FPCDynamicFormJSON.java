package tw.com.solroro.FPCDynamicForm.Model;

/**
 * A form as the server sends it: result is "SUCCESS" when data holds the form.
 */
public class FPCDynamicFormJSON {
    public String result = "";
    public FPCDynamicFormMainMenu data = new FPCDynamicFormMainMenu();
}
