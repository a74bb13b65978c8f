/*
 * Places and receives calls through PhoneCallActivityKotlin, with the test acting as the other
 * party. It uses a second socket session for commands, direct OkHttp posts to the chat API, and a
 * LiveKit Room it connects itself. The three tests are: a voice call that meets busy and is then
 * declined; a video call whose timer and controls are exercised until the far end leaves; and an
 * incoming call pushed twice, declined once and accepted once. Outcomes are read from the server's
 * per-chat call record through serverCall, and pushes queued for an account through callPush. The
 * fields other and farEnd keep the second session and room so tearDown can close whichever a test
 * opened.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.ViewIds;

import cn.jpush.android.service.JPushMessageReceiver;

import io.livekit.android.LiveKit;
import io.livekit.android.room.Room;
import io.livekit.android.room.track.CameraPosition;
import io.livekit.android.room.track.LocalVideoTrack;
import io.livekit.android.room.track.Track;
import io.socket.client.Socket;

import java.time.Duration;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import model.ContactInfo;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tw.com.solroro.groupnet.JPush.PushMessageReceiver;

/**
 * Voice and video calls from the app's start: a call placed from a chat and a call received from a
 * push, through the call screen, against the stand-in server and the in-process LiveKit room stand-in
 * (the test plays the other side: its own socket session and its own Room).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CallTest {
    /**
     * The other party's socket, when a test opens one; tearDown closes it.
     */
    private Socket other;
    /**
     * The far end's Room, when a test joins one; tearDown disconnects it.
     */
    private Room farEnd;

    @Before
    public void setUp() {
        AppDriver.host();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Every data source reports a 3000 ms duration and no preparation delay, so ringtones can
        // be prepared and started on the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Both checks are needed because the video-call test opens a room but no second session.
     */
    @After
    public void tearDown() {
        if (other != null) {
            other.close();
        }
        if (farEnd != null) {
            farEnd.disconnect();
        }
    }

    @Test
    public void callFromAChatChecksBusyRingsBackAndTheCalleesDeclineEndsIt() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        // A one-element array lets otherSession hand back that account's login reply. Its
        // accessToken is used to post busy and available signals as that account.
        JSONObject[] bob = new JSONObject[1];
        other = AppDriver.otherSession("bob", "bob123", bob);
        ChatActivity chat = openChatWith(main, "bob");
        int cid = chat.chatId;

        // bob is in another call: the busy check stops the call with the busy alert
        post("chatapi/sendBusySignal", bob[0].getString("accessToken"));
        // pick returns the dialog showing right after the click. The busy alert is awaited as a
        // later dialog, so the options dialog itself can't pass the check.
        Dialog busy = pick(chat, AppResourceIds.voipCall);
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != busy && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(chat.getString(AppResourceIds.targetBusy),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // A busy result must not start the call screen at all.
        assertNull(AppDriver.started(chat, PhoneCallActivityKotlin.class));

        // bob is free again: the call screen opens as caller and bob's push carries the other token
        post("chatapi/sendAvailableSignal", bob[0].getString("accessToken"));
        pick(chat, AppResourceIds.voipCall);
        Intent[] call = new Intent[1];
        // The assignment inside the lambda keeps the intent found by the poll; the array is needed
        // because the lambda can only capture an effectively final variable.
        assertTrue(AppDriver.waitFor(() -> (call[0] = AppDriver.started(chat, PhoneCallActivityKotlin.class)) != null));
        assertTrue(call[0].getBooleanExtra("isCaller", false));
        assertFalse(call[0].getBooleanExtra("isVideoCall", true));
        assertEquals(cid, call[0].getIntExtra("voipCid", 0));
        JSONObject push = callPush("bob");
        assertEquals(cid, push.getInt("voipCid"));
        assertEquals(call[0].getStringExtra("livekitServerURL"), push.getString("livekitServerURL"));
        // Caller and callee each get their own room token, so the push must not carry the
        // caller's.
        assertNotEquals(call[0].getStringExtra("myToken"), push.getString("livekitToken"));
        assertEquals("ringing", serverCall(cid).getString("state"));

        // Builds the screen from the same intent ChatActivity started, so it runs with the caller
        // extras checked above.
        ActivityController<PhoneCallActivityKotlin> screen = Robolectric.buildActivity(PhoneCallActivityKotlin.class, call[0]).setup();
        // mediaPlayer is private, so reflection is the only way to reach the player that plays the
        // ring-back.
        MediaPlayer ringBack = ReflectionHelpers.getField(screen.get(), "mediaPlayer");
        // Advances the paused main looper two seconds so any delayed start of playback has run
        // before the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringBack).getState());
        assertEquals(DataSource.toDataSource(screen.get(), raw(core.R.raw.ringback)), shadowOf(ringBack).getDataSource());

        // bob declines on his phone: the caller's screen closes and reports the call ended unanswered
        other.emit("command", new JSONObject().put("command", "voipCallUnaccepted").put("cid", cid));
        assertTrue(AppDriver.waitFor(() -> screen.get().isFinishing()));
        // The controller is taken through pause, stop and destroy before the server's ended state
        // is awaited.
        screen.pause().stop().destroy();
        assertTrue(AppDriver.waitFor(() -> "voipCallEnded".equals(serverCall(cid).optString("state"))));
        // A declined call has a callTime of 0.
        assertEquals(0, serverCall(cid).getInt("callTime"));
    }

    @Test
    public void inAVideoCallTheTimerRunsFromTheFirstTrackTheControlsWorkAndTheFarEndLeavingEndsIt() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        ChatActivity chat = openChatWith(main, "carol");
        int cid = chat.chatId;
        pick(chat, AppResourceIds.videoCall);
        Intent[] call = new Intent[1];
        assertTrue(AppDriver.waitFor(() -> (call[0] = AppDriver.started(chat, PhoneCallActivityKotlin.class)) != null));
        assertTrue(call[0].getBooleanExtra("isVideoCall", false));
        ActivityController<PhoneCallActivityKotlin> screen = Robolectric.buildActivity(PhoneCallActivityKotlin.class, call[0]).setup();
        PhoneCallActivityKotlin phone = screen.get();
        // As caller the screen counts as accepted once its room connects, before anyone answers.
        assertTrue(AppDriver.waitFor(() -> phone.getRoom().getState() == Room.State.CONNECTED && phone.getCallAccepted()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds later the start time is still 0, so the timer does not start on
        // connecting.
        assertEquals(0L, phone.getCallStartTime());

        // carol answers: her tracks reach the screen and the call time starts there
        JSONObject push = callPush("carol");
        // Joins with the token from the callee's push, so the test becomes the callee in the same
        // room.
        farEnd = join(push.getString("livekitServerURL"), push.getString("livekitToken"));
        publishMicrophone(farEnd);
        // Taken after publishing returns, so a start time below it would mean the timer began
        // before the remote track could arrive.
        long before = System.currentTimeMillis();
        assertTrue(AppDriver.waitFor(() -> phone.getCallStartTime() >= before));
        assertEquals(View.VISIBLE, phone.findViewById(core.R.id.mic_toggle_button).getVisibility());

        // The cast gives access to the camera track's options, where the facing position is read.
        LocalVideoTrack camera = (LocalVideoTrack) phone.getRoom().getLocalParticipant().getTrackPublication(Track.Source.CAMERA).getTrack();
        phone.findViewById(core.R.id.local_video_view).performClick();
        // One click on the local preview is expected to flip the camera to the back.
        assertEquals(CameraPosition.BACK, camera.getOptions().getPosition());
        phone.findViewById(core.R.id.mic_toggle_button).performClick();
        AppDriver.settle(100);
        // The mic toggle stops the microphone track but leaves it published, while the camera
        // toggle removes the camera publication entirely.
        assertFalse(phone.getRoom().getLocalParticipant().getTrackPublication(Track.Source.MICROPHONE).getTrack().getStarted());
        phone.findViewById(core.R.id.camera_toggle_button).performClick();
        AppDriver.settle(100);
        assertNull(phone.getRoom().getLocalParticipant().getTrackPublication(Track.Source.CAMERA));
        // The speaker starts on in this video call, and the speaker label turns it off.
        assertTrue(phone.getSpeakerOn());
        phone.findViewById(core.R.id.speaker_label).performClick();
        assertFalse(phone.getSpeakerOn());

        // carol leaves the room: the screen closes and the caller reports the call's length
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        farEnd.disconnect();
        assertTrue(AppDriver.waitFor(phone::isFinishing));
        screen.pause().stop().destroy();
        assertTrue(AppDriver.waitFor(() -> "voipCallEnded".equals(serverCall(cid).optString("state"))));
        // Unlike the declined call, a call that ran reports a positive callTime.
        assertTrue(serverCall(cid).getInt("callTime") > 0);
    }

    @Test
    public void aCallPushRingsTheCalleeDeclineSendsUnacceptedAcceptJoinsTheRoomAndSendsBusyAndTheCallersEndClosesIt() throws Exception {
        AppDriver.login("bob", "bob123");
        JSONObject[] alice = new JSONObject[1];
        other = AppDriver.otherSession("alice", "alice123", alice);
        // The app is logged in as the callee here, so the chat id comes from its friend list entry
        // for the caller.
        int cid = personalChannel("alice");
        // Asks the API for a token pair as the caller. For the declined round nobody joins with
        // the caller's token, and only the callee's token goes out in the notification.
        JSONObject declined = new JSONObject(post("chatapi/getLivekitToken", alice[0].getString("accessToken"))).getJSONObject("data");
        other.emit("command", new JSONObject().put("command", "sendLivekitVoIPNotification").put("cid", cid)
                .put("livekitToken", declined.getString("user2Token")).put("livekitServerURL", declined.getString("livekitServerURL")));
        // ring hands the queued push to the receiver and builds the call screen it starts.
        ActivityController<PhoneCallActivityKotlin> first = ring(callPush("bob"));
        first.get().getDeclineButton().performClick();
        // Declining finishes the screen at once, and the server then records voipCallUnaccepted
        // for the chat.
        assertTrue(first.get().isFinishing());
        assertTrue(AppDriver.waitFor(() -> "voipCallUnaccepted".equals(serverCall(cid).optString("state"))));
        first.pause().stop().destroy();

        // alice calls again and bob accepts
        JSONObject tokens = new JSONObject(post("chatapi/getLivekitToken", alice[0].getString("accessToken"))).getJSONObject("data");
        // This time the far end joins with the caller's token before notifying, so accepting puts
        // both sides in one room.
        farEnd = join(tokens.getString("livekitServerURL"), tokens.getString("user1Token"));
        other.emit("command", new JSONObject().put("command", "sendLivekitVoIPNotification").put("cid", cid)
                .put("livekitToken", tokens.getString("user2Token")).put("livekitServerURL", tokens.getString("livekitServerURL"))
                .put("isVideoCall", false));

        ActivityController<PhoneCallActivityKotlin> screen = ring(callPush("bob"));
        PhoneCallActivityKotlin phone = screen.get();
        assertFalse(phone.isCaller());
        // While ringing, the callee sees accept and decline but no hangup.
        assertEquals(View.INVISIBLE, phone.getHangupButton().getVisibility());
        MediaPlayer ringtone = ReflectionHelpers.getField(phone, "mediaPlayer");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringtone).getState());
        assertEquals(DataSource.toDataSource(phone, raw(core.R.raw.ringtone)), shadowOf(ringtone).getDataSource());

        phone.getAcceptButton().performClick();
        assertTrue(AppDriver.waitFor(() -> phone.getRoom().getState() == Room.State.CONNECTED));
        assertTrue(AppDriver.waitFor(() -> "voipCallAccepted".equals(serverCall(cid).optString("state"))));
        // The accept is recorded as made by the app's own account.
        assertEquals(bobAid(), serverCall(cid).getInt("by"));
        // Accepting ends the ringtone player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());

        // the room's other side publishes its microphone: the timer starts; busy is re-sent every 5 s
        publishMicrophone(farEnd);
        assertTrue(AppDriver.waitFor(() -> phone.getCallStartTime() > 0));
        // Clears the app's busy flag, so the following check can only pass if the screen sends
        // busy again after the five-second wait.
        post("chatapi/sendAvailableSignal", ChatClient.accessToken);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(AppDriver.waitFor(() -> busy(alice[0], cid)));
        assertEquals(View.VISIBLE, phone.findViewById(core.R.id.duration_text).getVisibility());

        // alice hangs up: the end reaches bob's screen; bob is free again and sends no end of his own
        other.emit("command", new JSONObject().put("command", "sendCallEnded").put("cid", cid).put("callTime", 7000));
        assertTrue(AppDriver.waitFor(phone::isFinishing));
        screen.pause().stop().destroy();
        // Ending the call clears busy, so the caller's busy check turns false.
        assertTrue(AppDriver.waitFor(() -> !busy(alice[0], cid)));
        // After a pause the record still shows the caller as the one who ended it, with 7000. A
        // separate end from the callee's screen would have changed one of these.
        AppDriver.settle(300);
        assertEquals(alice[0].getInt("aid"), serverCall(cid).getInt("by"));
        assertEquals(7000, serverCall(cid).getInt("callTime"));
    }

    /** Opens the one-to-one chat with a friend the way the main screen opens a chat it is given. */
    static ChatActivity openChatWith(MainActivity main, String account) throws Exception {
        // onChannelCreated is given the friend's chat id and account; the chat screen is then
        // built from the intent it starts.
        main.onChannelCreated(personalChannel(account), account, false);
        return Robolectric.buildActivity(ChatActivity.class, AppDriver.started(main, ChatActivity.class)).setup().get();
    }

    /**
     * Returns the first friend whose account matches. With no match the test fails with an
     * AssertionError naming the account.
     */
    static int personalChannel(String account) {
        for (ContactInfo friend : ChatClient.instance.friendList) {
            if (friend.account.equals(account)) {
                return friend.cid;
            }
        }
        throw new AssertionError("no friend " + account);
    }

    /** The chat's options menu, then the row with that label in the dialog it shows; returns that dialog. */
    static Dialog pick(ChatActivity chat, int label) throws Exception {
        // Remembered so the wait below ignores a dialog that was already showing.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(chat).clickMenuItem(ViewIds.menuOptions);
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Compares each row's text with the label's string, so an item is found by what the user
        // sees.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(chat.getString(label))) {
                list.performItemClick(null, i, i);
            }
        }
        return ShadowDialog.getLatestDialog();
    }

    /** The call push the server queued for an account, handed to the JPush receiver as the JPush client does. */
    static ActivityController<PhoneCallActivityKotlin> ring(JSONObject push) {
        Application app = RuntimeEnvironment.getApplication();
        new PushMessageReceiver().onReceive(app, new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .putExtra(JPushMessageReceiver.EXTRA_TYPE, JPushMessageReceiver.TYPE_NOTIFICATION_ARRIVED)
                .putExtra(JPushMessageReceiver.EXTRA_EXTRA, push.toString()));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneCallActivityKotlin.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PhoneCallActivityKotlin.class, started).setup();
    }

    /**
     * Polls the account's pushes and keeps the last one whose cid is 0. A push without cid reads
     * as -1 and is skipped. The result of waitFor is not checked, so assertNotNull is what fails
     * when none came.
     */
    static JSONObject callPush(String account) throws Exception {
        JSONObject[] found = new JSONObject[1];
        chatserver.StandInChatServer server = AppDriver.server();
        AppDriver.waitFor(() -> {
            for (JSONObject p : server.takePushes(account)) {
                found[0] = p.optInt("cid", -1) == 0 ? p : found[0];
            }
            return found[0] != null;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    /**
     * runBlocking blocks the test thread until the suspending connect finishes; the lambda passes
     * the continuation that the suspend call needs from Java.
     */
    static Room join(String url, String token) throws Exception {
        Room room = LiveKit.INSTANCE.create(RuntimeEnvironment.getApplication());
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> room.connect(url, token, cont));
        return room;
    }

    /**
     * Runs the suspending microphone enable to completion, so the track is published when this
     * returns.
     */
    static void publishMicrophone(Room room) throws Exception {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> room.getLocalParticipant().setMicrophoneEnabled(true, cont));
    }

    /**
     * Builds the resource URI from the package name and the numeric id, the form the comparison
     * against the player's data source uses.
     */
    static Uri raw(int id) {
        return Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + id);
    }

    /**
     * params are name then value pairs added after accessToken. An odd count makes params[i + 1]
     * throw ArrayIndexOutOfBoundsException. The reply body is returned as text.
     */
    static String post(String api, String accessToken, String... params) throws Exception {
        FormBody.Builder form = new FormBody.Builder().add("accessToken", accessToken);
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        return new OkHttpClient().newCall(new Request.Builder().url(AppDriver.server().url() + api).post(form.build()).build())
                .execute().body().string();
    }

    /** What the server answers the other side's busy check: whether the app's user is in a call. */
    static boolean busy(JSONObject asker, int cid) {
        // Checked exceptions become AssertionError so the method can be called inside waitFor
        // lambdas.
        try {
            return new JSONObject(post("chatapi/getBusySignal", asker.getString("accessToken"), "cid", String.valueOf(cid))).getBoolean("isBusy");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The server's record of the call in that chat. */
    static JSONObject serverCall(int cid) {
        try {
            JSONObject call = AppDriver.server().call(cid);
            // An empty object stands for no record yet, so optString on it gives "" and polls keep
            // waiting instead of throwing.
            return call == null ? new JSONObject() : call;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the aid of the account logged into the app; in the test that uses it, that is bob.
     */
    static int bobAid() {
        return ChatClient.myAid;
    }
}
