/*
 * Handles the server's reply to the request sent by EnameToggleListener. OkHttp calls it on a
 * worker thread. It reads the JSON code and, for 351 or 352, posts the enable or disable runnable
 * to the UI thread, which changes the shared flag and the icon.
 */
package tw.com.solroro.groupnet;

import java.io.IOException;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class EnameToggleCallback implements Callback {

	public final EnameToggleListener toggleListener;

	public EnameToggleCallback(EnameToggleListener enameToggleListener) {
		toggleListener = enameToggleListener;
	}

	@Override
	public void onFailure(Call call, IOException exception) {
		exception.printStackTrace();
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		if (response == null) return;
		// An unsuccessful status is closed and dropped, so the flag and icon keep their old state.
		if (!response.isSuccessful()) {
			response.close();
			return;
		}
		String result = response.body().string();
		response.body().close();
		try {
			JSONObject jsonObject = new JSONObject(result);
			// A reply without a code changes nothing, and so does any code other than 351 and 352,
			// such as 350.
			if (jsonObject.isNull("code")) return;
			switch (jsonObject.getInt("code")) {
			case 350:
				break;
			case 351:
				// Nothing is posted when the fragment has no activity, because there is then no UI
				// thread to run on.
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
			e.printStackTrace();
		}
	}

}
