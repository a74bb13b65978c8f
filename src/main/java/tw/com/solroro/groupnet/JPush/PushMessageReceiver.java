/*
 * Receives JPush callbacks. onRegister stores the registration id in the "DATA" preferences and
 * asks ChatClient to verify it. onNotifyMessageArrived wakes the screen for up to one second,
 * reads the notification's JSON extras, and splits on cid in the same way as the Firebase service.
 * A positive cid is a chat message that rings and vibrates in the foreground or goes through
 * showNotification in the background, and it updates the badge. Any other cid is a call that opens
 * PhoneCallActivityKotlin when a LiveKit token is present. showNotification writes the channel it
 * uses into the channelId field.
 */
package tw.com.solroro.groupnet.JPush;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.DrawableIds;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;

import badge.BadgeHelper;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.solroro.groupnet.ChatActivity;
import tw.com.solroro.groupnet.Common.ForegroundCheckTask;
import tw.com.solroro.groupnet.Common.NotificationSound;
import tw.com.solroro.groupnet.MyApplication;
import tw.com.solroro.groupnet.PhoneCallActivityKotlin;

/**
 *
 * 本类是JPush 下发的自定义消息接收，可根据需求做
 * 相应的业务处理，开发者可重载相应方法。
 */
public class PushMessageReceiver extends JPushMessageReceiver {
    /**
     * Holds the id of the channel that showNotification deletes until showNotification, on Android
     * 8 and later, replaces it with the channel the latest notification used.
     */
    public String channelId = "fpcimchannel20190429";

    @Override
    public void onRegister(Context context, String registrationId) {
        // commit writes synchronously, so the token is stored before verifyToken is called.
        SharedPreferences pref = MyApplication.getInstance().getSharedPreferences("DATA", context.MODE_PRIVATE);
        pref.edit().putString("JPushToken", registrationId).commit();

        ChatClient.instance.verifyToken();
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        handleCustomMessage(context, customMessage);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        // wake the screen briefly while the push is handled
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP lights the screen as soon as the lock is
        // taken.
        int level = PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE;
        PowerManager.WakeLock screenWakeLock = pm.newWakeLock(
                level, "WakeLock");
        // The lock expires after 1000 ms even if processing below throws.
        screenWakeLock.acquire(1000);

        // These defaults hold whenever the extras are empty, malformed or missing a key. With the
        // default cid of 0, such a push falls into the call branch.
        String message = "";
        int badge = 0;
        int cid = 0;
        String name = "";
        int voipCid = 0;
        boolean isGroup = false;
        boolean hint = false;
        int nid = 0;
        String callerName = "";
        String callerImage = "";
        String livekitToken = "";
        String livekitServerURL = "";
        String isVideoCall = "false";
        String soundFileName = "";

        try {
            // The chat keys here are "msg" and "unread", not "message" and "badge" as in the
            // Firebase data. optInt, optBoolean and optString give 0, false and "" for missing
            // keys.
            if(!notificationMessage.notificationExtras.equals("")) {
                JSONObject json = new JSONObject(notificationMessage.notificationExtras);
                cid = json.optInt("cid");
                message = json.optString("msg");

                isGroup = json.optBoolean("isGroup");
                badge = json.optInt("unread");
                hint = json.optBoolean("hint");
                name = json.optString("name");

                // opt returns null only for a missing key. optString turns a number into text, so
                // both 5 and "5" give nid 5, while non-numeric text is logged and leaves nid at 0.
                if (json.opt("nid") != null) {
                    try {
                        nid = Integer.parseInt(json.optString("nid"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                if (json.opt("soundFileName") != null) {
                    soundFileName = json.optString("soundFileName");
                }
            }
        } catch (JSONException e) {
            // A malformed extras string leaves every field at its default, which sends the push to
            // the call branch.
            e.printStackTrace();
        }

        boolean isForeground = false;
        ForegroundCheckTask task = new ForegroundCheckTask();
        try {
            // Blocks until the task reports the foreground state; on interruption or failure, the
            // push is treated as arriving in the background.
            isForeground = task.execute(context).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // cid 0 or below is handled as a call.
        if(cid > 0) {
            if (hint) {
                // in the foreground only a sound and vibration are played, outside the open chat
                if (isForeground) {
                    // No sound plays when the open chat is the pushed one. For example, with
                    // currentChannelId 3, a push for cid 3 is silent, while one for cid 4 rings
                    // and vibrates for 200 ms.
                    if (ChatClient.currentChannelId != cid) {
                        try {
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone r = RingtoneManager.getRingtone(context, notification);
                            r.play();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(200);
                    }
                } else {
                    showNotification(context, message, cid, name, isGroup, hint, nid, soundFileName);
                }
            }

            // badge is already an int here, 0 when "unread" was missing, so no parsing can fail.
            BadgeHelper.setBadgeCount(MyApplication.instance, badge);
        }else{
            // voip
            try {
                // The extras are parsed a second time for the call fields; the has checks keep the
                // defaults for absent keys.
                if (!notificationMessage.notificationExtras.equals("")) {
                    JSONObject json = new JSONObject(notificationMessage.notificationExtras);

                    if (json.has("name")) {
                        callerName = json.optString("name");
                    }
                    if (json.has("callerImage")) {
                        callerImage = json.optString("callerImage");
                    }
                    if (json.has("livekitToken")) {
                        livekitToken = json.optString("livekitToken");
                    }
                    if (json.has("livekitServerURL")) {
                        livekitServerURL = json.optString("livekitServerURL");
                    }
                    if (json.has("isVideoCall")) {
                        isVideoCall = json.optString("isVideoCall");
                    }
                    if (json.has("voipCid")) {
                        voipCid = json.optInt("voipCid");
                    }

                    // Lowercasing lets "True" or "TRUE" produce a true isVideoCall extra.
                    isVideoCall = isVideoCall.toLowerCase();
                    // A push without a LiveKit token opens no call screen.
                    if(!livekitToken.equals("")){
                        Intent intent = new Intent();
                        intent.setClass(MyApplication.instance, PhoneCallActivityKotlin.class);
                        // NEW_TASK is required because the start goes through the application
                        // object rather than an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        );
                        intent.putExtra("callerName", callerName);
                        intent.putExtra("callerImage", callerImage);
                        intent.putExtra("myToken", livekitToken);
                        intent.putExtra("livekitServerURL", livekitServerURL);
                        intent.putExtra("isVideoCall", isVideoCall.equals("true") ? true : false);
                        intent.putExtra("isCaller", false);
                        intent.putExtra("voipCid", voipCid);
                        // Any exception from parsing or launching is caught by the surrounding
                        // try, so control still reaches the wake lock release.
                        MyApplication.instance.startActivity(intent);
                    }
                }
            } catch (Exception e) {

            }
        }

        // Releases only if the timed lock has not already expired.
        if(screenWakeLock.isHeld()) {
            screenWakeLock.release();
        }
    }

    public final void handleCustomMessage(Context context, CustomMessage customMessage){

    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        intent.getExtras().getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA");
    }

    /**
     * Posts a chat notification that opens ChatActivity for cid, using the passed context for
     * resources, preferences and system services. onNotifyMessageArrived calls this only when hint
     * is true.
     */
    public final void showNotification(Context context, String message, int cid, String name, boolean isGroup, boolean hint, int nid, String soundFileName) {
        SharedPreferences pref = context.getSharedPreferences("DATA", Activity.MODE_PRIVATE);
        boolean isDefaultSoundMode = pref.getBoolean("isDefaultSoundMode", false);

        Class<? extends Activity> intentClass = ChatActivity.class;
        Intent intent = new Intent(context, intentClass);

        intent.putExtra("cid", cid);
        intent.putExtra("titleLabel", name);
        intent.putExtra("isGroup", isGroup);
        intent.putExtra("nid", nid);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The cid request code separates pending intents per conversation, so FLAG_UPDATE_CURRENT
        // only refreshes extras for the same cid.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, cid,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Uri soundUri= Uri.parse("android.resource://"+ MyApplication.instance.getPackageName()+"/raw/"+ "jubilation");

        // Default sound mode from the "DATA" preferences replaces the bundled sound with the
        // system notification sound.
        if(soundUri == null || isDefaultSoundMode){
            soundUri = defaultSoundUri;
        }

        if(NotificationSound.NotificationSounds.hasSound(soundFileName)){
            // Drops a known extension to form the raw resource name; for example, "chime.wav"
            // becomes "chime".
            final String sound = soundFileName.replace(".aiff", "").replace(".mp3", "").replace(".wav", "");
            soundUri = Uri.parse("android.resource://"+ MyApplication.instance.getPackageName()+"/raw/"+ sound);
        }

        Notification.Builder notificationBuilder = null;

        // Below Android 8 this builder sound is what plays; from Android 8 the channel's sound is
        // used.
        if(hint){
            notificationBuilder = new Notification.Builder(context)
                    .setSmallIcon(DrawableIds.notificationIcon)
                    .setContentTitle(context.getResources().getString(AppResourceIds.notificationTitle))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);
        }else{
            notificationBuilder = new Notification.Builder(context)
                    .setSmallIcon(DrawableIds.notificationIcon)
                    .setContentTitle(context.getResources().getString(AppResourceIds.notificationTitle))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // Channel sounds cannot change after creation, so the sound choice selects the channel
            // id. A recognised soundFileName overrides both the default-mode id and the plain id.
            channelId = "fpcimchannel20200908";
            String channelName = "NEW MESSAGE";

            if(isDefaultSoundMode){////如果是一般系統鈴聲
                channelId = "fpcimchannel";
                channelName = "DEFAULT SOUND";
            }

            if(NotificationSound.NotificationSounds.hasSound(soundFileName)) {
                channelId = NotificationSound.NotificationSounds.getSoundName(soundFileName);
                channelName = NotificationSound.NotificationSounds.getDisplayName(soundFileName);
            }

            // delete old channel
            if (notificationManager.getNotificationChannel("fpcimchannel20190429") != null) {
                // Removes the earlier channel on every call once it exists.
                notificationManager.deleteNotificationChannel("fpcimchannel20190429");
            }

            // create the channel if not found
            if (notificationManager.getNotificationChannel(channelId) == null) {
                // Skipped when the channel already exists, so its first-created sound and
                // importance remain in force.
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                AudioAttributes audioAttributes = (new AudioAttributes.Builder())
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                // Only hint outside default mode uses soundUri here; both other paths set the
                // system default sound.
                if(hint && !isDefaultSoundMode){////如果自訂鈴聲
                    if(soundUri != null) {
                        channel.setSound(soundUri, audioAttributes);
                    }
                }else{
                    if(hint && isDefaultSoundMode){
                        if(defaultSoundUri != null) {
                            channel.setSound(defaultSoundUri, audioAttributes);
                        }
                    }else{
                        if(defaultSoundUri != null) {
                            channel.setSound(defaultSoundUri, audioAttributes);
                        }
                    }
                }

                // A recognised sound file is always applied last, matching the id picked for it
                // above.
                if(NotificationSound.NotificationSounds.hasSound(soundFileName)) {
                    channel.setSound(soundUri, audioAttributes);
                }

                notificationManager.createNotificationChannel(channel);
            }

            // Required on Android 8 and later; the channel is guaranteed to exist by this point.
            notificationBuilder.setChannelId(channelId);
        }

        // Notifying with id cid replaces any earlier notification for the same conversation.
        notificationManager.notify(cid, notificationBuilder.build());
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage notificationMessage) {
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }

    @Override
    public void onConnected(Context context, boolean isOnline) {
    }

    /**
     * Each of these operator-result callbacks passes straight through to JPushMessageReceiver's
     * own handling.
     */
    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onMobileNumberOperatorResult(context, jPushMessage);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
    }
}
