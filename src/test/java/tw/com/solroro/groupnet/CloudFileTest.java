/*
 * Exercises the cloud files list reached from the chat's attach menu, and the four actions on a
 * file. cloudFile uploads bytes through AppDriver and then posts the upload's uuid with the user's
 * access token to saveToCloud, so the file is in the list before the screen opens; the user must
 * therefore be logged in first. cloudFiles opens the attach menu, picks the item at index 6 and
 * waits for the file's row. menu taps a row and picks an action by its position: the tests use 0
 * to send, 1 to open, 2 to download and 3 to delete.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ChatClient;
import app.core.ViewIds;

import java.io.File;
import java.nio.file.Files;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Cloud files, from the chat's attach menu: the list, and per file send to the chat, open, download and delete. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CloudFileTest {

    /** Uploads a file and keeps it in the signed-in user's cloud files, as the chat's "save to cloud" does; its uuid. */
    static String cloudFile(String name, byte[] bytes) throws Exception {
        // The uuid is the last path segment of the returned URL: for ".../f9/abc" it is "abc".
        String url = AppDriver.upload(name, bytes);
        String uuid = url.substring(url.lastIndexOf('/') + 1);
        // A synchronous form post; close releases the response, whose status is not checked.
        new OkHttpClient().newCall(new Request.Builder().url(AppDriver.server().url() + "upload/app/saveToCloud")
                .post(new FormBody.Builder().add("accessToken", ChatClient.accessToken).add("uuid", uuid).build()).build()).execute().close();
        return uuid;
    }

    /** Opens the cloud files from the chat's attach menu and waits for the file's row. */
    static CloudFileActivity cloudFiles(ChatActivity chat, String name) throws Exception {
        chat.findViewById(ViewIds.attachButton).performClick();
        // The attach menu's list item at index 6 opens the cloud files.
        NoteScreens.chooseAt(6);
        CloudFileActivity screen = NoteScreens.next(chat, CloudFileActivity.class);
        RecyclerView rows = screen.findViewById(ViewIds.recyclerView);
        // The row appears only once the screen has loaded the list from the server.
        assertTrue(AppDriver.waitFor(() -> GroupScreens.row(rows, name) != null));
        return screen;
    }

    static void menu(CloudFileActivity screen, String name, int action) {
        GroupScreens.row(screen.findViewById(ViewIds.recyclerView), name).performClick();
        // Actions are picked by position in the row's list, not by label.
        NoteScreens.chooseAt(action);
    }

    @Test
    public void attachMenuListsTheCloudFilesAndSendsOneToTheChat() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        String tag = NoteScreens.tag();
        cloudFile("plan-" + tag + ".pdf", "plan".getBytes());
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        CloudFileActivity screen = cloudFiles(chat, "plan-" + tag + ".pdf");

        menu(screen, "plan-" + tag + ".pdf", 0);
        // The prompt after choosing send is answered with null.
        NoteScreens.answer(null);
        // Sending ends the screen with result code 152 and finishing set; the chat then posts the
        // file's name, as the server's texts show.
        assertEquals(152, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertTrue(AppDriver.waitFor(() -> NoteScreens.server().texts(chat.chatId).contains("plan-" + tag + ".pdf")));
    }

    @Test
    public void aCloudFileOpensDownloadsWithTheClickLogAndIsDeleted() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        // The downloads folder is prepared before the download action needs it.
        File downloads = AppDriver.downloads();
        String tag = NoteScreens.tag();
        byte[] bytes = ("sheet " + tag).getBytes();
        // The uuid is kept so the click log can be matched below.
        String uuid = cloudFile("sheet-" + tag + ".csv", bytes);
        ChatActivity chat = AppDriver.openChat(main, "Sales team");
        CloudFileActivity screen = cloudFiles(chat, "sheet-" + tag + ".csv");

        menu(screen, "sheet-" + tag + ".csv", 1);
        Intent[] view = new Intent[1];
        // Started activities are taken one by one until an ACTION_VIEW one appears; any others are
        // discarded.
        assertTrue(AppDriver.waitFor(() -> (view[0] = shadowOf(screen).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(view[0].getAction())));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // A .csv file opens as text/plain.
        assertEquals("text/plain", view[0].getType());

        menu(screen, "sheet-" + tag + ".csv", 2);
        File saved = new File(downloads, "sheet-" + tag + ".csv");
        // A length equal to the uploaded bytes shows the download is complete before the bytes are
        // compared.
        assertTrue(AppDriver.waitFor(() -> saved.length() == bytes.length));
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        boolean logged = false;
        for (JSONObject log : AppDriver.server().logs()) {
            // Any server log that mentions the uuid counts as the click log.
            logged |= log.toString().contains(uuid);
        }
        assertTrue(logged);

        menu(screen, "sheet-" + tag + ".csv", 3);
        // The delete prompt is answered, then both the server's list and the screen's rows must
        // lose the file.
        NoteScreens.answer(null);
        assertTrue(AppDriver.waitFor(() -> !NoteScreens.server().cloudFiles("alice").contains("sheet-" + tag + ".csv")));
        RecyclerView rows = screen.findViewById(ViewIds.recyclerView);
        assertTrue(AppDriver.waitFor(() -> GroupScreens.row(rows, "sheet-" + tag + ".csv") == null));
    }
}
