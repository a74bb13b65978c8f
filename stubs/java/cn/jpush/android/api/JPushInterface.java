// Stands in for the JPush Android client's JPushInterface (the JPush client is not served from a
// registry; the push cloud is not reachable here). It gives the device a registration ID of its own,
// kept in the app's preferences, and records whether push is stopped; no message arrives from it.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    private static final String PREFS = "jpush_standin";
    public static boolean debugMode;
    public static BasicPushNotificationBuilder defaultBuilder;

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    /** Registers this install: the first call makes its registration ID. */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getString("registrationId", "").equals("")) {
            prefs.edit().putString("registrationId", UUID.randomUUID().toString().replace("-", "")).commit();
        }
    }

    /** The ID made by init, or "" before the install is registered. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registrationId", "");
    }

    public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
        defaultBuilder = builder;
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).commit();
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).commit();
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
