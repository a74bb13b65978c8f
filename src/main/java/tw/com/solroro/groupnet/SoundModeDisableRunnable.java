/*
 * Runs on the UI thread after the server confirms the default sound setting is off. It clears
 * ChatClient.voipEnabled and shows the off icon.
 */
package tw.com.solroro.groupnet;

import app.core.ChatClient;
import app.core.DrawableIds;

public class SoundModeDisableRunnable implements Runnable {

	public final SoundModeCallback callback;

	public SoundModeDisableRunnable(SoundModeCallback soundModeCallback) {
		callback = soundModeCallback;
	}

	@Override
	public void run() {
		ChatClient.voipEnabled = false;
		callback.toggleListener.imageView.setImageResource(DrawableIds.iconOff);
	}

}
