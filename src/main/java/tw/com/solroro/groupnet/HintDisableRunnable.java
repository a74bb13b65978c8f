/*
 * Runs on the UI thread after the server confirms the hint setting is off. It clears
 * ChatClient.noteLoaded and shows the off icon.
 */
package tw.com.solroro.groupnet;

import app.core.ChatClient;
import app.core.DrawableIds;

public class HintDisableRunnable implements Runnable {

	public final HintToggleCallback callback;

	public HintDisableRunnable(HintToggleCallback hintToggleCallback) {
		callback = hintToggleCallback;
	}

	@Override
	public void run() {
		ChatClient.noteLoaded = false;
		callback.toggleListener.imageView.setImageResource(DrawableIds.iconOff);
	}

}
