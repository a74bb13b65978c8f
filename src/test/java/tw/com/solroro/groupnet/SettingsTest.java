/*
 * Robolectric tests for the Me tab, each logging in through AppDriver and waiting on the paused
 * main looper until the screen catches up with the server. The switch test flips each of the four
 * settings in turn and checks the icon, the ChatClient static flags and the "DATA" preferences. It
 * then logs in again, checks that the flipped states were read back, and flips every switch back
 * to where the server started. The second test checks the profile texts and steps the font size up
 * and back. It then replaces the avatar from a picked picture and from a camera photo, feeding the
 * pick, capture and crop results back by hand, and finally deletes the avatar.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.ViewIds;
import core.StringIds;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import tw.com.solroro.groupnet.Common.TextSizes;

/** The Me tab: the profile, the avatar, the font size and the four setting switches. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsTest {

    /**
     * Returns the resource id the ImageView's current drawable was created from, read through its
     * Robolectric shadow, so the tests can compare it with DrawableIds.switch_on or switch_off.
     */
    static int shown(MainActivity main, int icon) {
        return Shadows.shadowOf(((ImageView) main.findViewById(icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachSwitchFollowsTheServersCodeAndTheNextStartReadsThemBack() throws Exception {
        MainActivity main = AppDriver.login("dave", "dave123");
        // push mode, hint, e-name and default sound, with what the server starts with (sound on)
        int[][] switches = {{ViewIds.setting_1_layout, ViewIds.setting_1_icon, 0}, {ViewIds.setting_2_layout, ViewIds.setting_2_icon, 0},
                {ViewIds.setting_3_layout, ViewIds.setting_3_icon, 0}, {ViewIds.setting_4_layout, ViewIds.setting_4_icon, 1}};
        // The third entry of each row is the server's starting state, with 1 meaning on. For the
        // fourth row that means switch_on is expected before the click and switch_off after it;
        // the other three rows go from off to on.
        for (int[] s : switches) {
            // Each icon is polled with waitFor rather than read once, because it changes only
            // after the looper runs and the server answers.
            assertTrue(AppDriver.waitFor(() -> shown(main, s[1]) == (s[2] == 1 ? DrawableIds.switch_on : DrawableIds.switch_off)));
            main.findViewById(s[0]).performClick();
            assertTrue(AppDriver.waitFor(() -> shown(main, s[1]) == (s[2] == 1 ? DrawableIds.switch_off : DrawableIds.switch_on)));
        }
        // After all four flips, the four ChatClient static flags and the isJPushMode preference
        // must show the new states.
        assertTrue(ChatClient.cacheLoaded && ChatClient.noteLoaded && ChatClient.pendingReconnect && !ChatClient.voipEnabled);
        assertTrue(main.getSharedPreferences("DATA", Context.MODE_PRIVATE).getBoolean("isJPushMode", false));

        // a new session reads them back with getAllSetting; each is then switched back
        MainActivity again = AppDriver.login("dave", "dave123");
        // The expectations are the reverse of the first loop's, because the second login must read
        // the flipped states back. Clicking again leaves every switch as the server started, for
        // example on again for the fourth row.
        for (int[] s : switches) {
            assertTrue(AppDriver.waitFor(() -> shown(again, s[1]) == (s[2] == 1 ? DrawableIds.switch_off : DrawableIds.switch_on)));
            again.findViewById(s[0]).performClick();
            assertTrue(AppDriver.waitFor(() -> shown(again, s[1]) == (s[2] == 1 ? DrawableIds.switch_on : DrawableIds.switch_off)));
        }
        // Each flag is now the opposite of what the first check required.
        assertTrue(!ChatClient.cacheLoaded && !ChatClient.noteLoaded && !ChatClient.pendingReconnect && ChatClient.voipEnabled);
        assertTrue(again.getSharedPreferences("DATA", Context.MODE_PRIVATE).getBoolean("isDefaultSoundMode", false));
    }

    @Test
    public void theMeTabShowsTheProfileStepsTheFontAndChangesTheAvatarFromTheGalleryOrCamera() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        // The account text is filled in asynchronously, so it is polled; the name is read only
        // after the account has appeared.
        assertTrue(AppDriver.waitFor(() -> "alice".equals(((TextView) main.findViewById(ViewIds.account_text_view)).getText().toString())));
        assertEquals("Alice Lin", ((TextView) main.findViewById(ViewIds.name_text_view)).getText().toString());

        // The heading size before any change, kept to show the larger choice grows it and that the
        // default choice restores it.
        float normal = TextSizes.headingSize;
        main.findViewById(ViewIds.fontsize_layout).performClick();
        AppDriver.choose(main.getString(StringIds.font_extra_large));
        // Choosing extra large stores 4 under fontSizeMode and shows the chosen label in the
        // second font size text view.
        assertEquals(4, main.getSharedPreferences("DATA", Context.MODE_PRIVATE).getInt("fontSizeMode", 0));
        assertTrue(TextSizes.headingSize > normal);
        assertEquals(main.getString(StringIds.font_extra_large), ((TextView) main.findViewById(ViewIds.fontsize_text_view2)).getText().toString());
        main.findViewById(ViewIds.fontsize_layout).performClick();
        AppDriver.choose(main.getString(StringIds.font_default));
        // The tolerance of 0.01 absorbs float rounding in the restored size.
        assertEquals(normal, TextSizes.headingSize, 0.01);

        // a picture from the gallery, cropped, becomes the avatar on the server
        AppDriver.downloads();
        // Both media permissions are granted on the shadow application, so checks for them pass
        // before the gallery is opened.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 64 by 64 ARGB bitmap compressed as JPEG at quality 90 gives the picker a
            // real image file to return.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        main.findViewById(ViewIds.avatar_image_view).performClick();
        AppDriver.choose(main.getString(StringIds.choose_photo));
        ShadowActivity screen = Shadows.shadowOf(main);
        // getNextStartedActivityForResult takes the intent the app started, so the pick intent
        // must be taken before the next one can be reached.
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answering the pick with the file's Uri makes the app start the crop activity, whose
        // intent is taken next.
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = screen.getNextStartedActivityForResult().intent;
        // The cropper is built and set up for real on the crop intent, and its own result code and
        // data are handed back to the main screen as the crop result.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        screen.receiveResult(crop, Shadows.shadowOf(cropper).getResultCode(), Shadows.shadowOf(cropper).getResultIntent());
        // avatarUrl is set only after the upload completes, so it is polled until it holds the
        // server's avatar file path.
        assertTrue(AppDriver.waitFor(() -> MainActivity.avatarUrl.contains("avatarfile/avatar-")));

        // a photo from the camera app, written where the app asked, cropped and uploaded in turn
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registering a resolver for ACTION_IMAGE_CAPTURE gives the package manager a camera
        // activity to answer the capture intent.
        Shadows.shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The gallery avatar's URL is kept so the camera upload can be shown to produce a
        // different one.
        String picked = MainActivity.avatarUrl;
        main.findViewById(ViewIds.avatar_image_view).performClick();
        AppDriver.choose(main.getString(StringIds.take_photo));
        Intent capture = screen.getNextStartedActivityForResult().intent;
        // The photo is written to the Uri the app put in EXTRA_OUTPUT, and the result below
        // carries no data intent.
        try (java.io.OutputStream out = main.getContentResolver().openOutputStream(capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.receiveResult(capture, Activity.RESULT_OK, null);
        crop = screen.getNextStartedActivityForResult().intent;
        cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        screen.receiveResult(crop, Shadows.shadowOf(cropper).getResultCode(), Shadows.shadowOf(cropper).getResultIntent());
        assertTrue(AppDriver.waitFor(() -> MainActivity.avatarUrl.contains("avatarfile/avatar-") && !MainActivity.avatarUrl.equals(picked)));

        main.findViewById(ViewIds.avatar_image_view).performClick();
        AppDriver.choose(main.getString(StringIds.delete_avatar));
        // Deleting asks for confirmation, and only the positive button clears avatarUrl to the
        // empty string.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitFor(() -> MainActivity.avatarUrl.isEmpty()));
    }
}
