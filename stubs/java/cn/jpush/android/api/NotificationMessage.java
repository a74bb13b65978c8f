// Stands in for the JPush Android client's NotificationMessage (the JPush client is not served from a
// registry): the notification push that JPushMessageReceiver hands to onNotifyMessageArrived, with its
// extras as the JSON text the sender attached.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationExtras = "";
}
