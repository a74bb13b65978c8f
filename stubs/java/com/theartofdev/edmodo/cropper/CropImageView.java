// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android Image Cropper, not served
// from Maven Central): only the guideline option and the crop result the app reads.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public final class CropImageView {
    public enum Guidelines {
        ON
    }

    public static class CropResult {
        final Uri uri;
        final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
