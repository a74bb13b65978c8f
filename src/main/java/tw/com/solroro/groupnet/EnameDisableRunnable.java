/*
 * Runs on the UI thread after the server confirms the option is off. It clears
 * ChatClient.pendingReconnect, shows the off icon, and then closes and reopens the chat socket.
 */
package tw.com.solroro.groupnet;

import app.core.ChatClient;
import app.core.DrawableIds;

public class EnameDisableRunnable implements Runnable {

	public final EnameToggleCallback callback;

	public EnameDisableRunnable(EnameToggleCallback enameToggleCallback) {
		callback = enameToggleCallback;
	}

	@Override
	public void run() {
		ChatClient.pendingReconnect = false;
		callback.toggleListener.imageView.setImageResource(DrawableIds.iconOff);
		// The socket is closed before it is reopened, so the new connection starts after the flag
		// has changed.
		ChatClient.instance.disconnectSocket();
		ChatClient.instance.connectSocket();
	}

}
