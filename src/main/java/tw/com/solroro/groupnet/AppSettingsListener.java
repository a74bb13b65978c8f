/*
 * Opens this app's system settings page when the dialog's button is pressed, handing off to
 * GalleryActivity.openAppSettings with the stored activity.
 */
package tw.com.solroro.groupnet;

import android.content.DialogInterface;

public class AppSettingsListener implements DialogInterface.OnClickListener {
    public final GalleryActivity galleryActivity;

    public AppSettingsListener(GalleryActivity activity) {
        galleryActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GalleryActivity.openAppSettings(galleryActivity);
    }
}
