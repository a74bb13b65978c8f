/*
 * Tests the notes list of a chat end to end on Robolectric. Notes are made from messages picked in
 * the chat: a named note, then a sub-note under it, or more messages added to an existing note.
 * Notes can also be browsed from the main screen's add menu, filtered by the search box and
 * opened. Each test tags its note names with NoteScreens.tag() and reads the server's notes back
 * through the note helper to check what the screens sent.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.core.AppResourceIds;
import app.core.ViewIds;
import core.StringIds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The notes list: from the chat's message menu (create a note or a sub-note, add to one) and from the main screen's add menu (all notes, filter, open). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NotesTest {

    /**
     * Scans the server's notes of chat cid and returns the first whose "name" matches exactly, or
     * null when none does. Callers that chain getInt on the result fail with a
     * NullPointerException if the note never reached the server.
     */
    static JSONObject note(int cid, String name) throws Exception {
        for (JSONObject n : AppDriver.server().notes(cid)) {
            if (n.getString("name").equals(name)) {
                return n;
            }
        }
        return null;
    }

    /** Picks the message for a note in the chat and confirms the selection: the notes list of that chat opens in add mode. */
    static NoteListActivity noteListFor(ChatActivity chat, String text) throws Exception {
        // The picked message becomes the chat's selection, and confirming it is what opens the
        // list in add mode rather than browse mode.
        NoteScreens.pick(chat, text, ChatActivity.MessageAction.NOTE.getValue());
        chat.findViewById(ViewIds.selectionConfirm).performClick();
        return NoteScreens.next(chat, NoteListActivity.class);
    }

    @Test
    public void selectedMessagesMakeANoteThenASubNoteNamedByTheSearchText() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        String tag = NoteScreens.tag();
        long mid = NoteScreens.say(chat, "minutes " + tag).mid;

        NoteListActivity list = noteListFor(chat, "minutes " + tag);
        ((EditText) list.findViewById(ViewIds.search_input)).setText("Plan " + tag);
        // Typing a name that matches no note and confirming creates a new note with that name from
        // the selected message.
        shadowOf(list).clickMenuItem(ViewIds.action_confirm);
        NoteScreens.answer(null);
        Intent opened = NoteScreens.nextIntent(list, CommonChatActivity.class);
        JSONObject note = note(chat.chatId, "Plan " + tag);
        // The opened chat screen must point at the note just created and at the real chat id, and
        // run in note mode; otherwise it would show the chat instead of the note.
        assertEquals(note.getInt("nid"), opened.getIntExtra("nid", 0));
        assertEquals(chat.chatId, opened.getIntExtra("realCid", 0));
        assertTrue(opened.getBooleanExtra("isNoteMode", false));
        assertEquals("minutes " + tag, note.getJSONArray("texts").getString(0));
        // A new note starts private; publishing it below is what makes isPublic true on the
        // server.
        assertFalse(note.getBoolean("isPublic"));
        CommonChatActivity screen = org.robolectric.Robolectric.buildActivity(CommonChatActivity.class, opened).setup().get();
        // The publish option is only offered once the screen has learned the user may delete the
        // note, so the test waits for that first.
        assertTrue(AppDriver.waitFor(() -> screen.canDeleteNote));
        NoteModeTest.option(screen, app.core.AppResourceIds.publishNote);
        ChatDriver.confirm();
        chatserver.StandInChatServer server = AppDriver.server();
        // Publishing goes through the server, so the test waits until the server's copy of the
        // note reads public.
        assertTrue(AppDriver.waitFor(() -> NoteModeTest.note(server, chat.chatId, opened.getIntExtra("nid", 0)).optBoolean("isPublic")));

        // The chat opened on the note lists its sub-notes with the note as parent, the picked messages shared as ChatClient's selection.
        NoteScreens.client().selectedMessageList.add(mid);
        NoteListActivity subList = org.robolectric.Robolectric.buildActivity(NoteListActivity.class,
                new Intent(chat, NoteListActivity.class).putExtra("cid", chat.chatId).putExtra("parentNoteID", note.getInt("nid"))).setup().get();
        ((EditText) subList.findViewById(ViewIds.search_input)).setText("Step " + tag);
        shadowOf(subList).clickMenuItem(ViewIds.action_confirm);
        NoteScreens.answer(null);
        assertNotNull(NoteScreens.nextIntent(subList, CommonChatActivity.class));
        // The sub-note's pnid must equal the parent note's nid, which is how the server records
        // the nesting.
        assertEquals(note.getInt("nid"), note(chat.chatId, "Step " + tag).getInt("pnid"));
    }

    @Test
    public void tappingANoteWithMessagesSelectedAddsThemToIt() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        String tag = NoteScreens.tag();
        NoteScreens.say(chat, "first " + tag);
        NoteListActivity list = noteListFor(chat, "first " + tag);
        ((EditText) list.findViewById(ViewIds.search_input)).setText("Log " + tag);
        shadowOf(list).clickMenuItem(ViewIds.action_confirm);
        NoteScreens.answer(null);
        NoteScreens.nextIntent(list, CommonChatActivity.class);

        // A second message gives a second selection; tapping the existing note row in add mode
        // appends it instead of creating a note.
        NoteScreens.say(chat, "second " + tag);
        NoteListActivity again = noteListFor(chat, "second " + tag);
        RecyclerView rows = again.findViewById(ViewIds.recycler_view);
        AppDriver.waitFor(() -> GroupScreens.row(rows, "Log " + tag) != null);
        GroupScreens.row(rows, "Log " + tag).performClick();
        NoteScreens.answer(null);
        // Adding is asynchronous, so the test waits until the note holds two texts; a missing note
        // throws inside the lambda and counts as not yet.
        AppDriver.waitFor(() -> {
            try {
                return note(chat.chatId, "Log " + tag).getJSONArray("texts").length() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        // The new text lands after the first: index 0 is "first …" and index 1 is "second …".
        assertEquals("second " + tag, note(chat.chatId, "Log " + tag).getJSONArray("texts").getString(1));
    }

    @Test
    public void mainMenuListsEveryNoteFiltersByTheSearchBoxAndOpensOne() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        String tag = NoteScreens.tag();
        // Both notes are created directly through the client with no messages, so the list has
        // entries that no message pick made.
        NoteScreens.client().createNote(chat.chatId, new java.util.ArrayList(), "Alpha " + tag, "", true);
        NoteScreens.client().createNote(chat.chatId, new java.util.ArrayList(), "Beta " + tag, "", true);
        // Creation reaches the server asynchronously, and the main-menu list would not show a note
        // the server lacks yet.
        AppDriver.waitFor(() -> {
            try {
                return note(chat.chatId, "Beta " + tag) != null;
            } catch (Exception e) {
                return false;
            }
        });

        shadowOf(main).clickMenuItem(ViewIds.menu_action_addmenu);
        GroupScreens.choose(main.getString(StringIds.notes));
        NoteListActivity list = NoteScreens.next(main, NoteListActivity.class);
        RecyclerView rows = list.findViewById(ViewIds.recycler_view);
        // The list loads asynchronously, so rows are only checked once the "Beta" row shows.
        assertTrue(AppDriver.waitFor(() -> GroupScreens.row(rows, "Beta " + tag) != null));
        ((EditText) list.findViewById(ViewIds.search_input)).setText("alpha " + tag.toUpperCase());
        assertEquals(1, GroupScreens.rows(rows));
        assertNull(GroupScreens.row(rows, "Beta " + tag));

        // Outside add mode, tapping a row opens the note with its id, name and the real chat id in
        // the intent.
        GroupScreens.row(rows, "Alpha " + tag).performClick();
        Intent opened = NoteScreens.nextIntent(list, CommonChatActivity.class);
        assertEquals(note(chat.chatId, "Alpha " + tag).getInt("nid"), opened.getIntExtra("nid", 0));
        assertEquals("Alpha " + tag, opened.getStringExtra("name"));
        assertEquals(chat.chatId, opened.getIntExtra("realCid", 0));
    }

    @Test
    public void aNoteNeedsANameAndTheCreateActionOnlyShowsWithMessagesSelected() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        String tag = NoteScreens.tag();
        NoteScreens.say(chat, "nameless " + tag);
        int before = AppDriver.server().notes(chat.chatId).size();
        // Opened with only a chat id and no message selection, the list is in browse mode, so the
        // create action must stay hidden.
        NoteListActivity browse = org.robolectric.Robolectric.buildActivity(NoteListActivity.class,
                new Intent(chat, NoteListActivity.class).putExtra("cid", chat.chatId)).setup().get();
        assertFalse(confirmShown(browse));

        NoteListActivity list = noteListFor(chat, "nameless " + tag);
        // Confirming with an empty search box must refuse, showing the name-required message
        // instead of creating a note.
        shadowOf(list).clickMenuItem(ViewIds.action_confirm);
        assertEquals(list.getString(AppResourceIds.noteNameRequiredMessage),
                ((android.widget.TextView) GroupScreens.dialog().findViewById(android.R.id.message)).getText().toString());
        NoteScreens.answer(null);
        // Gives any stray create call time to reach the server before the count is compared.
        AppDriver.settle(300);
        assertEquals(before, AppDriver.server().notes(chat.chatId).size());
        assertTrue(confirmShown(list));
    }

    /** Whether the screen's action bar shows the create action, its menu prepared as the framework does. */
    static boolean confirmShown(NoteListActivity screen) {
        // A fresh MenuBuilder stands in for the action bar's menu. onCreateOptionsMenu must run
        // first so the items exist, and onPrepareOptionsMenu then sets their visibility as the
        // framework would before showing the menu.
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(ViewIds.action_confirm).isVisible();
    }
}
