// Stands in for the JPush Android client's JPushMessageReceiver (the JPush client is not served from a
// registry; the push cloud is not reachable here). A push reaches the app as the client would hand
// it over: a broadcast of ACTION_RECEIVE_MESSAGE to the app's receiver, whose EXTRA_TYPE says which
// callback it is for (registration, custom message, notification arrived/opened/dismissed, a
// notification action, connection change); onReceive calls that callback with the broadcast's data.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_TYPE = "cn.jpush.android.TYPE";
    public static final String TYPE_REGISTRATION = "registration";
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_NOTIFICATION_ARRIVED = "notificationArrived";
    public static final String TYPE_NOTIFICATION_OPENED = "notificationOpened";
    public static final String TYPE_NOTIFICATION_DISMISSED = "notificationDismissed";
    public static final String TYPE_NOTIFICATION_ACTION = "notificationAction";
    public static final String TYPE_CONNECTION = "connection";
    /** The registration ID (TYPE_REGISTRATION). */
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    /** The JSON extras of a notification (TYPE_NOTIFICATION_*). */
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    /** Whether the client is online (TYPE_CONNECTION). */
    public static final String EXTRA_CONNECTED = "cn.jpush.android.CONNECTION_CHANGE";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(EXTRA_TYPE);
        if (type == null) {
            return;
        }
        switch (type) {
            case TYPE_REGISTRATION:
                onRegister(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
                break;
            case TYPE_MESSAGE:
                onMessage(context, new CustomMessage());
                break;
            case TYPE_NOTIFICATION_ARRIVED:
                onNotifyMessageArrived(context, notificationOf(intent));
                break;
            case TYPE_NOTIFICATION_OPENED:
                onNotifyMessageOpened(context, notificationOf(intent));
                break;
            case TYPE_NOTIFICATION_DISMISSED:
                onNotifyMessageDismiss(context, notificationOf(intent));
                break;
            case TYPE_NOTIFICATION_ACTION:
                onMultiActionClicked(context, intent);
                break;
            case TYPE_CONNECTION:
                onConnected(context, intent.getBooleanExtra(EXTRA_CONNECTED, false));
                break;
            default:
                break;
        }
    }

    private static NotificationMessage notificationOf(Intent intent) {
        NotificationMessage message = new NotificationMessage();
        String extras = intent.getStringExtra(EXTRA_EXTRA);
        if (extras != null) {
            message.notificationExtras = extras;
        }
        return message;
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage notificationMessage) {
    }

    public void onMultiActionClicked(Context context, Intent intent) {
    }

    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }

    public void onConnected(Context context, boolean isOnline) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
