/*
 * Dialog button handler that, for any button pressed, sends the user to the app settings through
 * MainActivity.openAppSettings on the stored activity.
 */
package tw.com.solroro.groupnet;

import android.content.DialogInterface;

public class DialogOkListener implements DialogInterface.OnClickListener {

	public final MainActivity activity;

	public DialogOkListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainActivity.openAppSettings(activity);
	}

}
