/*
 * Base for activities that hooks ChatClient into the lifecycle: pausing schedules its next alarm,
 * while resuming cancels that alarm and then connects the socket.
 */
package app.core;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.solroro.groupnet.MyApplication;

public abstract class BaseActivity extends AppCompatActivity {
	
	public static String getAppString(int strIndex) {
		return MyApplication.instance.getResources().getString(strIndex);
	}

	@Override
	public void onPause() {
		super.onPause();
		ChatClient.instance.scheduleNextAlarm();
	}

	@Override
	public void onResume() {
		super.onResume();
		ChatClient.instance.cancelAlarm();
		ChatClient.instance.connectSocket();
	}
}
