/*
 * Starts the sound-mode toggle when the icon is tapped. It posts the inverse of
 * ChatClient.voipEnabled, with the access token, to the setUsingDefaultSoundSetting endpoint, and
 * leaves storage and the UI to SoundModeCallback.
 */
package tw.com.solroro.groupnet;

import android.view.View;
import android.widget.ImageView;

import app.core.ChatClient;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class SoundModeToggleListener implements View.OnClickListener {

	public final MainActivity.PlaceholderFragment fragment;
	public final ImageView imageView;

	public SoundModeToggleListener(MainActivity.PlaceholderFragment placeholderFragment, ImageView clickedImageView) {
		fragment = placeholderFragment;
		imageView = clickedImageView;
	}

	@Override
	public void onClick(View view) {
		// The flag only changes once a reply arrives. For example, when voipEnabled is false the
		// command is "true", and code 331 then sets it.
		boolean newValue = !ChatClient.voipEnabled;
		OkHttpClient client = new OkHttpClient();
		FormBody formBody = new FormBody.Builder()
				.add("accessToken", ChatClient.accessToken)
				.add("command", String.valueOf(newValue))
				.build();
		Request request = new Request.Builder()
				.url(ChatClient.currentServerUrl + ChatClient.apiPath + "setUsingDefaultSoundSetting")
				.post(formBody)
				.build();
		Call call = client.newCall(request);
		call.enqueue(new SoundModeCallback(this));
	}

}
