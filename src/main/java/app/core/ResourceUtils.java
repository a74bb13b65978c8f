/*
 * Resolves a string resource id through the application-wide instance, needing no Context.
 */
package app.core;

import tw.com.solroro.groupnet.MyApplication;

public abstract class ResourceUtils {
    public static String getStringResource(int id) {
        return MyApplication.instance.getResources().getString(id);
    }
}
