/*
 * Starts the toggle when the icon is tapped. It posts the inverse of ChatClient.pendingReconnect,
 * with the access token, to the enableEName endpoint, and leaves both the flag and the icon to
 * EnameToggleCallback.
 */
package tw.com.solroro.groupnet;

import android.view.View;
import android.widget.ImageView;

import app.core.ChatClient;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class EnameToggleListener implements View.OnClickListener {

	public final MainActivity.PlaceholderFragment fragment;
	public final ImageView imageView;

	public EnameToggleListener(MainActivity.PlaceholderFragment placeholderFragment, ImageView clickedImageView) {
		fragment = placeholderFragment;
		imageView = clickedImageView;
	}

	@Override
	public void onClick(View view) {
		// The flag is not changed here. For example, when it is false the command is "true", and
		// it only becomes true once a reply carries 351. Two taps before any reply send the same
		// value.
		boolean newValue = !ChatClient.pendingReconnect;
		OkHttpClient client = new OkHttpClient();
		FormBody formBody = new FormBody.Builder()
				.add("accessToken", ChatClient.accessToken)
				.add("command", String.valueOf(newValue))
				.build();
		Request request = new Request.Builder()
				.url(ChatClient.currentServerUrl + ChatClient.apiPath + "enableEName")
				.post(formBody)
				.build();
		Call call = client.newCall(request);
		call.enqueue(new EnameToggleCallback(this));
	}

}
