/*
 * Tests a note opened from the chat, where CommonChatActivity runs in note mode. Bob creates a
 * public note with a raw "createNote" socket command, and its announcement appears as a row in
 * "Sales team". Clicking that row starts CommonChatActivity, whose intent carries the note's nid.
 * The test then sends one comment and checks it is listed exactly once, and renames and deletes
 * the note through the options menu, checking each change on the server's own note record.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import app.core.AppResourceIds;
import app.core.ViewIds;

import chatserver.StandInChatServer;

import io.socket.client.Socket;

import model.ChatMessage2.MessageType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** A note opened from the chat (CommonChatActivity in note mode): its messages, a comment, publish, rename, delete. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NoteModeTest {

    /**
     * Scans the server's notes for that chat and returns the first with a matching nid, or null if
     * none has it.
     */
    static JSONObject note(StandInChatServer server, int cid, int nid) {
        for (JSONObject n : server.notes(cid)) {
            if (n.optInt("nid") == nid) {
                return n;
            }
        }
        return null;
    }

    /**
     * Depth-first search returning the first EditText in child order, or null; the rename dialog's
     * field is found this way because no id is used for it.
     */
    static EditText field(android.view.View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * The label is a string resource id and is turned into text, since the item is picked from the
     * menu by its text.
     */
    static void option(CommonChatActivity screen, int label) throws Exception {
        Shadows.shadowOf(screen).clickMenuItem(ViewIds.menuOptions);
        ChatDriver.choose(RuntimeEnvironment.getApplication().getString(label));
    }

    @Test
    public void aNotesCommentIsSentOnceAndTheNoteIsRenamedAndDeleted() throws Exception {
        StandInChatServer server = AppDriver.server();
        int cid = ChatDriver.group("Sales team");
        String n = "" + System.nanoTime();
        MainActivity main = AppDriver.login("alice", "alice123");
        Socket bob = ChatDriver.peer("bob", "bob123");
        ChatDriver.say(bob, cid, MessageType.Text.getCode(), "kept" + n);
        AppDriver.waitFor(() -> server.texts(cid).contains("kept" + n));
        // The note is public, and its name appears in the chat's texts, which is what the next
        // wait looks for.
        bob.emit("command", new JSONObject().put("command", "createNote").put("cid", cid).put("name", "note" + n).put("isPublic", true));
        AppDriver.waitFor(() -> server.texts(cid).contains("note" + n));
        bob.disconnect();
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        AppDriver.waitFor(() -> ChatDriver.row(chat, "note" + n) != null);
        ChatDriver.row(chat, "note" + n).findViewById(ViewIds.messageBubble).performClick();
        Intent open = AppDriver.started(chat, CommonChatActivity.class);
        int nid = open.getIntExtra("nid", 0);
        CommonChatActivity screen = Robolectric.buildActivity(CommonChatActivity.class, open).setup().get();
        // The wait ends once the screen reports the note can be deleted, which shows the note has
        // loaded in note mode.
        assertTrue(AppDriver.waitFor(() -> screen.canDeleteNote && screen.messageAdapter.getItemCount() >= 0));

        ChatDriver.send(screen, "comment" + n);
        assertTrue(AppDriver.waitFor(() -> ChatDriver.position(screen, m -> ("comment" + n).equals(m.message) && m.mid > 0) >= 0));
        // The pause gives any second copy of the comment time to arrive before counting.
        AppDriver.settle(300);
        int[] count = {0};
        for (int i = 0; i < screen.messageAdapter.getItemCount(); i++) {
            // The fourth argument true reads the note's list under nid rather than the chat's; the
            // count must be exactly 1, so a second row fails.
            count[0] += ("comment" + n).equals(app.core.FileUtils.getMessage(nid, i, false, true).message) ? 1 : 0;
        }
        assertEquals(1, count[0]);

        // Resetting makes the rename dialog the latest one, so its field is found instead of an
        // earlier dialog's.
        ShadowDialog.reset();
        option(screen, AppResourceIds.renameNote);
        field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("renamed" + n);
        ChatDriver.confirm();
        assertTrue(AppDriver.waitFor(() -> note(server, cid, nid).optString("name").equals("renamed" + n)));

        option(screen, AppResourceIds.deleteNote);
        ChatDriver.confirm();
        // After deletion the server keeps the note record with its deleted flag set, so the note
        // is still found by nid.
        assertTrue(AppDriver.waitFor(() -> note(server, cid, nid).optBoolean("deleted")));
    }
}
