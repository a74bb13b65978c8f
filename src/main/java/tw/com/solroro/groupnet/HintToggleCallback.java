/*
 * Handles the server's reply to the request sent by HintToggleListener. OkHttp calls it on a
 * worker thread. Code 311 posts HintEnableRunnable and code 312 posts HintDisableRunnable to the
 * UI thread.
 */
package tw.com.solroro.groupnet;

import java.io.IOException;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class HintToggleCallback implements Callback {

	public final HintToggleListener toggleListener;

	public HintToggleCallback(HintToggleListener hintToggleListener) {
		toggleListener = hintToggleListener;
	}

	/**
	 * Network failures are ignored without logging, so the icon and flag simply stay as they were.
	 */
	@Override
	public void onFailure(Call call, IOException exception) {
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		if (response == null) return;
		if (!response.isSuccessful()) {
			response.close();
			return;
		}
		String result = response.body().string();
		response.body().close();
		try {
			JSONObject jsonObject = new JSONObject(result);
			// A missing code changes nothing, and so does any code other than 311 and 312, such as
			// 310.
			if (jsonObject.isNull("code")) return;
			switch (jsonObject.getInt("code")) {
			case 310:
				break;
			case 311:
				// Nothing is posted when the fragment has no activity, because there is then no UI
				// thread to run on.
				if (toggleListener.fragment.getActivity() == null) return;
				if (toggleListener.imageView == null) return;
				toggleListener.fragment.getActivity().runOnUiThread(new HintEnableRunnable(this));
				break;
			case 312:
				if (toggleListener.fragment.getActivity() == null) return;
				if (toggleListener.imageView == null) return;
				toggleListener.fragment.getActivity().runOnUiThread(new HintDisableRunnable(this));
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
