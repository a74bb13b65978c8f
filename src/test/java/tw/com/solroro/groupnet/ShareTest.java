/*
 * Robolectric tests for ShareMessageActivity, reached either from a chat's or a note's message
 * menu or from intents that share files or text in from outside. Each test logs in, fills the
 * screen's tabs by searching and tapping one row per target, then sends through the menu. The
 * server's stored texts for each chosen chat are then polled. choose drives the tab, search box
 * and row tap, and sharedIn writes real PDF files and wraps their Uris in a SEND or SEND_MULTIPLE
 * intent. grantStorage grants the media permissions, and the last test denies them instead to
 * reach the settings prompt. The file tests cover one file, thirty files sent to two chats, and
 * thirty-one files, which are refused without any upload.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.core.AppResourceIds;
import app.core.ViewIds;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import model.ShareItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

/** Sharing: forwarding picked messages from the chat's menu, and files shared in from other apps. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShareTest {

    /** Opens the tab, searches it and taps the row of that name. */
    static void choose(ShareMessageActivity screen, int tab, String search, String name) throws Exception {
        ((ViewPager) screen.findViewById(ViewIds.viewPager)).setCurrentItem(tab, false);
        // The looper is paused, so it is run briefly for the page change to take effect before the
        // list is searched.
        AppDriver.settle(50);
        // Tab 0 uses the group list and search box, tab 1 the friend list, and any other index the
        // note list; the next line picks the search box the same way.
        RecyclerView list = tab == 0 ? ShareMessageActivity.groupRecycler : tab == 1 ? ShareMessageActivity.friendRecycler : ShareMessageActivity.noteRecycler;
        (tab == 0 ? ShareMessageActivity.groupSearchBox : tab == 1 ? ShareMessageActivity.friendSearchBox : ShareMessageActivity.noteSearchBox).setText(search);
        assertTrue(AppDriver.waitFor(() -> GroupScreens.row(list, name) != null));
        // The search must narrow the list to exactly one row, so a search that also matches other
        // rows fails here rather than tapping the wrong one.
        assertEquals(1, GroupScreens.rows(list));
        GroupScreens.row(list, name).performClick();
    }

    /**
     * Builds an intent that shares files in, addressed to ShareMessageActivity. For ACTION_SEND
     * only the first Uri is attached as a single extra, so files must be at least one, or
     * uris.get(0) throws. Any other action attaches the whole list.
     */
    static Intent sharedIn(String action, String type, int files) throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        folder.mkdirs();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < files; i++) {
            // Names carry NoteScreens.tag() and the index, for example shared-<tag>-0.pdf, and
            // each file holds a few bytes such as "page 0".
            File f = new File(folder, "shared-" + NoteScreens.tag() + "-" + i + ".pdf");
            Files.write(f.toPath(), ("page " + i).getBytes());
            uris.add(Uri.fromFile(f));
        }
        Intent intent = new Intent(action).setType(type).setClass(RuntimeEnvironment.getApplication(), ShareMessageActivity.class);
        if (Intent.ACTION_SEND.equals(action)) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        return intent;
    }

    /**
     * Grants the three media-read permissions on the shadow application; the refusal test denies
     * the same three instead.
     */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO");
    }

    @Test
    public void forwardFromTheChatMenuWithTheSenderToAFriendAndAGroup() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        String tag = NoteScreens.tag();
        NoteScreens.say(chat, "forward " + tag);
        // The message is picked with the SHARETO action, and confirming the selection opens the
        // share screen.
        NoteScreens.pick(chat, "forward " + tag, ChatActivity.MessageAction.SHARETO.getValue());
        chat.findViewById(ViewIds.selectionConfirm).performClick();
        ShareMessageActivity screen = NoteScreens.next(chat, ShareMessageActivity.class);

        choose(screen, 0, "bob", "Bob Wang");
        choose(screen, 1, "sales", "Sales team");
        screen.findViewById(ViewIds.selectAllButton).performClick();
        // The menu's send title shows the share label with the count of chosen targets in
        // brackets, two here.
        assertEquals(screen.getString(AppResourceIds.shareLabel) + " (2)", ShareMessageActivity.optionsMenu.findItem(ViewIds.menuSend).getTitle().toString());
        int bobChat = 0;
        // Bob Wang's chat id is read from the screen's group items; if the name appeared twice,
        // the last match would win.
        for (Object item : ShareMessageActivity.groupItems) {
            bobChat = ((ShareItem) item).name.equals("Bob Wang") ? ((ShareItem) item).groupId : bobChat;
        }
        assertTrue(bobChat > 0);
        shadowOf(screen).clickMenuItem(ViewIds.menuSend);
        assertTrue(screen.isFinishing());
        // The forwarded text in the chat carries the sender's name ahead of a line break and the
        // original words, so both are matched.
        assertTrue(AppDriver.waitFor(() -> NoteScreens.server().texts(chat.chatId).stream()
                .anyMatch(t -> t.endsWith("\nforward " + tag) && t.contains("Alice Lin"))));
        // The id is copied into a variable that is never reassigned, so the lambda below can
        // capture it.
        int bob = bobChat;
        assertTrue(AppDriver.waitFor(() -> NoteScreens.server().texts(bob).stream().anyMatch(t -> t.endsWith("\nforward " + tag))));
    }

    @Test
    public void aFileSharedInIsUploadedThenSentToTheChosenChat() throws Exception {
        AppDriver.login("alice", "alice123");
        grantStorage();
        Intent intent = sharedIn(Intent.ACTION_SEND, "application/pdf", 1);
        // The file's own name is what the server's text for the chat is expected to contain.
        String name = new File(((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getName();
        ShareMessageActivity screen = Robolectric.buildActivity(ShareMessageActivity.class, intent).setup().get();
        // pendingMessage is set once the shared-in file has been taken up, and only then can a
        // target be chosen and sent to.
        assertTrue(AppDriver.waitFor(() -> screen.pendingMessage != null));
        choose(screen, 2, "sales", "Sales team");
        int cid = AppDriver.server().groupsNamed("Sales team").get(0);
        shadowOf(screen).clickMenuItem(ViewIds.menuSend);
        assertTrue(AppDriver.waitFor(() -> NoteScreens.server().texts(cid).contains(name)));
    }

    @Test
    public void thirtyFilesSharedInAreUploadedThenEachSentToEveryChosenChat() throws Exception {
        AppDriver.login("alice", "alice123");
        grantStorage();
        // A second chat is made, shared with bob, so every file must reach two targets.
        String other = EditGroupTest.unique("Inbox");
        int second = GroupScreens.newGroup(other, "bob");
        Intent intent = sharedIn(Intent.ACTION_SEND_MULTIPLE, "application/pdf", 30);
        ShareMessageActivity screen = Robolectric.buildActivity(ShareMessageActivity.class, intent).setup().get();
        // All thirty files must be pending before anything is sent; thirty is the largest count
        // this file shows being accepted.
        assertTrue(AppDriver.waitFor(() -> screen.pendingMessages.size() == 30));
        choose(screen, 2, "sales", "Sales team");
        choose(screen, 2, other, other);
        shadowOf(screen).clickMenuItem(ViewIds.menuSend);
        int cid = AppDriver.server().groupsNamed("Sales team").get(0);
        // Each file's name must show up in both chats' texts, and each is polled in turn.
        for (Object uri : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            String name = new File(((Uri) uri).getPath()).getName();
            assertTrue(AppDriver.waitFor(() -> NoteScreens.server().texts(cid).contains(name) && NoteScreens.server().texts(second).contains(name)));
        }
    }

    @Test
    public void sharedInTextIsSentToTheChosenChat() throws Exception {
        AppDriver.login("alice", "alice123");
        String text = "shared text " + NoteScreens.tag();
        ShareMessageActivity screen = Robolectric.buildActivity(ShareMessageActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).setClass(RuntimeEnvironment.getApplication(), ShareMessageActivity.class)).setup().get();
        choose(screen, 2, "sales", "Sales team");
        shadowOf(screen).clickMenuItem(ViewIds.menuSend);
        int cid = AppDriver.server().groupsNamed("Sales team").get(0);
        assertTrue(AppDriver.waitFor(() -> NoteScreens.server().texts(cid).contains(text)));
        // After the text is sent, ChatActivity.currentChatPosition holds the target chat's id.
        assertEquals(cid, ChatActivity.currentChatPosition);
    }

    @Test
    public void forwardFromANoteSendsItsPickedMessageToTheChosenChat() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        String target = EditGroupTest.unique("Copies");
        int cid = GroupScreens.newGroup(target, "bob");
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        String tag = NoteScreens.tag();
        NoteScreens.say(chat, "noted " + tag);
        NoteListActivity list = NotesTest.noteListFor(chat, "noted " + tag);
        ((EditText) list.findViewById(ViewIds.search_input)).setText("Memo " + tag);
        shadowOf(list).clickMenuItem(ViewIds.action_confirm);
        NoteScreens.answer(null);
        CommonChatActivity note = NoteScreens.next(list, CommonChatActivity.class);
        assertTrue(AppDriver.waitFor(() -> ChatDriver.row(note, "noted " + tag) != null));
        ChatDriver.longPress(note, "noted " + tag);
        // Within the note, the message is long-pressed and shared through the same SHARETO action
        // as in the chat.
        ChatDriver.choose(ChatActivity.MessageAction.SHARETO.getValue());
        note.findViewById(ViewIds.selectionConfirm).performClick();
        ShareMessageActivity screen = NoteScreens.next(note, ShareMessageActivity.class);
        choose(screen, 2, target, target);
        shadowOf(screen).clickMenuItem(ViewIds.menuSend);
        assertTrue(AppDriver.waitFor(() -> NoteScreens.server().texts(cid).contains("noted " + tag)));
    }

    @Test
    public void moreThanThirtyFilesAreRefused() throws Exception {
        AppDriver.login("alice", "alice123");
        grantStorage();
        // The count of alice's cloud files before the refused share, compared after a wait to show
        // nothing was uploaded.
        int before = AppDriver.server().cloudFiles("alice").size();
        ShareMessageActivity screen = Robolectric.buildActivity(ShareMessageActivity.class,
                sharedIn(Intent.ACTION_SEND_MULTIPLE, "application/pdf", 31)).setup().get();
        // Thirty-one files open a dialog with the too-many-files message, and answering it
        // finishes the screen.
        assertEquals(screen.getString(AppResourceIds.tooManyFilesMessage),
                ((TextView) GroupScreens.dialog().findViewById(android.R.id.message)).getText().toString());
        NoteScreens.answer(null);
        assertTrue(screen.isFinishing());
        AppDriver.settle(300);
        assertEquals(before, AppDriver.server().cloudFiles("alice").size());
    }

    @Test
    public void refusedStoragePermissionOffersTheSettingsPage() throws Exception {
        AppDriver.login("alice", "alice123");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO");
        ShareMessageActivity screen = Robolectric.buildActivity(ShareMessageActivity.class,
                sharedIn(Intent.ACTION_SEND, "application/pdf", 1)).setup().get();
        // The screen must have asked for permissions at start; the same request is answered with
        // every permission denied.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertNotNull(asked);
        int[] refused = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        assertEquals(screen.getString(AppResourceIds.storagePermissionMessage),
                ((TextView) GroupScreens.dialog().findViewById(android.R.id.message)).getText().toString());
        NoteScreens.answer(null);
        Intent settings;
        // Started activities are taken off one by one until the application details settings
        // intent turns up or none are left, so other intents started earlier are skipped.
        while ((settings = shadowOf(screen).getNextStartedActivity()) != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
        }
        assertNotNull(settings);
        // A refused share leaves no pending message.
        assertTrue(screen.pendingMessage == null);
    }
}
