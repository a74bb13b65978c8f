package app.picker;

import L5.a_2;

import M5.j_2;
import M5.s_2;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import y4.h_2;

/**
 * Launches the image picker through a registered result launcher.
 */
public final class ImagePickerLauncher {

    public static final Companion Companion = new Companion(null);

    public final a_2 contextProvider;
    public final ActivityResultLauncher resultLauncher;

    /**
     * The result launcher is expected to be registered already. This class only launches it.
     */
    public ImagePickerLauncher(a_2 contextProvider_, ActivityResultLauncher resultLauncher_) {
        this.contextProvider = contextProvider_;
        this.resultLauncher = resultLauncher_;
    }

    /** Launches the picker with the given configuration. */
    public void launch(h_2 config) {
        s_2.e(config, "config");
        // The context is fetched from the provider on every launch, not stored at construction.
        Intent intent = ImagePickerIntentsKt.buildIntent((Context) this.contextProvider.a(), config);
        this.resultLauncher.launch(intent);
    }

    public static final class Companion {

        /**
         * The marker argument is ignored. This only delegates to the no-argument constructor.
         */
        public Companion(j_2 marker) { this(); }

        public Companion() {
        }

    }


}
