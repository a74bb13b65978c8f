/*
 * Shows the user agreement page in a JavaScript-enabled WebView with an accept button. Accepting
 * stores "isEULAAccepted" as true in the private "DATA" preferences and closes the screen. Back is
 * ignored, so accepting is the only way to leave.
 */
package tw.com.solroro.groupnet;

import app.core.LayoutIds;
import app.core.ViewIds;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 應用使用者協議與隱私權政策
 */
public class EULAActivity extends AppCompatActivity{
	public WebView webView;
	public Button acceptButton;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.eulaLayout);
		
		webView = (WebView)findViewById(ViewIds.userAgreementWebView);
		acceptButton = (Button)findViewById(ViewIds.iAgreeButton);
		
		webView.getSettings().setJavaScriptEnabled(true);
		WebViewClient client = new WebViewClient();
		// A plain WebViewClient makes the WebView load followed links itself instead of handing
		// them to a browser app.
		webView.setWebViewClient(client);
		webView.loadUrl("https://app.example/privacy/eula.html");
		
		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//在SharedPreferences中紀錄接受過
				EULAActivity.this.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("isEULAAccepted", true).commit();
				//隨即退出EULA說明畫面
				EULAActivity.this.finish();
			}
		});
	}
	
	/**
	 * Back 鍵不做任何動作
	 */
	public void onBackPressed() {
		return;
	};
}
