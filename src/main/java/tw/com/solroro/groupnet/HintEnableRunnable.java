/*
 * Runs on the UI thread after the server confirms the hint setting is on. It sets
 * ChatClient.noteLoaded and shows the on icon.
 */
package tw.com.solroro.groupnet;

import app.core.ChatClient;
import app.core.DrawableIds;

public class HintEnableRunnable implements Runnable {

	public final HintToggleCallback callback;

	public HintEnableRunnable(HintToggleCallback hintToggleCallback) {
		callback = hintToggleCallback;
	}

	@Override
	public void run() {
		ChatClient.noteLoaded = true;
		callback.toggleListener.imageView.setImageResource(DrawableIds.iconOn);
	}

}
