/*
 * Exercises FileDownloadTask on its own, plus the photo viewer's download overlay, against files
 * uploaded through AppDriver.upload. The constructor with an AttachmentState and an adapter
 * reports progress through the state and through the adapter's whole-list changes. The one ending
 * in true saves into a folder under a free name, and the four-argument one opens the file once it
 * is done. Tasks run on FileDownloadTask.executor, and the tests poll with waitFor or
 * waitWithClock for the state, a toast, a dialog or a started Intent. Two tests need no server:
 * they check naming in the constructor, and MIME types by calling onPostExecute directly.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import app.core.DownloadView;
import app.core.FileDownloadTask;
import app.core.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import model.AttachmentState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** FileDownloadTask's open and save modes, its progress and cancel, and the photo viewer's download overlay. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DownloadTest {

    /** The chat's adapter as the task sees it: it only counts the refreshes it is asked for. */
    static RecyclerView.Adapter<RecyclerView.ViewHolder> counting(AtomicInteger refreshes) {
        // The adapter has no items; only the observer below matters.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                return null;
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return 0;
            }
        };
        // Only whole-list changes are counted: notifyDataSetChanged calls onChanged, while
        // item-range notifications reach methods left at their empty defaults.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
                refreshes.incrementAndGet();
            }
        });
        return adapter;
    }

    static Intent nextView() {
        Intent next;
        // Takes the application's started activities until an ACTION_VIEW one; any others are
        // discarded, and the result is null when none remain.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(next.getAction())) {
        }
        return next;
    }

    @Test
    public void openModeShowsProgressAndOpensTheFileThroughTheProvider() throws Exception {
        AppDriver.host();
        Context main = RuntimeEnvironment.getApplication();
        String downloads = AppDriver.downloads().getAbsolutePath();
        byte[] bytes = "%PDF minutes".getBytes();
        String url = AppDriver.upload("minutes.pdf", bytes);
        AttachmentState state = new AttachmentState();
        // Set before the run, so the later false shows that the task cleared it.
        state.downloading = true;
        AtomicInteger refreshes = new AtomicInteger();
        new FileDownloadTask(main, url, downloads, "minutes.pdf", state, counting(refreshes)).executeOnExecutor(FileDownloadTask.executor);

        // percent first reaches 100, and the reset to -1 comes afterwards, waited for with
        // waitWithClock.
        assertTrue(AppDriver.waitFor(() -> state.percent == 100));
        assertTrue(AppDriver.waitWithClock(() -> state.percent == -1));
        assertFalse(state.downloading);
        // At least three whole-list refreshes during one download.
        assertTrue(refreshes.get() >= 3);
        Intent open = nextView();
        assertEquals("application/pdf", open.getType());
        // The file is shared through this provider authority; reading it back through the content
        // resolver must give the uploaded bytes.
        assertEquals("tw.com.solroro.groupnet.provider", open.getData().getAuthority());
        try (InputStream in = main.getContentResolver().openInputStream(open.getData())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void aCancelledDownloadLeavesNoFileAndOpensNothing() throws Exception {
        AppDriver.host();
        Context main = RuntimeEnvironment.getApplication();
        AppDriver.downloads();
        String url = AppDriver.upload("plan.pdf", new byte[4096]);
        AttachmentState state = new AttachmentState();
        AtomicInteger refreshes = new AtomicInteger();
        FileDownloadTask task = new FileDownloadTask(main, url, "", "plan.pdf", state, counting(refreshes));
        task.executeOnExecutor(FileDownloadTask.executor);

        // The wait needs all three at once: the task's cancelled flag, percent back at -1 and at
        // least two refreshes.
        assertTrue(AppDriver.waitFor(() -> task.cancelled && state.percent == -1 && refreshes.get() >= 2));
        AppDriver.settle(100);
        assertFalse(new File(MyApplication.cachePath, "plan.pdf").exists());
        // A cancelled task leaves no file in the cache path and starts no viewer.
        assertNull(nextView());
    }

    @Test
    public void aFileNoAppOpensOffersAViewerFromTheStore() throws Exception {
        AppDriver.host();
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        AppDriver.downloads();
        String url = AppDriver.upload("drawing.dwg", "lines".getBytes());
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an Intent no
        // activity resolves, so opening the .dwg file fails and the task shows its alert.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        new FileDownloadTask(main, url, "", "drawing.dwg").executeOnExecutor(FileDownloadTask.executor);

        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // Turned off again so that the store Intent started by the positive button is recorded,
        // not refused.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store URI is compared as a literal string.
        assertEquals("market://details?id=com.infraware.office.link", nextView().getData().toString());
    }

    @Test
    public void saveModeWritesIntoDownloadsUnderAFreeName() throws Exception {
        AppDriver.host();
        Context main = RuntimeEnvironment.getApplication();
        File downloads = AppDriver.downloads();
        byte[] bytes = "quarter figures".getBytes();
        String url = AppDriver.upload("report.txt", bytes);
        // An older report.txt already exists, so save mode must write to "report (1).txt" and
        // leave the old file's bytes alone.
        Files.write(new File(downloads, "report.txt").toPath(), "older".getBytes());
        new FileDownloadTask(main, url, downloads.getAbsolutePath(), "report.txt", true).executeOnExecutor(FileDownloadTask.executor);

        assertTrue(AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        // The toast is the downloadSaved string, a space, then the folder's absolute path.
        assertEquals(main.getString(R.string.downloadSaved) + " " + downloads.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes, Files.readAllBytes(new File(downloads, "report (1).txt").toPath()));
        assertArrayEquals("older".getBytes(), Files.readAllBytes(new File(downloads, "report.txt").toPath()));
    }

    @Test
    public void thePhotoViewersOverlaySavesTheShownPhotoAndLogsTheClick() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        File downloads = AppDriver.downloads();
        byte[] bytes = "photo in the viewer".getBytes();
        String url = AppDriver.upload("shown.jpg", bytes);
        DownloadView overlay = new DownloadView(main);
        overlay.setShareText(url);
        overlay.setDescription("1 / 1");
        // The saved file takes the name given here, while setShareText supplies the URL that is
        // downloaded.
        overlay.setFilename("1700000000000.jpg");
        overlay.findViewById(R.id.download).performClick();

        assertTrue(AppDriver.waitFor(() -> new File(downloads, "1700000000000.jpg").length() == bytes.length));
        assertArrayEquals(bytes, Files.readAllBytes(new File(downloads, "1700000000000.jpg").toPath()));
        boolean logged = false;
        for (JSONObject log : AppDriver.server().logs()) {
            // The click log is matched by its filename field being equal to the URL.
            logged |= log.optString("filename").equals(url);
        }
        assertTrue(logged);
    }

    @Test
    public void aTakenNameGetsTheFirstFreeNumber() throws Exception {
        // The public downloads folder is used directly, with no server: the constructor picks the
        // name without downloading anything.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        new File(downloads, "q3.v2.xlsx").createNewFile();
        new File(downloads, "q3.v2 (1).xlsx").createNewFile();
        FileDownloadTask task = new FileDownloadTask(RuntimeEnvironment.getApplication(), "", downloads.getAbsolutePath(), "q3.v2.xlsx", true);
        // q3.v2.xlsx and q3.v2 (1).xlsx are taken, so the constructor picks q3.v2 (2).xlsx; the
        // number goes before the last dot only, so "q3.v2" stays whole.
        assertEquals("q3.v2 (2).xlsx", task.fileName);
        // A name nobody has taken is returned unchanged.
        assertEquals("new.xlsx", task.uniqueFileName("new.xlsx"));
        new File(downloads, "README").createNewFile();
        // With no extension, the number is added at the end: README becomes README (1).
        assertEquals("README (1)", task.uniqueFileName("README"));
    }

    @Test
    public void theOpenedFileGetsItsTypeByExtension() throws Exception {
        AppDriver.host();
        AppDriver.downloads();
        String[][] cases = {{"notes.docx", "application/msword"}, {"sheet.xlsm", "application/vnd.ms-excel"},
                {"deck.ppt", "application/vnd.ms-powerpoint"}, {"list.CSV", "text/plain"}, {"pic.jpeg", "image/*"},
                {"clip.mp4", "video/*"}, {"voice.aac", "audio/*"}, {"form.pdf", "application/pdf"}, {"archive.zip", "*/*"}};
        for (String[] c : cases) {
            FileDownloadTask task = new FileDownloadTask(RuntimeEnvironment.getApplication(), "", "", c[0]);
            // onPostExecute is called directly, with no download, so the open Intent is built at
            // once and read back in this loop.
            task.onPostExecute(null);
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(c[0], c[1], open.getType());
            // The Intent's data path ends with the file's name.
            assertTrue(open.getData().getPath().endsWith(c[0]));
        }
    }
}
