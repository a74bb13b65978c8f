/*
 * Starts the hint toggle when the icon is tapped. It posts the inverse of ChatClient.noteLoaded,
 * with the access token, to the disableAllHint endpoint, and leaves the flag and icon to
 * HintToggleCallback.
 */
package tw.com.solroro.groupnet;

import android.view.View;
import android.widget.ImageView;

import app.core.ChatClient;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HintToggleListener implements View.OnClickListener {

	public final MainActivity.PlaceholderFragment fragment;
	public final ImageView imageView;

	public HintToggleListener(MainActivity.PlaceholderFragment placeholderFragment, ImageView clickedImageView) {
		fragment = placeholderFragment;
		imageView = clickedImageView;
	}

	@Override
	public void onClick(View view) {
		// The flag only changes once a reply arrives. For example, when noteLoaded is true the
		// command is "false", and code 312 then clears it.
		boolean newValue = !ChatClient.noteLoaded;
		OkHttpClient client = new OkHttpClient();
		FormBody formBody = new FormBody.Builder()
				.add("accessToken", ChatClient.accessToken)
				.add("command", String.valueOf(newValue))
				.build();
		Request request = new Request.Builder()
				.url(ChatClient.currentServerUrl + ChatClient.apiPath + "disableAllHint")
				.post(formBody)
				.build();
		Call call = client.newCall(request);
		call.enqueue(new HintToggleCallback(this));
	}

}
