package tw.com.solroro.groupnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import app.core.ChatClient;
import app.core.ViewIds;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The photo preview, the video and audio players and the full text screen, started with the intents the chat builds. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

    /**
     * Preview mode returns a result to the caller, while viewer mode downloads to the device and
     * logs the download on the server.
     */
    @Test
    public void photoPreviewReturnsTheCopysPathWithTheOriginalFlagAndAShownPhotoDownloads() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        // The camera file is a real 64x48 PNG so the screen has an image it can decode and show.
        File photo = new File(main.getCacheDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent preview = new Intent(main, PhotoActivity.class).putExtra("imageUri", Uri.fromFile(photo).toString());
        PhotoActivity screen = Robolectric.buildActivity(PhotoActivity.class, preview).setup().get();
        ImageView shown = screen.findViewById(ViewIds.photo_view);
        // The drawable is set only after the load completes, so the test polls instead of
        // asserting at once.
        assertTrue(AppDriver.waitWithClock(() -> shown.getDrawable() != null));

        // The toggle is clicked before the download item so the result carries
        // uploadOriginalPhotoFlag as true, checked below.
        screen.findViewById(ViewIds.toggle_button).performClick();
        shadowOf(screen).clickMenuItem(ViewIds.action_download);
        assertEquals(1999, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The source was a .png but the returned path ends in .jpg, so the screen writes a new
        // copy and returns that path, and a non-zero length shows the copy was written.
        assertTrue(result.getStringExtra("path").endsWith(".jpg") && new File(result.getStringExtra("path")).length() > 0);
        assertTrue(result.getBooleanExtra("uploadOriginalPhotoFlag", false));

        // a photo shown with its address and name offers a download instead
        File downloads = AppDriver.downloads();
        // These bytes are not an image; the download stores them unchanged, which the
        // byte-for-byte check below relies on.
        byte[] bytes = "a photo's bytes".getBytes();
        String url = AppDriver.upload("harbour.jpg", bytes);
        Intent viewer = new Intent(main, PhotoActivity.class).putExtra("url", url).putExtra("filename", "harbour.jpg");
        PhotoActivity shownPhoto = Robolectric.buildActivity(PhotoActivity.class, viewer).setup().get();
        // In viewer mode, a dialog created while the screen opens is already dismissed once setup
        // returns.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(shownPhoto).clickMenuItem(ViewIds.action_download);

        File saved = new File(downloads, "harbour.jpg");
        // The toast marks the end of the download, so the file is read only after it appears.
        assertTrue(AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        // The server logs the download under the URL joined to the filename with an underscore;
        // the loop ORs every entry, so any one match passes.
        assertTrue(AppDriver.waitFor(() -> {
            boolean logged = false;
            for (JSONObject log : AppDriver.server.logs()) {
                logged |= log.optString("filename").equals(url + "_harbour.jpg");
            }
            return logged;
        }));
    }

    @Test
    public void videoAndAudioStreamWithTheTokenAndDownload() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        File downloads = AppDriver.downloads();
        byte[] video = "video frames".getBytes();
        String videoUrl = AppDriver.upload("clip.mp4", video);
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class,
                new Intent(main, VideoActivity.class).putExtra("url", videoUrl).putExtra("filename", "clip.mp4")).setup().get();
        VideoView videoView = player.findViewById(ViewIds.videoView);
        // VideoView has no getters for its URI and headers, so its private fields are read to show
        // it streams the server URL with ChatClient.accessToken as a header.
        assertEquals(videoUrl, ReflectionHelpers.getField(videoView, "mUri").toString());
        Map<String, String> headers = ReflectionHelpers.getField(videoView, "mHeaders");
        assertEquals(ChatClient.accessToken, headers.get("accessToken"));
        shadowOf(player).clickMenuItem(ViewIds.actionDownload);
        // The download is done when the file reaches the uploaded length, so the test polls on
        // that length.
        assertTrue(AppDriver.waitFor(() -> new File(downloads, "clip.mp4").length() == video.length));

        byte[] audio = "audio samples".getBytes();
        String audioUrl = AppDriver.upload("memo.mp3", audio);
        AudioActivity listener = Robolectric.buildActivity(AudioActivity.class,
                new Intent(main, AudioActivity.class).putExtra("url", audioUrl).putExtra("filename", "memo.mp3")).setup().get();
        // The audio screen reuses the videoView id and plays through a VideoView, so the same
        // header check applies.
        VideoView audioView = listener.findViewById(ViewIds.videoView);
        Map<String, String> audioHeaders = ReflectionHelpers.getField(audioView, "mHeaders");
        assertEquals(ChatClient.accessToken, audioHeaders.get("accessToken"));
        shadowOf(listener).clickMenuItem(ViewIds.actionDownload);
        assertTrue(AppDriver.waitFor(() -> new File(downloads, "memo.mp3").length() == audio.length));
        assertArrayEquals(audio, Files.readAllBytes(new File(downloads, "memo.mp3").toPath()));
    }

    @Test
    public void fullTextLinksItsAddressesAndCopiesTheText() throws Exception {
        String message = "Minutes are at https://docs.example/minutes and more follows";
        FullTextContentActivity screen = Robolectric.buildActivity(FullTextContentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FullTextContentActivity.class).putExtra("message", message)).setup().get();
        TextView content = screen.findViewById(ViewIds.content);
        // Spans are collected over the whole text; exactly one URLSpan means only the address is
        // linked, and it ends at the space before "and".
        URLSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://docs.example/minutes", links[0].getURL());

        // The copy item puts the full message on the clipboard, not just the linked address.
        shadowOf(screen).clickMenuItem(ViewIds.copyItem);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
