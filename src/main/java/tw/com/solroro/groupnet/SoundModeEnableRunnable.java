/*
 * Runs on the UI thread after the server confirms the default sound setting is on. It sets
 * ChatClient.voipEnabled and shows the on icon.
 */
package tw.com.solroro.groupnet;

import app.core.ChatClient;
import app.core.DrawableIds;

public class SoundModeEnableRunnable implements Runnable {

	public final SoundModeCallback callback;

	public SoundModeEnableRunnable(SoundModeCallback soundModeCallback) {
		callback = soundModeCallback;
	}

	@Override
	public void run() {
		ChatClient.voipEnabled = true;
		callback.toggleListener.imageView.setImageResource(DrawableIds.iconOn);
	}

}
