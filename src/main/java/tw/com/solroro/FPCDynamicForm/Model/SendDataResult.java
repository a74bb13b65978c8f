package tw.com.solroro.FPCDynamicForm.Model;

/**
 * The answer of a submit: result "SUCCESS" or "FAIL", with msg telling why.
 */
public class SendDataResult {
    public String result = "";
    public String msg = "";
}
