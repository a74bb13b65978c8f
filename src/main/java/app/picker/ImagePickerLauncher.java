/*
 * Holds a context supplier and an already registered ActivityResultLauncher. Each launch builds
 * the picker intent for a config and starts it. Results go to whatever callback the launcher was
 * registered with, and createLauncher in ImagePickerIntentsKt builds one of these.
 */
package app.picker;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import com.nguyenhoanglam.imagepicker.model.ImagePickerConfig;

/**
 * Launches the image picker through a registered result launcher.
 */
public final class ImagePickerLauncher {

    public static final Companion Companion = new Companion(null);

    public final Function0 contextProvider;
    public final ActivityResultLauncher resultLauncher;

    public ImagePickerLauncher(Function0 contextProvider_, ActivityResultLauncher resultLauncher_) {
        this.contextProvider = contextProvider_;
        this.resultLauncher = resultLauncher_;
    }

    /** Launches the picker with the given configuration. */
    public void launch(ImagePickerConfig config) {
        Intrinsics.checkNotNullParameter(config, "config");
        // The supplier is invoked on every launch, so the context is fetched at that moment, and
        // it must return a Context or the cast fails.
        Intent intent = ImagePickerIntentsKt.buildIntent((Context) this.contextProvider.invoke(), config);
        this.resultLauncher.launch(intent);
    }

    public static final class Companion {

        /**
         * The marker is ignored; both constructors produce the same empty object.
         */
        public Companion(DefaultConstructorMarker marker) { this(); }

        public Companion() {
        }

    }


}
