package tw.com.solroro.FPCDynamicForm.Model;

/**
 * The version fields of a form answer: result "APP_FORCE_UPDATE" or a non-empty storeAppURL asks
 * for an update, with updateComment as its message.
 */
public class VersionCodeCheckMainMenu {
    public String result = "";
    public String storeAppURL = "";
    public String updateComment = "";
    public VersionCodeCheckMenu data;
}
