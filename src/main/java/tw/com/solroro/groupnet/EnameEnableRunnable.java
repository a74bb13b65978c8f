/*
 * Runs on the UI thread after the server confirms the option is on. It sets
 * ChatClient.pendingReconnect, shows the on icon, and then closes and reopens the chat socket.
 */
package tw.com.solroro.groupnet;

import app.core.ChatClient;
import app.core.DrawableIds;

public class EnameEnableRunnable implements Runnable {

	public final EnameToggleCallback callback;

	public EnameEnableRunnable(EnameToggleCallback enameToggleCallback) {
		callback = enameToggleCallback;
	}

	@Override
	public void run() {
		ChatClient.pendingReconnect = true;
		callback.toggleListener.imageView.setImageResource(DrawableIds.iconOn);
		ChatClient.instance.disconnectSocket();
		ChatClient.instance.connectSocket();
	}

}
