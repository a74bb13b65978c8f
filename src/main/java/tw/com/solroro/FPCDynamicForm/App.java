package tw.com.solroro.FPCDynamicForm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings the form screens share while they are open. FPCDynamicFormList fills the token fields
 * from its intent extras; accessTokenSHA256 holds the last one-time token fetched.
 */
public class App {
    public static String tokenURL = "";
    public static String accessToken = "";
    public static String tokenKey = "";
    public static String accessTokenSHA256 = "";
    /** The version of this form module; a form whose versionCode is higher asks for an update. */
    public static int versionCode = 1;
    public static SharedPreferences sp;
    public static Context sInstance;
}
