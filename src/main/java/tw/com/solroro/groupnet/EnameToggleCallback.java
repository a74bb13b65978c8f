package tw.com.solroro.groupnet;

import java.io.IOException;

import org.json.JSONObject;

import p6.D_2;
import p6.e_2;
import p6.f_2;

/**
 * Applies the server reply to the enableEName toggle: 351 turns it on, 352 off, and 350 or other
 * codes do nothing.
 */
public class EnameToggleCallback implements f_2 {

	public final EnameToggleListener toggleListener;

	public EnameToggleCallback(EnameToggleListener enameToggleListener) {
		toggleListener = enameToggleListener;
	}

	@Override
	public void a(e_2 call, IOException exception) {
		MainActivity.getLogTag();
	}

	@Override
	public void b(e_2 call, D_2 response) {
		if (response == null) return;
		if (!response.S()) return;
		String result = response.a().o();
		response.a().close();
		MainActivity.getLogTag();
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.isNull("code")) return;
			switch (jsonObject.getInt("code")) {
			case 350:
				break;
			case 351:
				// Skips the update when the fragment has no activity or there is no icon view.
				if (toggleListener.fragment.getActivity() == null) return;
				if (toggleListener.imageView == null) return;
				toggleListener.fragment.getActivity().runOnUiThread(new EnameEnableRunnable(this));
				break;
			case 352:
				if (toggleListener.fragment.getActivity() == null) return;
				if (toggleListener.imageView == null) return;
				toggleListener.fragment.getActivity().runOnUiThread(new EnameDisableRunnable(this));
				break;
			}
		} catch (Exception e) {
			// Bad JSON or a non-integer code is dropped here, so no reconnect happens.
			e.printStackTrace();
		}
	}

}
