package tw.com.solroro.groupnet;

import android.view.View;
import android.widget.ImageView;

import app.core.ChatClient;
import p6.B_2;
import p6.e_2;
import p6.s_2;
import p6.z_2;

public class EnameToggleListener implements View.OnClickListener {

	public final MainActivity.PlaceholderFragment fragment;
	public final ImageView imageView;

	public EnameToggleListener(MainActivity.PlaceholderFragment placeholderFragment, ImageView clickedImageView) {
		fragment = placeholderFragment;
		imageView = clickedImageView;
	}

	@Override
	public void onClick(View view) {
		// Requests the inverse of pendingReconnect; the flag flips only when EnameToggleCallback
		// sees 351 or 352.
		boolean newValue = !ChatClient.pendingReconnect;
		z_2 client = new z_2();
		s_2 formBody = new s_2.a_2()
				.a("accessToken", ChatClient.accessToken)
				.a("command", String.valueOf(newValue))
				.b();
		B_2 request = new B_2.a_2()
				.j(ChatClient.currentServerUrl + ChatClient.apiPath + "enableEName")
				.h(formBody)
				.b();
		e_2 call = client.c(request);
		call.W(new EnameToggleCallback(this));
	}

}
