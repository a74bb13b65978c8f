/*
 * Dialog button handler that opens the system app-details settings screen for the share activity,
 * used when storage permissions are refused.
 */
package tw.com.solroro.groupnet;

import android.content.DialogInterface;

public class OpenSettingsListener implements DialogInterface.OnClickListener {
    private final ShareMessageActivity activity;

    //constructor
    public OpenSettingsListener(ShareMessageActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.openAppSettings(activity);
    }
}
