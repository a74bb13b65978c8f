/*
 * Handles the server's reply to the request sent by SoundModeToggleListener. OkHttp calls it on a
 * worker thread. Codes 331 and 332 store the isDefaultSoundMode preference and then post the
 * enable or disable runnable to the UI thread, which updates ChatClient.voipEnabled and the icon.
 */
package tw.com.solroro.groupnet;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SoundModeCallback implements Callback {

	public final SoundModeToggleListener toggleListener;

	public SoundModeCallback(SoundModeToggleListener soundModeToggleListener) {
		toggleListener = soundModeToggleListener;
	}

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
			if (jsonObject.isNull("code")) return;
			// Code 330, and any code other than 331 and 332, leaves both the preference and the
			// flag unchanged.
			switch (jsonObject.getInt("code")) {
			case 330:
				break;
			case 331: // 預設聲響已開啟
				// The preference is written before the activity check. When the fragment is
				// detached it is still saved, but ChatClient.voipEnabled and the icon are not
				// updated.
				MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("isDefaultSoundMode", true).commit();
				if (toggleListener.fragment.getActivity() == null) return;
				if (toggleListener.imageView == null) return;
				toggleListener.fragment.getActivity().runOnUiThread(new SoundModeEnableRunnable(this));
				break;
			case 332: // 預設聲響已關閉
				MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("isDefaultSoundMode", false).commit();
				if (toggleListener.fragment.getActivity() == null) return;
				if (toggleListener.imageView == null) return;
				toggleListener.fragment.getActivity().runOnUiThread(new SoundModeDisableRunnable(this));
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
