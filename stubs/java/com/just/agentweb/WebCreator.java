// Stand-in for AgentWeb's WebCreator (com.just.agentweb), a library no registry here serves:
// makes the WebView once, inside the parent that AgentWeb was given, and hands it out.
package com.just.agentweb;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

public class WebCreator {
    private final Activity activity;
    private final ViewGroup parent;
    private WebView webView;

    WebCreator(Activity activity, ViewGroup parent) {
        this.activity = activity;
        this.parent = parent;
    }

    /** Creates the WebView on the first call and adds it to the parent; later calls keep it. */
    public WebCreator create() {
        if (webView == null) {
            webView = new WebView(activity);
            parent.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return this;
    }

    public WebView getWebView() {
        return create().webView;
    }
}
