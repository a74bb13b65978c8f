/*
 * Tests push delivery end to end on Robolectric. Setup gives the host a launcher receiver for
 * badge broadcasts. Another account's session then makes the server queue a push for the logged-in
 * user, and that push is handed to the app either as a JPush broadcast or as an FCM RemoteMessage
 * given to the messaging service. Assertions read the shadows of the vibrator,
 * NotificationManager, started activities and sent broadcasts. The other session is kept in the
 * field other so tearDown closes it after each test.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;

import app.core.ChatClient;
import app.core.ViewIds;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.JPushMessageReceiver;

import com.google.firebase.messaging.RemoteMessage;

import io.socket.client.Socket;

import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowVibrator;

import tw.com.solroro.groupnet.GCM.MyGcmListenerService;

/**
 * Push from the app's start: JPush registration, message pushes by JPush and FCM in the foreground
 * and the background (alert, notification and its channel, the tap, the launcher badge), a call push
 * by FCM, and the push components the manifest registers. The pushes are the ones the stand-in
 * server queues for the push cloud, handed over as the JPush client and FCM hand them to the app.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PushTest {
    /**
     * Socket of the second account's session, opened by messagePush or the call test and closed in
     * tearDown.
     */
    private Socket other;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A badge receiver exists for every test, so the app's badge broadcast has a receiver for
        // the badge action on this host and lastBadge can read what was sent.
        AppDriver.host();
        // a launcher that shows badges: it takes the badge broadcast
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    @After
    public void tearDown() {
        // Null when the test opened no second session, as in the manifest test.
        if (other != null) {
            other.close();
        }
    }

    @Test
    public void jpushRegistersAtStartGivesTheServerItsIdAndThePushSettingStopsOrResumesIt() throws Exception {
        // The app registers with JPush while it starts, before any login, and keeps the id under
        // "JPushToken" in the "DATA" preferences.
        String atStart = JPushInterface.getRegistrationID(app);
        assertFalse(atStart.isEmpty());
        assertEquals(atStart, prefs().getString("JPushToken", ""));

        MainActivity main = AppDriver.login("dave", "dave123");
        String id = "reg-" + UUID.randomUUID();
        // Simulates JPush reporting a new registration id; after login the app must both store it
        // locally and send it to the server for this account.
        app.sendBroadcast(new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_TYPE, JPushMessageReceiver.TYPE_REGISTRATION)
                .putExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID, id));
        assertTrue(AppDriver.waitFor(() -> id.equals(pushTokens("dave").optString("JPushToken"))));
        assertEquals(id, prefs().getString("JPushToken", ""));

        // Each click on the push setting flips ChatClient.cacheLoaded, and afterwards JPush reads
        // stopped exactly when that flag was set before the click. For example, if it starts
        // false, the first round resumes push and the second stops it, so two rounds cover both
        // directions.
        for (int i = 0; i < 2; i++) {
            boolean was = ChatClient.cacheLoaded;
            main.findViewById(ViewIds.setting_1_layout).performClick();
            assertTrue(AppDriver.waitFor(() -> ChatClient.cacheLoaded != was));
            assertEquals(was, JPushInterface.isPushStopped(app));
        }
    }

    @Test
    public void aJPushMessageAlertsInTheForegroundUnlessItsChatIsOpenAndPostsANotificationInTheBackground() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        int cid = CallTest.personalChannel("carol");
        JSONObject push = messagePush("alice", "carol", "carol123", cid);

        jpush(push);
        // In the foreground a message push only alerts with a 200 ms vibration and posts no
        // notification under the chat's id.
        assertEquals(200, shadowOf(vibrator()).getMilliseconds());
        assertNull(notification(cid));

        // Clears the recorded vibration so the next check sees only what the following push does.
        ShadowVibrator.reset();
        ChatActivity chat = CallTest.openChatWith(main, "carol");
        jpush(push);
        // With the push's own chat open on screen the app gives no alert at all.
        assertFalse(shadowOf(vibrator()).isVibrating());
        chat.finish();

        inBackground();
        jpush(push);
        Notification posted = notification(cid);
        // With the user's sound setting on the system sound, the app posts on this channel id.
        assertEquals("fpcimchannel", posted.getChannelId()); // the server's setting for alice: the system's sound
        assertEquals(push.getString("msg"), posted.extras.getString(Notification.EXTRA_TEXT));
        // The badge number comes from the push's "unread" field for JPush; the FCM test reads
        // "badge" instead.
        assertEquals(push.getInt("unread"), lastBadge());
        assertTap(posted, cid, push.getString("name"), false);
    }

    @Test
    public void anFcmMessageInTheBackgroundPostsOnTheChannelOfItsSoundFile() throws Exception {
        AppDriver.login("bob", "bob123");
        int cid = CallTest.personalChannel("alice");
        JSONObject push = messagePush("bob", "alice", "alice123", cid);
        inBackground();

        // put returns the same JSONObject, so the sound file name stays in push for later calls.
        // The channel id is the file name without its extension, "notification_warning_2.aiff"
        // giving "notification_warning_2", and its sound is the raw resource of that name.
        fcm(push.put("soundFileName", "notification_warning_2.aiff"));
        Notification posted = notification(cid);
        assertEquals("notification_warning_2", posted.getChannelId());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/notification_warning_2"),
                nm().getNotificationChannel("notification_warning_2").getSound());
        assertEquals(push.getInt("badge"), lastBadge());
        assertTap(posted, cid, push.getString("name"), false);

        // no sound file: the app's own sound, or the system's in default-sound mode
        prefs().edit().putBoolean("isDefaultSoundMode", false).commit();
        // An empty sound file name with default-sound mode off selects the app's own channel,
        // whose sound is the raw "jubilation" resource.
        fcm(push.put("soundFileName", ""));
        assertEquals("fpcimchannel20200908", notification(cid).getChannelId());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/jubilation"),
                nm().getNotificationChannel(notification(cid).getChannelId()).getSound());
        prefs().edit().putBoolean("isDefaultSoundMode", true).commit();
        // push still carries the empty soundFileName set just above; only the preference changed,
        // and now the system-sound channel is chosen.
        fcm(push);
        assertEquals("fpcimchannel", notification(cid).getChannelId());
    }

    @Test
    public void anFcmCallPushOpensTheCallScreenAsCallee() throws Exception {
        AppDriver.login("carol", "carol123");
        JSONObject[] bob = new JSONObject[1];
        other = AppDriver.otherSession("bob", "bob123", bob);
        int cid = CallTest.personalChannel("bob");
        // Fetches call tokens with the caller's access token; user2Token is the callee's token,
        // which the call screen must receive as myToken.
        JSONObject tokens = new JSONObject(CallTest.post("chatapi/getLivekitToken", bob[0].getString("accessToken"))).getJSONObject("data");
        // The caller asks the server to send a VoIP push to the callee of the personal channel, as
        // a video call.
        other.emit("command", new JSONObject().put("command", "sendLivekitVoIPNotification").put("cid", cid)
                .put("livekitToken", tokens.getString("user2Token")).put("livekitServerURL", tokens.getString("livekitServerURL"))
                .put("isVideoCall", true));

        fcm(CallTest.callPush("carol"));
        // A call push starts the call activity directly rather than posting a notification, so the
        // next started activity is the call screen.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneCallActivityKotlin.class.getName(), call.getComponent().getClassName());
        assertFalse(call.getBooleanExtra("isCaller", true));
        assertTrue(call.getBooleanExtra("isVideoCall", false));
        assertEquals(cid, call.getIntExtra("voipCid", 0));
        assertEquals(tokens.getString("user2Token"), call.getStringExtra("myToken"));
        assertEquals("Bob Wang", call.getStringExtra("callerName"));
    }

    @Test
    public void thePushReceiversAndServicesAreRegistered() {
        // Checks the merged manifest through the package manager. get(0) throws if no receiver
        // answers the boot action, and resolveService returns null if no service handles the
        // action.
        PackageManager pm = app.getPackageManager();
        assertEquals(BootCompletedIntentReceiver.class.getName(),
                pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
        assertEquals(MyGcmListenerService.class.getName(),
                pm.resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name);
        assertNotNull(pm.resolveService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName()), 0));
        assertNotNull(pm.resolveService(new Intent("cn.jiguang.user.service.action").setPackage(app.getPackageName()), 0));
        assertEquals(E2EEBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
    }

    /** Another account writes in the chat; the push the server queues for the app's user. */
    JSONObject messagePush(String to, String account, String password, int cid) throws Exception {
        JSONObject[] login = new JSONObject[1];
        // Stores the session in other so tearDown closes it.
        other = AppDriver.otherSession(account, password, login);
        String text = "push " + UUID.randomUUID();
        other.emit("command", new JSONObject().put("command", "sendMessage").put("cid", cid).put("type", 1)
                .put("message", text).put("uuid", UUID.randomUUID().toString()));
        JSONObject[] found = new JSONObject[1];
        chatserver.StandInChatServer server = AppDriver.server();
        assertTrue(AppDriver.waitFor(() -> {
            // Of the pushes the server returns for the recipient, only the one carrying this
            // call's unique text is kept; earlier or unrelated pushes leave found[0] unchanged.
            for (JSONObject p : server.takePushes(to)) {
                found[0] = text.equals(p.optString("msg")) ? p : found[0];
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** As the JPush client hands a notification push to the app: its extras to the manifest's receiver. */
    void jpush(JSONObject push) throws Exception {
        // A notification-arrived broadcast with the push JSON as its extra is what the manifest's
        // JPush receiver handles.
        app.sendBroadcast(new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_TYPE, JPushMessageReceiver.TYPE_NOTIFICATION_ARRIVED)
                .putExtra(JPushMessageReceiver.EXTRA_EXTRA, push.toString()));
        // Lets the main looper run the receiver's work before the test inspects vibrator or
        // notifications.
        AppDriver.settle(50);
    }

    /** As FCM hands a data message to the app's messaging service: every field as text. */
    void fcm(JSONObject push) {
        // FCM data messages carry only strings, so every value is sent as its text: a number
        // becomes "12" and a nested object becomes its JSON text.
        Bundle data = new Bundle();
        for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
            String k = keys.next();
            data.putString(k, push.opt(k).toString());
        }
        // Builds and creates the service, then calls onMessageReceived on the test's thread.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** The host reports the app's process as no longer in the foreground. */
    void inBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // A process marked cached is reported as not in the foreground, which switches the app
        // from alerting to posting notifications.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Taps the notification: the chat screen opens on that chat. */
    void assertTap(Notification posted, int cid, String title, boolean isGroup) throws Exception {
        // Sending the notification's PendingIntent runs what a user's tap would.
        posted.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(cid, open.getIntExtra("cid", 0));
        assertEquals(title, open.getStringExtra("titleLabel"));
        // The default passed is the opposite of the expected value, so a missing extra fails the
        // check.
        assertEquals(isGroup, open.getBooleanExtra("isGroup", !isGroup));
        // Only the presence of "nid" is checked, not its value.
        assertTrue(open.hasExtra("nid"));
    }

    int lastBadge() {
        // Returns the badge_count of the last broadcast carrying one, or -1 if none did. For
        // example, broadcasts with counts 2 then 5 give 5.
        int count = -1;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            count = sent.hasExtra("badge_count") ? sent.getIntExtra("badge_count", -1) : count;
        }
        return count;
    }

    Notification notification(int id) {
        // The app posts message notifications under the chat id, so the cid doubles as the
        // notification id.
        return shadowOf(nm()).getNotification(id);
    }

    NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("DATA", Context.MODE_PRIVATE);
    }

    static JSONObject pushTokens(String account) {
        // Wraps checked exceptions so the helper can be called inside waitFor lambdas.
        try {
            return AppDriver.server().pushTokens(account);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
