package app.picker;

import L5.a_2;
import L5.l_2;

import M5.s_2;

import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.nguyenhoanglam.imagepicker.ui.camera.CameraActivity;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity;

import g.d_2;

import java.util.ArrayList;

import y4.g_2;
import y4.h_2;

/**
 * Builds image picker intents, registers the result launcher and reads the picked images.
 */
@SuppressWarnings("deprecation")
public abstract class ImagePickerIntentsKt {

    public static Intent buildIntent(Context context, h_2 config) {
        return ImagePickerIntentsKt.buildIntentForConfig(context, config);
    }

    public static Intent buildIntentForConfig(Context context, h_2 config) {

        // The configuration selects the camera screen or the gallery picker.
        Intent intent;
        if (config.u()) {
            intent = new Intent(context, CameraActivity.class);
            // Only the camera screen opens without a transition animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            intent = new Intent(context, ImagePickerActivity.class);
        }

        // Both screens receive the configuration under the same extra key.
        intent.putExtra("ImagePickerConfig", config);
        return intent;
    }

    public static ActivityResultLauncher registerPicker(
            ComponentActivity componentActivity,
            l_2 callback) {

        // Registration must happen before the activity reaches STARTED, so this belongs in
        // activity setup.
        return componentActivity.registerForActivityResult(new d_2(), activityResult -> {
            ImagePickerIntentsKt.deliverResult(callback, (ActivityResult) activityResult);
        });
    }

    public static void deliverResult(
            l_2 callback, ActivityResult activityResult) {

        s_2.e(callback, "$callback");
        // The callback runs for every result, including cancellation. A missing intent then yields
        // an empty list.
        callback.i(
                ImagePickerIntentsKt.getPickedImages(activityResult.getData()));
    }

    /**
     * Extracts the picked images from the result intent, or an empty list without one.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList getPickedImages(Intent intent) {

        ArrayList images;
        if (intent != null) {
            // Both branches read the same key. The class-typed overload exists only from API 33.
            if (w4.a_2.a.c()) {
                images = (ArrayList) intent.getParcelableArrayListExtra("ImagePickerImages", g_2.class);
                s_2.b(images);
            } else {
                images = (ArrayList) intent.getParcelableArrayListExtra("ImagePickerImages");
                s_2.b(images);
            }

            s_2.b(images);
        } else {
            // Without a result intent, an empty list is returned, never null.
            images = new ArrayList();
        }

        return images;
    }

    public static ImagePickerLauncher createLauncher(
            ComponentActivity componentActivity,
            a_2 contextSupplier,
            l_2 callback) {

        s_2.e(componentActivity, "<this>");
        s_2.e(contextSupplier, "context");
        s_2.e(callback, "callback");

        // Registration happens here, not at launch, so create the launcher during activity setup.
        return new ImagePickerLauncher(
                contextSupplier, ImagePickerIntentsKt.registerPicker(componentActivity, callback));
    }

}
