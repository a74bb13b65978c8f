// Stand-in for the AgentWeb library (com.just.agentweb), which no registry here serves: a WebView
// set up for ordinary pages (JavaScript, DOM storage, zoom), put into the parent it is given, that
// loads the page, keeps link navigation inside itself, hands a page's alerts to the UI controller,
// and goes back on the back key.
package com.just.agentweb;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AgentWeb {
    private final WebCreator webCreator;

    private AgentWeb(WebCreator webCreator) {
        this.webCreator = webCreator;
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public WebCreator getWebCreator() {
        return webCreator;
    }

    /** Back key: goes back in the page history when there is one; true when it did. */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        WebView webView = webCreator.getWebView();
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private AgentWebUIControllerImplBase uiController = new AgentWebUIControllerImplBase();

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent) {
            this.parent = parent;
            return this;
        }

        public Builder setAgentWebUIController(AgentWebUIControllerImplBase uiController) {
            this.uiController = uiController;
            return this;
        }

        /** Builds the WebView and starts loading url. */
        public AgentWeb go(String url) {
            final AgentWebUIControllerImplBase controller = uiController;
            controller.boundActivity = activity;
            WebCreator creator = new WebCreator(activity, parent).create();
            WebView webView = creator.getWebView();
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String pageUrl, String message, JsResult result) {
                    controller.onShowMessage(message, "onJsAlert");
                    result.confirm();
                    return true;
                }
            });
            webView.loadUrl(url);
            return new AgentWeb(creator);
        }
    }
}
