/*
 * Opens the url extra in a WebView with JavaScript, file access and pinch zoom enabled, with the
 * page fitted to the screen width at start.
 */
package tw.com.solroro.groupnet;

import app.core.LayoutIds;
import app.core.ViewIds;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {
    public String url = "";
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityWebView);
        url = getIntent().getExtras().getString("url");

        webView = (WebView) findViewById(ViewIds.webView);
        // Starts at 100 percent scale; wide viewport and overview mode then fit the page width,
        // and zoom gestures work without on-screen buttons.
        webView.setInitialScale(100);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
