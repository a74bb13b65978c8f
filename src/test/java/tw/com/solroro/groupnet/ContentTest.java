/*
 * Bob posts one message of each content kind into a group from his own socket; alice then opens
 * the chat, taps each bubble and checks the screen, dialog or download it leads to. Media messages
 * carry a folder in extra and a file name in extra2, and the checks expect the app to build a URL
 * ending in mediafile/folder/name from them. The note and the album are created with their own
 * commands and show up as messages of their type, so the test finds them by type, not by text. The
 * order matters: the downloads folder is prepared before the file is tapped, and the photo dialog
 * is dismissed before the next tap.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.core.ChatClient;
import app.core.ViewIds;

import chatserver.StandInChatServer;

import io.socket.client.Socket;

import model.ChatMessage2;
import model.ChatMessage2.MessageType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** Tapping a message on the chat screen opens its content: full text, video, audio, photo viewer, file, link, note, gallery, form. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ContentTest {

    /**
     * Throws if the text is not in the list, because ChatDriver.row then returns null.
     */
    static void tap(ChatActivity chat, String text) {
        ChatDriver.row(chat, text).findViewById(ViewIds.messageBubble).performClick();
    }

    @Test
    public void eachKindOfMessageOpensItsViewer() throws Exception {
        StandInChatServer server = AppDriver.server();
        int cid = ChatDriver.group("Sales team");
        // A suffix unique to this run, added to every name, so the rows found are this run's.
        String n = "-" + System.nanoTime();
        StringBuilder longText = new StringBuilder("long" + n);
        // Grows in steps of 11 characters until it has at least 600, so that tapping it opens the
        // full text screen.
        while (longText.length() < 600) {
            longText.append(" more words");
        }
        MainActivity main = AppDriver.login("alice", "alice123");
        String doc = AppDriver.upload("doc" + n + ".txt", "the file's words".getBytes());
        // Takes the path after "mediafile/", which is 10 characters, and splits it:
        // ".../mediafile/f9/doc.txt" gives ["f9", "doc.txt"], so the file message points at the
        // real upload.
        String[] docPath = doc.substring(doc.indexOf("mediafile/") + 10).split("/");
        Socket bob = ChatDriver.peer("bob", "bob123");
        ChatDriver.say(bob, cid, MessageType.Text.getCode(), longText.toString());
        // Video, audio and photo point at folder f1, which nothing uploads; only their URLs are
        // checked.
        ChatDriver.say(bob, cid, MessageType.Video.getCode(), "clip" + n + ".mp4", "f1", "v.mp4");
        ChatDriver.say(bob, cid, MessageType.Audio.getCode(), "talk" + n + ".m4a", "f1", "a.m4a");
        ChatDriver.say(bob, cid, MessageType.Photo.getCode(), "pic" + n + ".png", "f1", "p.png");
        ChatDriver.say(bob, cid, MessageType.File.getCode(), "doc" + n + ".txt", docPath[0], docPath[1]);
        ChatDriver.say(bob, cid, MessageType.OuterLink.getCode(), "link" + n, "https://example.com/page", "");
        ChatDriver.say(bob, cid, MessageType.DynamicForm.getCode(), "form" + n, "https://example.com/form", "");
        // Notes and galleries are made with their own commands, not sendMessage; their messages
        // come from the server.
        bob.emit("command", new JSONObject().put("command", "createNote").put("cid", cid).put("name", "note" + n).put("isPublic", true));
        bob.emit("command", new JSONObject().put("command", "createGallery").put("cid", cid).put("name", "album" + n).put("isPublic", true));
        // Waits for the last of each kind of post before bob disconnects.
        AppDriver.waitFor(() -> server.texts(cid).contains("album" + n));
        AppDriver.waitFor(() -> server.texts(cid).contains("form" + n));
        bob.disconnect();
        AppDriver.downloads();

        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        // The form was posted last through sendMessage, so its row being there means the earlier
        // messages have loaded.
        assertTrue(AppDriver.waitFor(() -> ChatDriver.row(chat, "form" + n) != null));

        tap(chat, longText.toString());
        assertEquals(longText.toString(), AppDriver.started(chat, FullTextContentActivity.class).getStringExtra("message"));
        tap(chat, "clip" + n + ".mp4");
        assertTrue(AppDriver.started(chat, VideoActivity.class).getStringExtra("url").endsWith("mediafile/f1/v.mp4"));
        tap(chat, "talk" + n + ".m4a");
        assertTrue(AppDriver.started(chat, AudioActivity.class).getStringExtra("url").endsWith("mediafile/f1/a.m4a"));
        ShadowDialog.reset();
        tap(chat, "pic" + n + ".png");
        // A photo opens a dialog, not an activity; the viewer's current URL is read from photoUrls
        // at getPhotoIndex.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(chat.photoUrls.get(ChatActivity.getPhotoIndex(chat)).toString().endsWith("mediafile/f1/p.png"));
        ShadowDialog.getLatestDialog().dismiss();
        tap(chat, "doc" + n + ".txt");
        ChatMessage2 file = (ChatMessage2) ChatDriver.row(chat, "doc" + n + ".txt").getTag();
        // Tapping the file starts its download, and the row's attachment state reaches 100
        // percent.
        assertTrue(AppDriver.waitFor(() -> file.attachmentState.percent == 100));

        tap(chat, "link" + n);
        Intent[] web = new Intent[1];
        assertTrue(AppDriver.waitFor(() -> (web[0] = AppDriver.started(chat, tw.com.solroro.groupnet.AgentWeb.BaseWebActivity.class)) != null));
        assertEquals("https://example.com/page", web[0].getStringExtra("webURL"));
        // The web screen gets a non-empty token together with the link.
        assertTrue(web[0].getStringExtra("webToken").length() > 0);
        tap(chat, "form" + n);
        Intent form = AppDriver.started(chat, tw.com.solroro.FPCDynamicForm.FPCDynamicFormList.class);
        assertEquals("https://example.com/form", form.getStringExtra("url"));

        // The note's message is found by its type and name; its extra holds the note id as a
        // decimal string.
        ChatMessage2 note = app.core.FileUtils.getMessage(cid, ChatDriver.position(chat, m -> m.type == MessageType.Note.getCode()
                && m.message.contains("note" + n)), false, false);
        tap(chat, note.message);
        Intent open = AppDriver.started(chat, CommonChatActivity.class);
        assertTrue(open.getBooleanExtra("isNoteMode", false));
        assertEquals(Integer.parseInt(note.extra), open.getIntExtra("nid", 0));
        // The note opens in CommonChatActivity in note mode, with the group's id as realCid.
        assertEquals(cid, open.getIntExtra("realCid", 0));
        ChatMessage2 album = app.core.FileUtils.getMessage(cid, ChatDriver.position(chat, m -> m.type == MessageType.Gallery.getCode()
                && m.message.contains("album" + n)), false, false);
        tap(chat, album.message);
        // The album's extra is parsed as the gallery id passed to GalleryActivity.
        assertEquals(Integer.parseInt(album.extra), AppDriver.started(chat, GalleryActivity.class).getIntExtra("gid", 0));
        assertTrue(ChatClient.accessToken.length() > 0);
    }
}
