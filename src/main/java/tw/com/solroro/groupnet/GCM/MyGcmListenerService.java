/*
 * Handles each Firebase data push by waking the screen for up to one second, parsing the string
 * fields of the data map and branching on cid. A positive cid is a chat message. With hint set, it
 * either rings and vibrates in the foreground or posts a notification through showNotification in
 * the background, and it then sets the launcher badge. Any other cid is an incoming call, which
 * opens PhoneCallActivityKotlin when a LiveKit token is present. showNotification picks a sound
 * and, on Android 8 and later, a matching channel, and it stores that channel's id in the
 * channelId field.
 */
package tw.com.solroro.groupnet.GCM;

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


import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import tw.com.solroro.groupnet.ChatActivity;
import tw.com.solroro.groupnet.Common.ForegroundCheckTask;
import tw.com.solroro.groupnet.Common.NotificationSound;
import tw.com.solroro.groupnet.MyApplication;
import tw.com.solroro.groupnet.PhoneCallActivityKotlin;

public class MyGcmListenerService extends FirebaseMessagingService {
    /**
     * Begins as the id of the channel that showNotification deletes; on Android 8 and later
     * showNotification overwrites it with the id of the channel each notification is posted to.
     */
    public String channelId = "fpcimchannel20190429";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // wake the screen briefly while the push is handled
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken, and ON_AFTER_RELEASE
        // keeps it lit briefly after release.
        int level = PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE;
        PowerManager.WakeLock screenWakeLock = pm.newWakeLock(
                level, "WakeLock");
        // The timeout drops the lock on its own if handling throws before the release at the end
        // of the method.
        screenWakeLock.acquire(1000);

        // Every value arrives as a string. Integer.parseInt throws NumberFormatException when cid
        // is absent or not numeric, and Boolean.parseBoolean gives false for anything but a
        // case-insensitive "true", including a missing key.
        Map<String,String> data = remoteMessage.getData();
        String message = (String)data.get("message");
        String badge = (String)data.get("badge");
        int cid = Integer.parseInt((String)data.get("cid"));
        String name = (String)data.get("name");
        boolean isGroup = Boolean.parseBoolean((String)data.get("isGroup"));
        boolean hint = Boolean.parseBoolean((String)data.get("hint"));

        String soundFileName = "";
        if(data.containsKey("soundFileName")){
            soundFileName = (String)data.get("soundFileName");
        }

        int nid = 0;
        if (data.get("nid") != null) {
            nid = Integer.parseInt((String)data.get("nid"));
        }

        boolean isForeground = false;

        // Waits for the task's answer on this thread; if the wait is interrupted or the task
        // fails, isForeground stays false and a system notification is posted.
        ForegroundCheckTask task = new ForegroundCheckTask();
        try {
            isForeground = task.execute(getApplicationContext()).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // A cid of 0 or below selects the incoming-call branch.
        if(cid > 0) {
            if (hint) {
                // in the foreground only a sound and vibration are played, outside the open chat
                if (isForeground) {
                    // The pushed conversation stays silent while it is open. For example, with
                    // currentChannelId 7, cid 7 makes no sound, while cid 8 rings and vibrates for
                    // 200 ms.
                    if (ChatClient.currentChannelId != cid) {
                        try {
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                            r.play();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(200);
                    }
                } else {
                    showNotification(message, cid, name, isGroup, hint, nid, soundFileName);
                }
            }

            // Runs for every chat push, whether or not hint is set, so badge must be an integer
            // string or parseInt throws.
            BadgeHelper.setBadgeCount(MyApplication.instance, Integer.parseInt(badge));
        }else{
            // Missing call fields fall back to "", "false" or 0; voipCid must be numeric when it
            // is present.
            String callerName = "";
            if(data.containsKey("name")){
                callerName = (String)data.get("name");
            }
            String callerImage = "";
            if(data.containsKey("callerImage")){
                callerImage = (String)data.get("callerImage");
            }
            String myToken = "";
            if(data.containsKey("livekitToken")){
                myToken = (String)data.get("livekitToken");
            }
            String livekitServerURL = "";
            if(data.containsKey("livekitServerURL")){
                livekitServerURL = (String)data.get("livekitServerURL");
            }
            String isVideoCall = "false";
            if(data.containsKey("isVideoCall")){
                isVideoCall = (String)data.get("isVideoCall");
            }
            int voipCid = 0;
            if(data.containsKey("voipCid")){
                voipCid = Integer.parseInt((String)data.get("voipCid"));
            }

            isVideoCall = isVideoCall.toLowerCase();

            // Without a LiveKit token, the call push is dropped and nothing is shown.
            if(!myToken.equals("")){
                Intent intent = new Intent();
                intent.setClass(MyApplication.instance, PhoneCallActivityKotlin.class);
                // NEW_TASK is required because the activity is started from a service rather than
                // an activity. CLEAR_TOP closes activities above an existing call screen in the
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                );
                intent.putExtra("callerName", callerName);
                intent.putExtra("callerImage", callerImage);
                intent.putExtra("myToken", myToken);
                intent.putExtra("livekitServerURL", livekitServerURL);
                intent.putExtra("isVideoCall", isVideoCall.equals("true") ? true : false);
                intent.putExtra("isCaller", false);
                intent.putExtra("voipCid", voipCid);
                startActivity(intent);
            }
        }
        // Releases the lock only if the one-second timeout has not already dropped it.
        if(screenWakeLock.isHeld()) {
            screenWakeLock.release();
        }
    }

    /**
     * Opens ChatActivity for cid when tapped. The sound is chosen in order: the bundled raw
     * resource, then the system default when isDefaultSoundMode is set in the "DATA" preferences,
     * then a bundled file named by soundFileName when NotificationSound recognises it.
     * onMessageReceived calls this only inside its hint branch, so from there hint is true.
     */
    public final void showNotification(String message, int cid, String name, boolean isGroup, boolean hint, int nid, String soundFileName) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("DATA", Activity.MODE_PRIVATE);
        boolean isDefaultSoundMode = pref.getBoolean("isDefaultSoundMode", false);

        Class<? extends Activity> intentClass = ChatActivity.class;
        Intent intent = new Intent(this, intentClass);

        intent.putExtra("cid", cid);
        intent.putExtra("titleLabel", name);
        intent.putExtra("isGroup", isGroup);
        intent.putExtra("nid", nid);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using cid as the request code gives each conversation its own PendingIntent, so
        // FLAG_UPDATE_CURRENT replaces extras only for the same conversation.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, cid,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Uri soundUri= Uri.parse("android.resource://"+ MyApplication.instance.getPackageName()+"/raw/"+ "jubilation");

        if(soundUri == null || isDefaultSoundMode){
            soundUri = defaultSoundUri;
        }

        if(NotificationSound.NotificationSounds.hasSound(soundFileName)){
            final String sound = soundFileName.replace(".aiff", "").replace(".mp3", "").replace(".wav", "");
            soundUri = Uri.parse("android.resource://"+ MyApplication.instance.getPackageName()+"/raw/"+ sound);
        }

        Notification.Builder notificationBuilder = null;

        // The builder's sound affects only devices below Android 8; later versions play the
        // channel's sound.
        if(hint){
            notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(DrawableIds.notificationIcon)
                    .setContentTitle(getResources().getString(AppResourceIds.notificationTitle))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);
        }else{
            notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(DrawableIds.notificationIcon)
                    .setContentTitle(getResources().getString(AppResourceIds.notificationTitle))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // A channel's sound is fixed once the channel is created, so each sound choice gets
            // its own channel id. There is one id for the bundled sound, one for the system
            // default, and one per recognised sound file.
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
                notificationManager.deleteNotificationChannel("fpcimchannel20190429");
            }

            // create the channel if not found
            if (notificationManager.getNotificationChannel(channelId) == null) {
                // A channel is created only under a new id. An existing channel keeps the sound
                // and settings it was first created with.
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                AudioAttributes audioAttributes = (new AudioAttributes.Builder())
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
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

                // A recognised sound file overrides the choice above, matching the channel id
                // picked for it.
                if(NotificationSound.NotificationSounds.hasSound(soundFileName)) {
                    channel.setSound(soundUri, audioAttributes);
                }

                notificationManager.createNotificationChannel(channel);
            }

            // Must come after the channel exists, because on Android 8 and later a notification
            // posted to an unknown channel is not shown.
            notificationBuilder.setChannelId(channelId);
        }

        // Using cid as the notification id keeps one notification per conversation, so a second
        // message for cid 7 replaces the first.
        notificationManager.notify(cid, notificationBuilder.build());
    }
}
