/*
 * Checks the chat screen against the chat server: the latest messages, older ones loaded by
 * scrolling, live ones, the title and the unread count, then sending text, the length limit and
 * the failed-send menu. Another account's messages come from bob's own socket through
 * ChatDriver.say, while alice uses the app. Each test adds System.nanoTime to its texts, so the
 * checks find only this run's messages among what the group already holds. Rows are found with
 * ChatDriver.row and position, which scroll the list and lay it out, so the checks work on the
 * adapter's real contents.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ChatClient;
import app.core.ViewIds;

import chatserver.StandInChatServer;

import io.socket.client.Socket;

import model.ChatMessage2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** The chat screen opened from the main screen's list: messages, older ones, live ones, title, unread; sending text. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatTest {

    @Test
    public void openingAChatShowsItsLatestMessagesTitleOlderOnesAndLiveOnesAndClearsUnread() throws Exception {
        StandInChatServer server = AppDriver.server();
        // The group's id is looked up on the server by name, before anyone logs in.
        int cid = ChatDriver.group("Sales team");
        MainActivity main = AppDriver.login("alice", "alice123");
        Socket bob = ChatDriver.peer("bob", "bob123");
        String tag = "open-" + System.nanoTime() + "-";
        // 35 messages are more than the chat first loads: the check after reopening finds tag 34
        // but not tag 0.
        for (int i = 0; i < 35; i++) {
            ChatDriver.say(bob, cid, ChatMessage2.MessageType.Text.getCode(), tag + i);
        }
        // Waiting on the last tag is enough to start checking the unread count.
        AppDriver.waitFor(() -> server.texts(cid).contains(tag + 34));
        // At least 35, because the group may already hold other unread messages for alice.
        assertTrue(server.channel("alice", cid).optInt("unread") >= 35);

        // ChatDriver.open returns the controller, so this first chat can be fully closed below.
        org.robolectric.android.controller.ActivityController<ChatActivity> first = ChatDriver.open(main, "Sales team");
        assertEquals("Sales team", first.get().getTitle().toString());
        assertTrue(AppDriver.waitFor(() -> ChatDriver.row(first.get(), tag + 34) != null));
        // Opening the chat resets alice's unread count for this group on the server to 0.
        assertEquals(0, server.channel("alice", cid).optInt("unread"));
        // A full teardown, so openChat next builds a new activity that loads from scratch.
        first.pause().stop().destroy();

        // opened again with nothing unread: the latest page, without the oldest of bob's messages
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        assertTrue(AppDriver.waitFor(() -> ChatDriver.row(chat, tag + 34) != null));
        assertEquals(-1, ChatDriver.position(chat, m -> (tag + 0).equals(m.message)));
        // the user scrolls to the top: the page before comes
        RecyclerView list = chat.messageRecyclerView;
        // The jump to row 0 followed by a 50 px upward scroll is how the test imitates the user
        // reaching the top.
        list.scrollToPosition(0);
        list.smoothScrollBy(0, -50);
        assertTrue(AppDriver.waitFor(() -> ChatDriver.position(chat, m -> (tag + 0).equals(m.message)) >= 0));

        // Sent while the chat is open: the row must appear with no reopening.
        ChatDriver.say(bob, cid, ChatMessage2.MessageType.Text.getCode(), tag + "live");
        assertTrue(AppDriver.waitFor(() -> ChatDriver.row(chat, tag + "live") != null));
        bob.disconnect();
    }

    @Test
    public void sentTextReachesTheServerAndTooLongTextStaysInTheInput() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        StandInChatServer server = AppDriver.server();
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        int cid = chat.chatId;
        String text = "hello-" + System.nanoTime();
        ChatDriver.send(chat, text);
        assertTrue(AppDriver.waitFor(() -> server.texts(cid).contains(text)));
        // The row's tag is the bound ChatMessage2; a positive mid shows the server has answered
        // for it.
        assertTrue(AppDriver.waitFor(() -> ChatDriver.row(chat, text) != null
                && ((ChatMessage2) ChatDriver.row(chat, text).getTag()).mid > 0));

        StringBuilder tooLong = new StringBuilder();
        // The loop runs from 0 to maxLength inclusive, so the text is one character over the
        // limit: with maxLength 2000 it holds 2001 'x'.
        for (int i = 0; i <= chat.maxLength; i++) {
            tooLong.append('x');
        }
        // Reset, so that the dialog asserted below must come from this send.
        ShadowDialog.reset();
        ChatDriver.send(chat, tooLong.toString());
        assertNotNull(ShadowDialog.getLatestDialog());
        // The rejected text stays whole in the input field.
        assertEquals(tooLong.length(), ((EditText) chat.findViewById(ViewIds.inputText)).getText().length());
        // Gives any send a short time before checking that the server never got it.
        AppDriver.settle(300);
        assertFalse(server.texts(cid).contains(tooLong.toString()));
    }

    @Test
    public void aTextThatFailedToSendIsResentOrDeleted() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        StandInChatServer server = AppDriver.server();
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        int cid = chat.chatId;
        AppDriver.waitFor(() -> chat.messageAdapter.getItemCount() > 0);
        String resent = "resend-" + System.nanoTime(), dropped = "drop-" + System.nanoTime();
        // Drops the socket and waits for the client's flag, so both sends below happen while
        // offline.
        ChatClient.socket.disconnect();
        AppDriver.waitFor(() -> !ChatClient.socketConnected);
        ChatDriver.send(chat, resent);
        ChatDriver.send(chat, dropped);
        // sent while offline: as the chat comes back to the front it reconnects, and what was not sent is marked failed
        ChatClient.instance.connectSocket();
        AppDriver.waitFor(() -> ChatClient.socketConnected);
        // Lets the reconnect's work finish before the message's failed flag is read.
        AppDriver.settle(200);
        assertTrue(((ChatMessage2) ChatDriver.row(chat, resent).getTag()).isSendFailed);

        // Tapping a failed bubble brings up a list with delete and resend; delete takes the
        // message out of the list.
        ChatDriver.row(chat, dropped).findViewById(ViewIds.messageBubble).performClick();
        ChatDriver.choose(chat.getString(app.core.AppResourceIds.delete));
        assertEquals(-1, ChatDriver.position(chat, m -> dropped.equals(m.message)));

        ChatDriver.row(chat, resent).findViewById(ViewIds.messageBubble).performClick();
        ChatDriver.choose(chat.getString(app.core.AppResourceIds.resend));
        // The resent text must reach the server once it is sent again.
        assertTrue(AppDriver.waitFor(() -> server.texts(cid).contains(resent)));
    }
}
