/*
 * Drives the chat screen's options menu as a signed-in user and checks what each item starts or
 * changes on the server, in Robolectric with a paused main looper. Each step calls openMenu and
 * then ChatDriver.choose with the label read from the app's resources through text, and then
 * inspects the started Intent or the server's state. The first test opens a personal chat with an
 * account who is not yet a friend; the second uses a group. The third test skips the menu: it
 * checks the watermark and the screenshot log on opening, and a draft kept when the chat is closed
 * and opened again.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.ViewIds;

import chatserver.StandInChatServer;

import model.ChatMessage2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** The chat's own menu: calls, extension, friend, notes, notices, history search; drafts, watermark, screenshot log. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatMenuTest {

    /**
     * Reads the label from the application's resources, so it matches the text the menu list
     * shows; ChatDriver.choose compares each item with equals.
     */
    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Presses the chat's options item and waits for its list. */
    static void openMenu(ChatActivity chat) throws Exception {
        // Forgets earlier dialogs, so the dialog left by a previous choice cannot satisfy the wait
        // below.
        ShadowDialog.reset();
        Shadows.shadowOf(chat).clickMenuItem(ViewIds.menuOptions);
        // Passes only once the latest dialog is an androidx AlertDialog whose list has items and
        // is showing; any other dialog gives a null list here and the wait goes on until waitFor
        // gives up.
        assertTrue(AppDriver.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
            return list != null && list.getAdapter().getCount() > 0 && d.isShowing();
        }));
    }

    /** alice starts a chat with dave (no friend of hers) from the contacts, as the friend menu's "start chat" does. */
    static ChatActivity chatWithDave(MainActivity main) throws Exception {
        // One-element array used as an out-parameter: otherSession fills it with dave's account
        // data, and the socket is dropped at once because only his aid is needed.
        JSONObject[] dave = new JSONObject[1];
        AppDriver.otherSession("dave", "dave123", dave).disconnect();
        // Creating the personal channel through the client singleton is what starts ChatActivity;
        // the test does not start it.
        ChatClient.instance.createPersonalChannel(dave[0].getInt("aid"), "Dave Wu");
        Intent[] open = new Intent[1];
        // The assignment inside the condition keeps the found Intent for after the wait.
        assertTrue(AppDriver.waitFor(() -> (open[0] = AppDriver.started(main, ChatActivity.class)) != null));
        // setup takes the activity through create, start and resume, so its views and menu exist
        // before the menu is opened.
        return Robolectric.buildActivity(ChatActivity.class, open[0]).setup().get();
    }

    @Test
    public void aPersonalChatsMenuCallsByVoiceAndExtensionAddsTheFriendAndSendsANote() throws Exception {
        StandInChatServer server = AppDriver.server();
        MainActivity main = AppDriver.login("alice", "alice123");
        // The extension item is checked below as an ACTION_CALL dial, so the phone permission is
        // granted before the chat opens.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ChatActivity chat = chatWithDave(main);

        openMenu(chat);
        ChatDriver.choose(text(AppResourceIds.voipCall));
        Intent[] call = new Intent[1];
        assertTrue(AppDriver.waitFor(() -> (call[0] = AppDriver.started(chat, PhoneCallActivityKotlin.class)) != null));
        // Each getter's default is the opposite of the expected value, so a missing extra fails
        // the test rather than passing.
        assertEquals(chat.chatId, call[0].getIntExtra("voipCid", 0));
        assertTrue(call[0].getBooleanExtra("isCaller", false));
        assertEquals(false, call[0].getBooleanExtra("isVideoCall", true));

        openMenu(chat);
        ChatDriver.choose(text(AppResourceIds.videoCall));
        // The same array is reused: the wait overwrites it with the video call's Intent.
        assertTrue(AppDriver.waitFor(() -> (call[0] = AppDriver.started(chat, PhoneCallActivityKotlin.class)) != null));
        assertTrue(call[0].getBooleanExtra("isVideoCall", false));

        openMenu(chat);
        // The list item's label is the extension text plus a space and the extension number, and
        // choose needs the whole string to match.
        ChatDriver.choose(text(AppResourceIds.extension) + " 20-202");
        // getNextStartedActivity takes the next recorded start from the chat, which here is the
        // dial Intent.
        Intent dial = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The dialled URI, number and extension together, is compared as a literal string.
        assertEquals("tel:0200000200,202", dial.getDataString());

        openMenu(chat);
        ChatDriver.choose(text(AppResourceIds.sendNote));
        Intent note = AppDriver.started(chat, SendNotes.class);
        assertEquals("dave", note.getStringExtra("account"));

        openMenu(chat);
        ChatDriver.choose(text(AppResourceIds.addFriend));
        // Adding the friend is checked on the server, by polling alice's friend list until it
        // holds dave.
        assertTrue(AppDriver.waitFor(() -> server.friends("alice").contains("dave")));
    }

    @Test
    public void aGroupsMenuOpensTheNoticeAndTheHistorySearchFindsByTypeAndWord() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        // The nanoTime suffix makes the word unique, so the history search below can match this
        // one message.
        String word = "findme" + System.nanoTime();
        ChatDriver.send(chat, "a line with " + word);
        // Waits for a positive mid on the sent message, so it is stored on the server before the
        // search runs.
        AppDriver.waitFor(() -> ChatDriver.position(chat, m -> m.message.contains(word) && m.mid > 0) >= 0);

        openMenu(chat);
        ChatDriver.choose(text(AppResourceIds.groupNotice));
        Intent notice = AppDriver.started(chat, SendNotes.class);
        // The notice screen gets the chat's id under the "cid" extra.
        assertEquals(chat.chatId, notice.getIntExtra("cid", 0));

        openMenu(chat);
        ChatDriver.choose(text(AppResourceIds.chatRecord));
        Intent search = AppDriver.started(chat, SearchMessageActivity.class);
        // Built from the Intent the chat started, so the form sees the extras the chat passed.
        SearchMessageActivity form = Robolectric.buildActivity(SearchMessageActivity.class, search).setup().get();
        ((EditText) form.findViewById(ViewIds.keywordEdit)).setText(word);
        // Tapping type1Icon adds a message type filter to the keyword; the plain text message must
        // still be the only result.
        form.findViewById(ViewIds.type1Icon).performClick();
        Shadows.shadowOf(form).clickMenuItem(ViewIds.searchItem);
        CommonChatActivity results = Robolectric.buildActivity(CommonChatActivity.class, AppDriver.started(form, CommonChatActivity.class)).setup().get();
        // Exactly one result, because the word is unique to this run.
        assertTrue(AppDriver.waitFor(() -> results.messageAdapter.getItemCount() == 1));
        // Reads row 0 of the results chat with expandMode true and encrypted false.
        assertTrue(((ChatMessage2) app.core.FileUtils.getMessage(results.chatId, 0, true, false)).message.contains(word));
    }

    @Test
    public void aDraftStaysWithItsChatAndTheWatermarkAndScreenshotLogFollowTheSettings() throws Exception {
        StandInChatServer server = AppDriver.server();
        MainActivity main = AppDriver.login("alice", "alice123");
        // The list is tapped by hand instead of calling AppDriver.openChat, so that the
        // ActivityController is kept for the teardown below.
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(ViewIds.channel_recycler_view);
        AppDriver.waitFor(() -> AppDriver.row(list, "Sales team") != null);
        AppDriver.row(list, "Sales team").performClick();
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class, AppDriver.started(main, ChatActivity.class)).setup();
        ChatActivity chat = first.get();
        // The watermark views are in place as soon as setup returns, with no wait.
        assertTrue(((android.view.ViewGroup) chat.findViewById(ViewIds.watermarkContainer)).getChildCount() > 0);
        // Waits for the messages to load, so the capture below happens while the chat shows
        // content.
        AppDriver.waitFor(() -> chat.messageAdapter.getItemCount() > 0);

        // the system reports a screen capture of the chat on screen to the activity's observer
        Object capture = org.robolectric.util.ReflectionHelpers.getField(chat, "mScreenCaptureCallbackHandler");
        // Gets the activity's private capture handler and its observer by reflection, then calls
        // onScreenCaptured as the system would; ReflectionHelpers throws if these field names
        // differ.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(org.robolectric.util.ReflectionHelpers.getField(capture, "mObserver"), "onScreenCaptured");
        // Only the newest server log is checked: it must carry this chat's cid and contain "Chat",
        // so an older log cannot pass.
        assertTrue(AppDriver.waitFor(() -> server.logs().size() > 0
                && server.logs().get(server.logs().size() - 1).optInt("cid") == chat.chatId
                && server.logs().get(server.logs().size() - 1).toString().contains("Chat")));

        String draft = "draft-" + System.nanoTime();
        ((EditText) chat.findViewById(ViewIds.inputText)).setText(draft);
        // Pause, stop and destroy in that order close the chat completely; the draft must survive
        // this teardown to show up in the reopened chat.
        first.pause().stop().destroy();
        ChatActivity again = AppDriver.openChat(main, "Sales team");
        assertEquals(draft, ((EditText) again.findViewById(ViewIds.inputText)).getText().toString());
        assertNotNull(again);
    }
}
