/*
 * Turns an ImagePickerConfig into an intent for the camera or gallery activity, registers a
 * StartActivityForResult launcher on a ComponentActivity, and hands each result's image list to a
 * callback. createLauncher ties these together, and it must run during activity setup, because
 * registerForActivityResult may only be called before the activity is started. The returned
 * ImagePickerLauncher builds the intent later from the supplied context.
 */
package app.picker;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.nguyenhoanglam.imagepicker.helper.DeviceHelper;
import com.nguyenhoanglam.imagepicker.ui.camera.CameraActivity;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;

import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.model.ImagePickerConfig;

/**
 * Builds image picker intents, registers the result launcher and reads the picked images.
 */
@SuppressWarnings("deprecation")
public abstract class ImagePickerIntentsKt {

    public static Intent buildIntent(Context context, ImagePickerConfig config) {
        return ImagePickerIntentsKt.buildIntentForConfig(context, config);
    }

    public static Intent buildIntentForConfig(Context context, ImagePickerConfig config) {

        // The configuration selects the camera screen or the gallery picker.
        Intent intent;
        if (config.isCameraOnly()) {
            intent = new Intent(context, CameraActivity.class);
            // FLAG_ACTIVITY_NO_ANIMATION suppresses the window transition when the camera screen
            // opens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            intent = new Intent(context, ImagePickerActivity.class);
        }

        // Both target activities receive the same config under the key "ImagePickerConfig".
        intent.putExtra("ImagePickerConfig", config);
        return intent;
    }

    public static ActivityResultLauncher registerPicker(
            ComponentActivity componentActivity,
            Function1 callback) {

        // The launcher comes from the activity's result registry, so this call has the same timing
        // rule as any registerForActivityResult call: before the activity is started, not when the
        // picker is opened.
        return componentActivity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResult -> {
            ImagePickerIntentsKt.deliverResult(callback, (ActivityResult) activityResult);
        });
    }

    public static void deliverResult(
            Function1 callback, ActivityResult activityResult) {

        // A null callback throws here, before the result intent is read.
        Intrinsics.checkNotNullParameter(callback, "$callback");
        // When the result carries no data intent, the callback receives an empty list.
        callback.invoke(
                ImagePickerIntentsKt.getPickedImages(activityResult.getData()));
    }

    /**
     * Extracts the picked images from the result intent, or an empty list without one.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList getPickedImages(Intent intent) {

        ArrayList images;
        if (intent != null) {
            // The branch chooses between the class-typed getParcelableArrayListExtra overload,
            // which Android added in API 33, and the older untyped one.
            if (DeviceHelper.INSTANCE.isMinSdk33()) {
                images = (ArrayList) intent.getParcelableArrayListExtra("ImagePickerImages", Image.class);
                // If the intent lacks the "ImagePickerImages" extra, checkNotNull throws
                // NullPointerException instead of returning an empty list; only a null intent
                // yields an empty result.
                Intrinsics.checkNotNull(images);
            } else {
                images = (ArrayList) intent.getParcelableArrayListExtra("ImagePickerImages");
                Intrinsics.checkNotNull(images);
            }

            Intrinsics.checkNotNull(images);
        } else {
            images = new ArrayList();
        }

        return images;
    }

    public static ImagePickerLauncher createLauncher(
            ComponentActivity componentActivity,
            Function0 contextSupplier,
            Function1 callback) {

        Intrinsics.checkNotNullParameter(componentActivity, "<this>");
        Intrinsics.checkNotNullParameter(contextSupplier, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");

        // The context is kept as a supplier, not a value, so it is read only when launch builds
        // the intent.
        return new ImagePickerLauncher(
                contextSupplier, ImagePickerIntentsKt.registerPicker(componentActivity, callback));
    }

}
