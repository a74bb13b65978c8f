/*
 * Robolectric tests that drive galleries end to end with the paused main looper. Signed-in users
 * post photo messages and create galleries through the app's chat client, work the gallery list
 * and gallery screens as a user would, and check the server's copy. The helpers build that state:
 * photo uploads bytes and sends a photo message, galleryOf creates a gallery and waits until the
 * server lists it by name, and open starts one gallery's screen for a gid. Any step that depends
 * on the server or on background work is polled through AppDriver.waitFor before it is asserted.
 * Gallery and photo names include the tag from NoteScreens.tag(), and every lookup goes by the
 * full name.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.DownloadView;
import app.core.ViewIds;
import core.StringIds;

import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import model.ChatMessage2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** Galleries: the list (from the chat's message menu and the main screen's add menu) and one gallery's screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GalleryTest {

    /**
     * Returns the first of the chat's galleries on the server whose name equals the given one
     * exactly, or null when none does, so callers that chain getInt or getBoolean need the gallery
     * to exist.
     */
    static JSONObject gallery(int cid, String name) throws Exception {
        for (JSONObject g : AppDriver.server().galleries(cid)) {
            if (g.getString("name").equals(name)) {
                return g;
            }
        }
        return null;
    }

    static boolean has(int cid, String name, String photo) {
        try {
            JSONObject g = gallery(cid, name);
            // Searches the photos array's JSON text for the name in quotes, so "a.jpg" does not
            // match "ba.jpg"; a missing gallery or a missing photos field gives false, and any
            // exception is also turned into false so this can be polled.
            return g != null && g.getJSONArray("photos").toString().contains("\"" + photo + "\"");
        } catch (Exception e) {
            return false;
        }
    }

    /** Uploads a photo and sends it into the chat as the chat does after an upload; returns its mid. */
    static long photo(ChatActivity chat, String name, byte[] bytes) throws Exception {
        // Only the last two path segments of the upload's result are used, as extra and extra2;
        // for a result ending in "x/y", extra is "x" and extra2 is "y", and a result with fewer
        // than two segments would throw here.
        String[] parts = AppDriver.upload(name, bytes).split("/");
        ChatMessage2 m = new ChatMessage2();
        m.type = ChatMessage2.MessageType.Photo.getCode();
        m.message = name;
        m.extra = parts[parts.length - 2];
        m.extra2 = parts[parts.length - 1];
        // The message is first added as pending and then sent, the same two calls the chat makes
        // after an upload.
        ChatClient.instance.sendMessage(chat.chatId, ChatClient.instance.addPendingMessage(chat.chatId, m));
        // The mid is only known once the message appears in the chat, so this waits for its
        // position and then reads the message stored at that position.
        AppDriver.waitFor(() -> NoteScreens.position(chat, name) >= 0);
        return app.core.FileUtils.getMessage(chat.chatId, NoteScreens.position(chat, name), false, false).mid;
    }

    /** A gallery of the chat holding the photos, made as the app does; its gid. */
    static int galleryOf(ChatActivity chat, String name, boolean isPublic, Long... mids) throws Exception {
        // The varargs mids become a mutable list; with no mids the gallery is created empty.
        ChatClient.instance.createGallery(chat.chatId, new ArrayList<>(Arrays.asList(mids)), name, "", isPublic);
        // Lookup failures count as not yet created, so the wait keeps polling instead of failing.
        AppDriver.waitFor(() -> {
            try {
                return gallery(chat.chatId, name) != null;
            } catch (Exception e) {
                return false;
            }
        });
        // The gid comes from the server's copy, found by name, which is why names must not repeat
        // within a chat.
        return gallery(chat.chatId, name).getInt("gid");
    }

    /**
     * setup() takes the screen through create, start and resume, with gid and name passed as
     * intent extras.
     */
    static GalleryActivity open(android.app.Activity from, int gid, String name) {
        return Robolectric.buildActivity(GalleryActivity.class,
                new Intent(from, GalleryActivity.class).putExtra("gid", gid).putExtra("name", name)).setup().get();
    }

    static View thumbnail(GalleryActivity screen, int index) {
        RecyclerView grid = screen.findViewById(ViewIds.recyclerView);
        // Laying the grid out first makes its children exist, so index is the position among the
        // rows actually laid out.
        GroupScreens.rows(grid);
        return grid.getChildAt(index).findViewById(ViewIds.thumbnailView);
    }

    @Test
    public void pendingPhotosFromTheChatMakeAGalleryThenJoinIt() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        String tag = NoteScreens.tag();
        photo(chat, "dock-" + tag + ".jpg", new byte[] {1, 2, 3});
        // Selects the photo message with the gallery action; confirming the selection opens the
        // gallery list.
        NoteScreens.pick(chat, "dock-" + tag + ".jpg", ChatActivity.MessageAction.GALLERY.getValue());
        chat.findViewById(ViewIds.selectionConfirm).performClick();
        GalleryListActivity list = NoteScreens.next(chat, GalleryListActivity.class);
        ((EditText) list.findViewById(ViewIds.groupSearch)).setText("Trip " + tag);
        shadowOf(list).clickMenuItem(ViewIds.groupAdd);
        // Confirms the dialog that the add action shows, without typing anything.
        NoteScreens.answer(null);
        // The list should open the new gallery's screen, passing the same name and the gid the
        // server assigned.
        Intent opened = NoteScreens.nextIntent(list, GalleryActivity.class);
        assertEquals("Trip " + tag, opened.getStringExtra("name"));
        assertEquals(gallery(chat.chatId, "Trip " + tag).getInt("gid"), opened.getIntExtra("gid", 0));
        assertTrue(has(chat.chatId, "Trip " + tag, "dock-" + tag + ".jpg"));

        // A second photo goes through the same flow, but this time the existing gallery's row is
        // tapped, so the photo joins that gallery.
        photo(chat, "pier-" + tag + ".jpg", new byte[] {4, 5});
        NoteScreens.pick(chat, "pier-" + tag + ".jpg", ChatActivity.MessageAction.GALLERY.getValue());
        chat.findViewById(ViewIds.selectionConfirm).performClick();
        GalleryListActivity again = NoteScreens.next(chat, GalleryListActivity.class);
        RecyclerView rows = again.findViewById(ViewIds.groupListView);
        assertTrue(AppDriver.waitFor(() -> GroupScreens.row(rows, "Trip " + tag) != null));
        GroupScreens.row(rows, "Trip " + tag).performClick();
        NoteScreens.answer(null);
        assertTrue(AppDriver.waitFor(() -> has(chat.chatId, "Trip " + tag, "pier-" + tag + ".jpg")));
    }

    @Test
    public void mainMenuListsEveryGalleryFiltersAndOpensOne() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        String tag = NoteScreens.tag();
        // Two public galleries with no photos; only the first's gid is kept, to check which one
        // opens.
        int gid = galleryOf(chat, "Harbour " + tag, true);
        galleryOf(chat, "Office " + tag, true);

        shadowOf(main).clickMenuItem(ViewIds.menu_action_addmenu);
        GroupScreens.choose(main.getString(StringIds.gallery));
        GalleryListActivity list = NoteScreens.next(main, GalleryListActivity.class);
        RecyclerView rows = list.findViewById(ViewIds.groupListView);
        assertTrue(AppDriver.waitFor(() -> GroupScreens.row(rows, "Office " + tag) != null));
        ((EditText) list.findViewById(ViewIds.groupSearch)).setText("harbour " + tag.toUpperCase());
        // Exactly one row remains, and the other gallery's row is gone.
        assertEquals(1, GroupScreens.rows(rows));
        assertNull(GroupScreens.row(rows, "Office " + tag));
        GroupScreens.row(rows, "Harbour " + tag).performClick();
        Intent opened = NoteScreens.nextIntent(list, GalleryActivity.class);
        assertEquals(gid, opened.getIntExtra("gid", 0));
    }

    @Test
    public void galleryShowsItsPhotosAndTheViewerDownloadsOne() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        File downloads = AppDriver.downloads();
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        String tag = NoteScreens.tag();
        byte[] bytes = ("bay photo " + tag).getBytes();
        long mid = photo(chat, "bay-" + tag + ".jpg", bytes);
        // A private gallery holding the single photo, so the grid has one thumbnail.
        int gid = galleryOf(chat, "Bay " + tag, false, mid);

        GalleryActivity screen = open(main, gid, "Bay " + tag);
        RecyclerView grid = screen.findViewById(ViewIds.recyclerView);
        assertTrue(AppDriver.waitFor(() -> grid.getVisibility() == View.VISIBLE && GroupScreens.rows(grid) == 1));
        // isManager is set after the screen loads, so it is polled rather than read once.
        assertTrue(AppDriver.waitFor(() -> screen.isManager));
        thumbnail(screen, 0).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        DownloadView overlay = (DownloadView) GroupScreens.find(viewer.getWindow().getDecorView(), DownloadView.class);
        // The viewer labels the photo as position 1 of 1.
        assertEquals("1 / 1", overlay.descriptionView.getText().toString());
        overlay.findViewById(app.core.R.id.download).performClick();
        File saved = new File(downloads, overlay.fileName);
        // Waits until the saved file reaches the full byte count before comparing contents, since
        // the download finishes in the background.
        assertTrue(AppDriver.waitFor(() -> saved.length() == bytes.length));
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void managerUploadsThroughThePickerAndDeletesTheSelectedPhotos() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        String tag = NoteScreens.tag();
        int gid = galleryOf(chat, "Upload " + tag, false);
        // Granting the media permissions up front lets the picker start without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
        // A real file in the external cache dir stands as the image the user picks.
        File picked = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "lake-" + tag + ".jpg");
        Files.write(picked.toPath(), "lake".getBytes());

        GalleryActivity screen = open(main, gid, "Upload " + tag);
        assertTrue(AppDriver.waitFor(() -> screen.isManager));
        shadowOf(screen).clickMenuItem(ViewIds.uploadItem);
        GroupScreens.choose(screen.getString(AppResourceIds.uploadPhotos));
        Intent pickerIntent = NoteScreens.nextIntent(screen, ImagePickerActivity.class);
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pickerIntent).setup().get();
        // The picker starts a chooser of its own; it is answered with the file's URI, and the
        // picker's resulting code and intent are handed back to the gallery screen as its picker
        // result.
        Intent documents = shadowOf(picker).getNextStartedActivity();
        shadowOf(picker).receiveResult(documents, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(screen).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(AppDriver.waitFor(() -> has(chat.chatId, "Upload " + tag, "lake-" + tag + ".jpg")));
        RecyclerView grid = screen.findViewById(ViewIds.recyclerView);
        assertTrue(AppDriver.waitFor(() -> GroupScreens.rows(grid) == 1));

        // A long click by a manager enters selection mode and shows the selection bar; delete then
        // acts on the selected photo after confirmation.
        thumbnail(screen, 0).performLongClick();
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.selectionBar).getVisibility());
        screen.findViewById(ViewIds.deleteButton).performClick();
        NoteScreens.answer(null);
        assertTrue(AppDriver.waitFor(() -> !has(chat.chatId, "Upload " + tag, "lake-" + tag + ".jpg")));
        assertTrue(AppDriver.waitFor(() -> GroupScreens.rows(grid) == 0));
    }

    @Test
    public void managerPublishesRenamesAndDeletesTheGallery() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        String tag = NoteScreens.tag();
        int gid = galleryOf(chat, "Draft " + tag, false);
        GalleryActivity screen = open(main, gid, "Draft " + tag);
        assertTrue(AppDriver.waitFor(() -> screen.isManager));

        // The upload menu item opens a list of actions, from which publish, rename and delete are
        // chosen here.
        shadowOf(screen).clickMenuItem(ViewIds.uploadItem);
        GroupScreens.choose(screen.getString(AppResourceIds.publishGallery));
        NoteScreens.answer(null);
        assertTrue(AppDriver.waitFor(() -> {
            try {
                // Reading isPublic throws while the gallery cannot be found, and that is caught as
                // false so polling continues.
                return gallery(chat.chatId, "Draft " + tag).getBoolean("isPublic");
            } catch (Exception e) {
                return false;
            }
        }));

        shadowOf(screen).clickMenuItem(ViewIds.uploadItem);
        GroupScreens.choose(screen.getString(AppResourceIds.renameGallery));
        NoteScreens.answer("Final " + tag);
        // The screen's title shows the new name once the rename goes through.
        assertTrue(AppDriver.waitFor(() -> screen.getTitle().toString().endsWith("Final " + tag)));
        assertNotNull(gallery(chat.chatId, "Final " + tag));

        shadowOf(screen).clickMenuItem(ViewIds.uploadItem);
        GroupScreens.choose(screen.getString(AppResourceIds.deleteGallery));
        NoteScreens.answer(null);
        // Deleting finishes the screen, while the server still lists the gallery, marked deleted.
        assertTrue(AppDriver.waitFor(screen::isFinishing));
        assertTrue(gallery(chat.chatId, "Final " + tag).getBoolean("deleted"));
    }

    @Test
    public void membersWhoDoNotManageTheGalleryGetANoticeAndNoActions() throws Exception {
        MainActivity alice = AppDriver.login("alice", "alice123");
        ChatActivity chat = AppDriver.openChat(alice, "Sales team");
        String tag = NoteScreens.tag();
        long mid = photo(chat, "shared-" + tag + ".jpg", new byte[] {9});
        int gid = galleryOf(chat, "Shared " + tag, true, mid);

        MainActivity carol = AppDriver.login("carol", "carol123");
        GalleryActivity screen = open(carol, gid, "Shared " + tag);
        RecyclerView grid = screen.findViewById(ViewIds.recyclerView);
        assertTrue(AppDriver.waitFor(() -> GroupScreens.rows(grid) == 1));
        AppDriver.settle(300);
        // carol is not a manager, so a long click shows the not-manager notice instead of entering
        // selection mode.
        thumbnail(screen, 0).performLongClick();
        assertEquals(screen.getString(AppResourceIds.notManager),
                ((TextView) GroupScreens.dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(ViewIds.selectionBar).getVisibility());
        shadowOf(screen).clickMenuItem(ViewIds.uploadItem);
        // The action list opened by the menu is empty for a non-manager; items() joins nothing and
        // gives "".
        assertEquals("", GroupScreens.items());
    }
}
