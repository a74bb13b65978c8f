/*
 * Extends AgentWeb's base UI controller and keeps the activity it is given; its select-items
 * prompt and show-message overrides only pass their arguments on to the base implementation.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;

import com.just.agentweb.AgentWebUIControllerImplBase;

public class WebChromeUiController extends AgentWebUIControllerImplBase {
        public Activity activity;
        public WebChromeUiController(Activity theActivity) {
            super();
            activity = theActivity;
        }
        @Override
        public void onSelectItemsPrompt(WebView view, String url, String[] choices, Handler.Callback callback) {
            super.onSelectItemsPrompt(view, url, choices, callback);
        }

        @Override
        public void onShowMessage(String message, String from) {
            super.onShowMessage(message, from);
        }


    }
