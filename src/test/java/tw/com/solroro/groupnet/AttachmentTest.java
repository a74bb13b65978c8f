/*
 * Sends attachments from a chat by faking what the pickers, camera and recorder hand back. Each
 * test logs in and opens a group chat, clicks the attach button and picks a row by its label. It
 * takes the intent the chat started for a result and feeds a result back through the Robolectric
 * shadow. It then polls the chat's message list until a matching message appears. Files are
 * written to the app's external files dir, and System.nanoTime in their names keeps each run's
 * message text unique.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import app.core.AppResourceIds;
import app.core.ViewIds;

import chatserver.StandInChatServer;

import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import model.ChatMessage2.MessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

/** Files, pictures and videos picked on the chat screen's attach menu, uploaded and sent; a cloud file. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AttachmentTest {

    /**
     * Resolves a string resource, because the attach menu rows are matched by their displayed
     * label rather than by id.
     */
    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Writes a real 40 by 30 PNG, so any code that decodes the picked picture gets a valid image
     * instead of an empty file.
     */
    static File picture(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * Grants camera and media-read permissions on the shadow application before the chat opens, so
     * permission checks on the attach paths succeed.
     */
    static ChatActivity chat() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        return AppDriver.openChat(AppDriver.login("alice", "alice123"), "Sales team");
    }

    /**
     * Returns null when choosing the row started nothing for a result; the callers then fail when
     * they read the missing intent.
     */
    static ShadowActivity.IntentForResult attach(ChatActivity chat, int item) {
        chat.findViewById(ViewIds.attachButton).performClick();
        ChatDriver.choose(text(item));
        return Shadows.shadowOf(chat).getNextStartedActivityForResult();
    }

    @Test
    public void aPickedFileAndAPickedVideoAreUploadedAndSent() throws Exception {
        StandInChatServer server = AppDriver.server();
        ChatActivity chat = chat();
        // The timestamped name is what the later poll matches against the message text.
        File doc = new File(chat.getExternalFilesDir(null), "report-" + System.nanoTime() + ".txt");
        Files.write(doc.toPath(), "quarterly numbers".getBytes());
        ShadowActivity.IntentForResult pick = attach(chat, AppResourceIds.file);
        // Delivers RESULT_OK with the file's URI to the exact intent the chat started, as a
        // document picker would.
        Shadows.shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        ChatDriver.confirm();
        // A match needs all three at once: the file's name as text, a positive mid and the File
        // type code.
        assertTrue(AppDriver.waitFor(() -> ChatDriver.position(chat, m -> doc.getName().equals(m.message) && m.mid > 0
                && m.type == MessageType.File.getCode()) >= 0));

        File clip = new File(chat.getExternalFilesDir(null), "clip-" + System.nanoTime() + ".mp4");
        // 2048 zero bytes under an .mp4 name; the test expects this pick to be sent as a Video
        // message.
        Files.write(clip.toPath(), new byte[2048]);
        pick = attach(chat, AppResourceIds.privateFile);
        // Pins the request code the chat uses for this menu item.
        assertEquals(7, pick.requestCode);
        Shadows.shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        ChatDriver.confirm();
        // The timestamp bound keeps a video sent by an earlier step from satisfying the wait,
        // because it requires a message newer than the document written above.
        assertTrue(AppDriver.waitFor(() -> ChatDriver.position(chat, m -> m.mid > 0 && m.type == MessageType.Video.getCode()
                && m.timestamp > doc.lastModified()) >= 0));
    }

    @Test
    public void picturesPickedInThePickerAreEachUploadedAndSent() throws Exception {
        ChatActivity chat = chat();
        File one = picture("one-" + System.nanoTime() + ".png"), two = picture("two-" + System.nanoTime() + ".png");
        ShadowActivity.IntentForResult pick = attach(chat, AppResourceIds.privateGallery);
        // The chat's intent starts the image picker activity. The picker in turn starts its own
        // activity for a result, and that nested result is answered with the chosen pictures.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick.intent).setup().get();
        Intent chosen = new Intent();
        // ClipData with an empty label carries both URIs as separate items, the way a multi-select
        // result would.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(one));
        clip.addItem(new ClipData.Item(Uri.fromFile(two)));
        chosen.setClipData(clip);
        Shadows.shadowOf(picker).receiveResult(Shadows.shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, chosen);
        // Whatever result code and intent the picker finished with are passed back to the chat
        // unchanged, so the picker's own handling of the clip data is exercised too.
        Shadows.shadowOf(chat).receiveResult(pick.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        // Each picture must arrive as its own Photo message; the file name is the failure message
        // so the missing one is named.
        for (File f : new File[] {one, two}) {
            assertTrue(f.getName(), AppDriver.waitFor(() -> ChatDriver.position(chat, m -> f.getName().equals(m.message) && m.mid > 0
                    && m.type == MessageType.Photo.getCode()) >= 0));
        }
    }

    @Test
    public void aPhotoTakenGoesThroughItsPreviewAndACloudFileThroughTheCloudScreen() throws Exception {
        ChatActivity chat = chat();
        // Builds a minimal ResolveInfo for a made-up camera package. It is registered for both the
        // image and video capture actions, so package manager queries for either action find a
        // handler.
        android.content.pm.ResolveInfo camApp = new android.content.pm.ResolveInfo();
        camApp.activityInfo = new android.content.pm.ActivityInfo();
        camApp.activityInfo.packageName = "camera.app";
        camApp.activityInfo.name = "camera.app.Capture";
        camApp.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        camApp.activityInfo.applicationInfo.packageName = "camera.app";
        Shadows.shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camApp);
        Shadows.shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE), camApp);
        ShadowActivity.IntentForResult camera = attach(chat, AppResourceIds.takePhoto);
        // Pins the request code for the take-photo row.
        assertEquals(1, camera.requestCode);
        // An empty OK result, as a camera that saved to the chat's output location returns. The
        // chat then opens PhotoActivity for a preview.
        Shadows.shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult preview = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(PhotoActivity.class.getName(), preview.intent.getComponent().getClassName());
        // The preview intent's imageUri extra names the file the camera was meant to write. The
        // test writes a JPEG there itself because no camera ran.
        String shot = Uri.parse(preview.intent.getStringExtra("imageUri")).getPath();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the preview with result code 1999, the path, and uploadOriginalPhotoFlag false;
        // the photo is then expected in the chat under its file name.
        Shadows.shadowOf(chat).receiveResult(preview.intent, 1999, new Intent().putExtra("path", shot).putExtra("uploadOriginalPhotoFlag", false));
        String name = new File(shot).getName();
        assertTrue(AppDriver.waitFor(() -> ChatDriver.position(chat, m -> name.equals(m.message) && m.mid > 0) >= 0));

        ShadowActivity.IntentForResult recorder = attach(chat, AppResourceIds.clear);
        assertEquals(6, recorder.requestCode);
        // Reads the private captureFilePath field by reflection, since the recording's target path
        // is not exposed any other way.
        File recorded = new File((String) org.robolectric.util.ReflectionHelpers.getField(chat, "captureFilePath"));
        Files.write(recorded.toPath(), new byte[2048]);
        Shadows.shadowOf(chat).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent());
        // Rounds lastModified down to whole seconds, so a coarser message timestamp still passes.
        // For example, 5,678,901 ms becomes 5,678,000, and a timestamp of 5,678,000 satisfies the
        // bound.
        assertTrue(AppDriver.waitFor(() -> ChatDriver.position(chat, m -> m.mid > 0 && m.type == MessageType.Video.getCode()
                && m.timestamp >= recorded.lastModified() / 1000 * 1000) >= 0));

        ShadowActivity.IntentForResult cloud = attach(chat, AppResourceIds.export);
        // This row starts CloudFileActivity for a result with request code 152. It passes the
        // chat's id as the cid extra, where 0 would mean the extra was missing.
        assertEquals(CloudFileActivity.class.getName(), cloud.intent.getComponent().getClassName());
        assertEquals(152, cloud.requestCode);
        assertEquals(chat.chatId, cloud.intent.getIntExtra("cid", 0));
    }
}
