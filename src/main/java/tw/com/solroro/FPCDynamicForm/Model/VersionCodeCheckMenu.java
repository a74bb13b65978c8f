package tw.com.solroro.FPCDynamicForm.Model;

/**
 * versionCode is the lowest module version the form needs.
 */
public class VersionCodeCheckMenu {
    public int versionCode = 0;
}
