package app.picker;

import kotlin.jvm.internal.Intrinsics;

import android.content.res.Configuration;

import androidx.fragment.app.Fragment;

/**
 * Fragment that notifies subclasses after a configuration change.
 */
public abstract class ConfigAwareFragment extends Fragment {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);
        // Called after super, so base fragment handling finishes before subclasses react.
        onConfigUpdated();
    }

    /**
     * Called after the configuration has changed.
     */
    public abstract void onConfigUpdated();

}
