// Stands in for the JPush Android client's default notification builder (the JPush client is not
// served from a registry): it only keeps the context the app gives it.
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {
    public final Context context;

    public BasicPushNotificationBuilder(Context context) {
        this.context = context;
    }
}
