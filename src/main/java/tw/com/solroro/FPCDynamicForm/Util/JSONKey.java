/*
 * Key strings used by the form module for field names and stored values; each constant's value is
 * its own name.
 */
package tw.com.solroro.FPCDynamicForm.Util;

/**
 * Names of form fields and stored preferences.
 */
public class JSONKey {
    public static final String formId = "formId";
    public static final String account = "account";
    public static final String accessToken = "accessToken";
    /**
     * Token is capitalised in both name and value, unlike accessToken, so any lookup must use that
     * exact case.
     */
    public static final String Token = "Token";
    public static final String refreshToken = "refreshToken";
    public static final String name = "name";
    public static final String aid = "aid";
}
