/*
 * Base activity that finishes when the action bar's up arrow is pressed, can lay a centred small
 * spinner over the window, and fetches a one-time token from the server to append to a page
 * address. CreateProgressBar must run before ShowProgressBar or hideProgressBar have any effect.
 * Both token methods shape the address the same way and post API.getDisposableToken with no
 * parameters. They then parse the response with Gson into DisposableTokenMainMenu; one passes the
 * finished address to a callback, and the other opens it in WebViewActivity.
 */
package tw.com.solroro.FPCDynamicForm.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import tw.com.solroro.FPCDynamicForm.App;
import tw.com.solroro.FPCDynamicForm.FPCDynamicFormList;
import tw.com.solroro.FPCDynamicForm.Interface.ObjectCallback;
import tw.com.solroro.FPCDynamicForm.Interface.ResponseCallback;
import tw.com.solroro.FPCDynamicForm.Model.DisposableTokenMainMenu;
import tw.com.solroro.FPCDynamicForm.Util.API;

public class CommonActivity extends AppCompatActivity {

	public Context mContext;

	/**
	 * True only when the running class is exactly FPCDynamicFormList, not a subclass of it.
	 */
	private boolean isNotShowBackButtonActivity() {
		return getClass() == FPCDynamicFormList.class;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Finishing returns to the previous screen on the back stack; returning true marks the up
		// navigation as handled.
		finish();
		return true;
	}

	public void print(int text) {
		this.getClass().getName();
		String.valueOf(text);
	}
	public void print(String text) {
		this.getClass().getName();
	}

	public ViewGroup layout_2;
	public ProgressBar mProgressBar;

	public void CreateProgressBar(Context mContext_2){
		mContext = mContext_2;
		// The context must be an Activity whose content view is already set. The wrapper is added
		// last to the window's root view, over the content.
		ViewGroup parent = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content).getRootView();
		layout_2 = parent;
		mProgressBar = new ProgressBar(mContext_2, null, android.R.attr.progressBarStyleSmall);
		mProgressBar.setIndeterminate(true);
		// Starts hidden, so creating it shows nothing until ShowProgressBar is called.
		mProgressBar.setVisibility(View.GONE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (ViewGroup.LayoutParams.MATCH_PARENT));
		RelativeLayout rl = new RelativeLayout(mContext_2);
		rl.setGravity(Gravity.CENTER);
		rl.addView(mProgressBar);
		layout_2.addView(rl, params);
	}

	public void ShowProgressBar(Context mContext_3){
		if(mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	public void hideProgressBar(Context mContext_2){
		if(mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	public void getDisposableToken(final String url, final ObjectCallback callback) {
		String replace = url.replace("\"", "");
		String tempURL = replace;
		// Example: a quoted "form" becomes form?token=, while an address already ending in token=
		// is kept as it is. The hash from the response is appended after it.
		if(tempURL.endsWith("token=")) {

		} else {
			tempURL = tempURL + "?token=";
		}
		final String finalTempURL = tempURL;
		API.post(API.getDisposableToken, new String[]{},new ResponseCallback() {
			@Override
			public void response(String json) {

				Gson gson = new Gson();
				DisposableTokenMainMenu disposableToken = gson.fromJson(json, DisposableTokenMainMenu.class);
				String accessTokenSHA256 = disposableToken.data.accessTokenSHA256;
				String url = finalTempURL + accessTokenSHA256;
				// The callback runs only when the response carries a hash; processException and
				// failure return nothing to the caller.
				if(disposableToken.data.accessTokenSHA256 != null) {
					if(callback != null) {
						callback.returnObject(url);
					}
				}
			}

			@Override
			public void processException(String errorCode, Object object) {

			}

			@Override
			public void failure() {

			}
		});


	}
	public void getDisposableTokenAndOpenWebView(final String title, final String url) {
		String replace = url.replace("\"", "");
		String tempURL = replace;
		if(tempURL.endsWith("token=")) {

		} else {
			tempURL = tempURL + "?token=";
		}
		final String finalTempURL = tempURL;
		API.post(API.getDisposableToken, new String[]{},new ResponseCallback() {
			@Override
			public void response(String json) {

				Gson gson = new Gson();
				DisposableTokenMainMenu disposableToken = gson.fromJson(json, DisposableTokenMainMenu.class);
				String accessTokenSHA256 = disposableToken.data.accessTokenSHA256;
				String url = finalTempURL + accessTokenSHA256;
				if(disposableToken.data.accessTokenSHA256 != null) {
					Intent intent = new Intent();
					// The finished address and the title travel to WebViewActivity as the url and
					// title extras.
					intent.setClass(App.sInstance, WebViewActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("title", title);
					startActivity(intent);
				}
			}

			@Override
			public void processException(String errorCode, Object object) {

			}

			@Override
			public void failure() {

			}
		});
	}
}
