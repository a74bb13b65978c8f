// Stand-in for the nguyenhoanglam ImagePicker's device helper (not served from Maven Central):
// tells whether the typed getParcelableArrayListExtra overload (API 33) exists.
package com.nguyenhoanglam.imagepicker.helper;

import android.os.Build;

public final class DeviceHelper {
    public static final DeviceHelper INSTANCE = new DeviceHelper();

    public boolean isMinSdk33() {
        return Build.VERSION.SDK_INT >= 33;
    }
}
