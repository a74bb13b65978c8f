package tw.com.solroro.groupnet;

import android.view.View;
import android.widget.ImageView;

import app.core.ChatClient;
import p6.B_2;
import p6.e_2;
import p6.s_2;
import p6.z_2;

/**
 * Sound-mode switch; asks the server for the opposite of the current flag.
 */
public class SoundModeToggleListener implements View.OnClickListener {

	public final MainActivity.PlaceholderFragment fragment;
	public final ImageView imageView;

	public SoundModeToggleListener(MainActivity.PlaceholderFragment placeholderFragment, ImageView clickedImageView) {
		fragment = placeholderFragment;
		imageView = clickedImageView;
	}

	@Override
	public void onClick(View view) {
		// The local flag is not flipped here; SoundModeCallback changes it only on 331 or 332.
		boolean newValue = !ChatClient.voipEnabled;
		z_2 client = new z_2();
		s_2 formBody = new s_2.a_2()
				.a("accessToken", ChatClient.accessToken)
				.a("command", String.valueOf(newValue))
				.b();
		B_2 request = new B_2.a_2()
				.j(ChatClient.currentServerUrl + ChatClient.apiPath + "setUsingDefaultSoundSetting")
				.h(formBody)
				.b();
		e_2 call = client.c(request);
		call.W(new SoundModeCallback(this));
	}

}
