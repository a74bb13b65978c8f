package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ChatClient;
import app.core.ViewIds;

import chatserver.StandInChatServer;

import io.socket.client.Socket;

import model.ChatMessage2;
import model.ChatMessage2.MessageType;
import model.TaggedUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;

/** The menu of a message on the chat screen (long press), and what its items start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MessageMenuTest {

    /** bob writes a message of that type into Sales team, alice logs in and opens the chat where it shows. */
    static ChatActivity chatWith(int type, String text) throws Exception {
        // Bob must post before alice logs in, so the message is already in the history her chat
        // loads.
        StandInChatServer server = AppDriver.server();
        int cid = ChatDriver.group("Sales team");
        Socket bob = ChatDriver.peer("bob", "bob123");
        ChatDriver.say(bob, cid, type, text);
        // Waiting for the server to store the text before bob disconnects means the message exists
        // by the time alice opens the chat.
        AppDriver.waitFor(() -> server.texts(cid).contains(text));
        bob.disconnect();
        ChatActivity chat = AppDriver.openChat(AppDriver.login("alice", "alice123"), "Sales team");
        assertTrue(AppDriver.waitFor(() -> ChatDriver.row(chat, text) != null));
        return chat;
    }

    /**
     * The position is found again after the wait because a message without a server id (mid 0)
     * cannot be read back with the right mid.
     */
    static ChatMessage2 stored(ChatActivity chat, String text) throws Exception {
        AppDriver.waitFor(() -> ChatDriver.position(chat, m -> text.equals(m.message) && m.mid > 0) >= 0);
        return app.core.FileUtils.getMessage(chat.chatId, ChatDriver.position(chat, m -> text.equals(m.message) && m.mid > 0), false, false);
    }

    @Test
    public void aReplyCarriesTheQuotedMessageAndTheMentionsPickedInTagUserActivity() throws Exception {
        String quoted = "quote-me-" + System.nanoTime();
        ChatActivity chat = chatWith(MessageType.Text.getCode(), quoted);
        // The quoted mid is kept so the reply's quote can be compared against it.
        long quotedMid = stored(chat, quoted).mid;
        ChatDriver.longPress(chat, quoted);
        ChatDriver.choose(ChatActivity.MessageAction.REPLY.getValue());
        assertEquals(View.VISIBLE, chat.findViewById(ViewIds.quotePanel).getVisibility());
        assertEquals("Bob Wang", ((TextView) chat.findViewById(ViewIds.quoteSender)).getText().toString());

        ((EditText) chat.findViewById(ViewIds.inputText)).setText("@");
        Intent pick = AppDriver.started(chat, TagUserActivity.class);
        assertEquals(chat.chatId, pick.getIntExtra("cid", 0));
        TagUserActivity tags = Robolectric.buildActivity(TagUserActivity.class, pick).setup().get();
        RecyclerView list = tags.findViewById(R.id.tagUserList);
        // The member list fills asynchronously, so the test waits for two members before laying
        // out rows.
        assertTrue(AppDriver.waitFor(() -> tags.members.size() == 2));
        // The RecyclerView creates child rows only when measured and laid out, so it gets a fixed
        // 1080x1800 box here; without this it has no rows to click.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row carries its TaggedUser as its tag, which is how the row for Bob Wang is
            // found.
            if (row.getTag() instanceof TaggedUser && ((TaggedUser) row.getTag()).name.equals("Bob Wang")) {
                row.performClick();
            }
        }
        Shadows.shadowOf(tags).clickMenuItem(R.id.tagUserDone);
        // Activities built separately are not linked, so TagUserActivity's result intent is handed
        // back to the chat as an OK result for the pick intent.
        Shadows.shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(tags).getResultIntent());

        String reply = "reply-" + System.nanoTime();
        ChatDriver.send(chat, reply);
        ChatMessage2 sent = stored(chat, reply);
        assertEquals(quotedMid, sent.quote.mid);
        // tagUsers is a JSON string, so the mention is checked by substring, and the whole string
        // is the failure message.
        assertTrue(sent.tagUsers, sent.tagUsers.contains("\"name\":\"Bob Wang\""));
        // Sending clears the reply state, so both the quote panel and the mention panel are hidden
        // afterwards.
        assertEquals(View.GONE, chat.findViewById(ViewIds.quotePanel).getVisibility());
        assertEquals(View.GONE, chat.findViewById(ViewIds.tagPanel).getVisibility());

        ChatDriver.longPress(chat, reply);
        // Going to the original from the reply starts CommonChatActivity with the quoted message's
        // mid.
        ChatDriver.choose(ChatActivity.MessageAction.GOTO_ORIGINAL_MESSAGE.getValue());
        Intent original = AppDriver.started(chat, CommonChatActivity.class);
        assertEquals(quotedMid, original.getLongExtra("mid", 0));
        CommonChatActivity around = Robolectric.buildActivity(CommonChatActivity.class, original).setup().get();
        assertTrue(AppDriver.waitFor(() -> ChatDriver.row(around, quoted) != null));
        ChatDriver.longPress(around, reply);
        // Expanding the reply inside that screen shows the quoted message and the reply together.
        ChatDriver.choose(ChatActivity.MessageAction.EXPAND_MESSAGE.getValue());
        assertTrue(AppDriver.waitFor(() -> ChatDriver.row(around, quoted) != null && ChatDriver.row(around, reply) != null));
    }

    @Test
    public void copyAndForwardTakeTheMessageToTheClipboardAndTheShareScreen() throws Exception {
        String text = "forward-me-" + System.nanoTime();
        ChatActivity chat = chatWith(MessageType.Text.getCode(), text);
        ChatDriver.longPress(chat, text);
        ChatDriver.choose(ChatActivity.MessageAction.COPY.getValue());
        assertEquals(text, ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        ChatDriver.longPress(chat, text);
        // Forward first enters selection mode with the selection bar shown; the share screen
        // starts only when the selection is confirmed.
        ChatDriver.choose(ChatActivity.MessageAction.SHARETO.getValue());
        assertEquals(View.VISIBLE, chat.findViewById(ViewIds.selectionBar).getVisibility());
        chat.findViewById(ViewIds.selectionConfirm).performClick();
        Intent share = AppDriver.started(chat, ShareMessageActivity.class);
        assertNotNull(share);
        assertEquals(chat.chatId, share.getIntExtra("cid", 0));
        // The confirmed message's mid is placed first in ChatClient.instance.draftList.
        assertEquals(stored(chat, text).mid, (long) ChatClient.instance.draftList.get(0));
        assertEquals(View.GONE, chat.findViewById(ViewIds.selectionBar).getVisibility());
    }

    @Test
    public void aPhotoGoesToANoteAGalleryOrTheCalendarThroughTheirScreens() throws Exception {
        String photo = "photo-" + System.nanoTime() + ".png";
        // For a photo message the text is its filename, which is also how its row is found.
        ChatActivity chat = chatWith(MessageType.Photo.getCode(), photo);
        long mid = stored(chat, photo).mid;

        ChatDriver.longPress(chat, photo);
        // Note, gallery and calendar all go through selection mode, then confirm.
        ChatDriver.choose(ChatActivity.MessageAction.NOTE.getValue());
        chat.findViewById(ViewIds.selectionConfirm).performClick();
        Intent note = AppDriver.started(chat, NoteListActivity.class);
        assertEquals(chat.chatId, note.getIntExtra("cid", 0));
        // For a note the selected mid goes into selectedMessageList; for a gallery it goes into
        // blockedList.
        assertEquals(mid, (long) ChatClient.instance.selectedMessageList.get(0));

        ChatDriver.longPress(chat, photo);
        ChatDriver.choose(ChatActivity.MessageAction.GALLERY.getValue());
        chat.findViewById(ViewIds.selectionConfirm).performClick();
        Intent gallery = AppDriver.started(chat, GalleryListActivity.class);
        assertEquals(chat.chatId, gallery.getIntExtra("cid", 0));
        assertEquals(mid, (long) ChatClient.instance.blockedList.get(0));

        ChatDriver.longPress(chat, photo);
        ChatDriver.choose(ChatActivity.MessageAction.SHARECALENDAR.getValue());
        chat.findViewById(ViewIds.selectionConfirm).performClick();
        // A one-slot array lets the lambda store the intent it finds, because a local captured by
        // a lambda cannot be assigned.
        Intent[] web = new Intent[1];
        // The calendar screen starts only after an asynchronous step, so its intent is polled for.
        assertTrue(AppDriver.waitFor(() -> (web[0] = AppDriver.started(chat, tw.com.solroro.groupnet.AgentWeb.BaseWebActivity.class)) != null));
        assertTrue(web[0].getStringExtra("webURL").length() > 0);
        assertTrue(web[0].getStringExtra("webToken").length() > 0);
    }

    @Test
    public void aFileIsSavedToTheCloudAndDownloaded() throws Exception {
        String name = "kept-" + System.nanoTime() + ".txt";
        // A File message carries the two path parts that follow "mediafile/" in the upload URL;
        // the split takes them as path[0] and path[1].
        String[] path = AppDriver.upload(name, "the kept words".getBytes()).split("mediafile/")[1].split("/");
        StandInChatServer server = AppDriver.server();
        int cid = ChatDriver.group("Sales team");
        Socket bob = ChatDriver.peer("bob", "bob123");
        ChatDriver.say(bob, cid, MessageType.File.getCode(), name, path[0], path[1]);
        AppDriver.waitFor(() -> server.texts(cid).contains(name));
        bob.disconnect();
        java.io.File downloads = AppDriver.downloads();
        // The media read permissions are granted before the chat opens, so the download below runs
        // with them already held.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.READ_MEDIA_VIDEO);
        ChatActivity chat = AppDriver.openChat(AppDriver.login("alice", "alice123"), "Sales team");
        assertTrue(AppDriver.waitFor(() -> ChatDriver.row(chat, name) != null));

        ChatDriver.longPress(chat, name);
        ChatDriver.choose(ChatActivity.MessageAction.SAVETOCLOUD.getValue());
        assertTrue(AppDriver.waitFor(() -> server.cloudFiles("alice").contains(name)));
        ChatDriver.longPress(chat, name);
        ChatDriver.choose(ChatActivity.MessageAction.DOWNLOAD.getValue());
        // The text is ASCII, so its character count equals the number of bytes the downloaded file
        // should hold.
        assertTrue(AppDriver.waitFor(() -> new java.io.File(downloads, name).length() == "the kept words".length()));
    }

    @Test
    public void aRecalledMessageTurnsDeletedAndAnImportantOneShowsInThePanel() throws Exception {
        String text = "important-" + System.nanoTime();
        ChatActivity chat = chatWith(MessageType.Text.getCode(), text);
        ChatDriver.longPress(chat, text);
        ChatDriver.choose(ChatActivity.MessageAction.SET_AS_IMPORTANT_MESSAGE.getValue());
        ChatDriver.confirm();
        // Marking a message as important shows it in the announcement list and makes the attach
        // panel visible.
        assertTrue(AppDriver.waitFor(() -> chat.announcementAdapter.getItemCount() > 0
                && chat.attachPanel.getVisibility() == View.VISIBLE));
        chat.findViewById(ViewIds.announcementHide).performClick();
        // Hiding the panel and reopening it from the chat menu's important-message item checks
        // both paths.
        assertTrue(AppDriver.waitFor(() -> chat.attachPanel.getVisibility() != View.VISIBLE));
        ChatMenuTest.openMenu(chat);
        ChatDriver.choose(ChatMenuTest.text(app.core.AppResourceIds.importantMessage));
        assertTrue(AppDriver.waitFor(() -> chat.attachPanel.getVisibility() == View.VISIBLE));
        chat.findViewById(ViewIds.announcementToggle).performClick();
        RecyclerView panel = chat.findViewById(ViewIds.announcementList);
        panel.measure(0, 0);
        panel.layout(0, 0, 1080, 1800);
        for (int i = 0; i < panel.getChildCount(); i++) {
            // Rows in the announcement list are tagged with model.ChatMessage, not ChatMessage2.
            if (text.equals(((model.ChatMessage) panel.getChildAt(i).getTag()).message)) {
                panel.getChildAt(i).findViewById(ViewIds.messageAction).performClick();
            }
        }
        ChatDriver.choose(chat.getString(app.core.AppResourceIds.delete));
        ChatDriver.confirm();
        // Deleting from the panel also removes the message from the chat's history in ChatClient,
        // not just from the panel.
        assertTrue(AppDriver.waitFor(() -> ChatClient.instance.historyMessages.get(chat.chatId).stream().noneMatch(m -> text.equals(m.message))));

        String mine = "recall-" + System.nanoTime();
        ChatDriver.send(chat, mine);
        long mid = stored(chat, mine).mid;
        ChatDriver.longPress(chat, mine);
        // Recall works on alice's own message; afterwards the same mid stays in the list with the
        // DeletedMessage type.
        ChatDriver.choose(ChatActivity.MessageAction.TERMINATE_MESSAGE.getValue());
        ChatDriver.confirm();
        assertTrue(AppDriver.waitFor(() -> ChatDriver.position(chat, m -> m.mid == mid && m.type == MessageType.DeletedMessage.getCode()) >= 0));
    }

    @Test
    public void theReadStateOfASentMessageOpensItsReaders() throws Exception {
        String text = "read-me-" + System.nanoTime();
        // Bob's earlier message makes the chat exist; the read state is checked on alice's own
        // message sent after it.
        ChatActivity chat = chatWith(MessageType.Text.getCode(), "before-" + text);
        ChatDriver.send(chat, text);
        ChatMessage2 sent = stored(chat, text);
        // Tapping a sent message's read status starts UnreadActivity with the chat id, timestamp
        // and mid of that message.
        ChatDriver.row(chat, text).findViewById(ViewIds.readStatus).performClick();
        Intent readers = AppDriver.started(chat, UnreadActivity.class);
        assertEquals(chat.chatId, readers.getIntExtra("cid", 0));
        assertEquals(sent.timestamp, readers.getLongExtra("timestamp", 0));
        assertEquals(sent.mid, readers.getLongExtra("mid", 0));
        UnreadActivity screen = Robolectric.buildActivity(UnreadActivity.class, readers).setup().get();
        // The readers load asynchronously into ChatClient.instance.readerList once the screen is
        // up.
        assertTrue(AppDriver.waitFor(() -> ChatClient.instance.readerList.size() == 2));
    }
}
