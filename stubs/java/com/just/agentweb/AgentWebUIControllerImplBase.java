// Stand-in for AgentWeb's AgentWebUIControllerImplBase (com.just.agentweb), a library no registry
// here serves: the UI a page asks for, shown with plain Android widgets. A message from the page
// (a JavaScript alert) is a toast; a choice among items is a list dialog whose pick goes to the
// callback as the message's what (-1 when the dialog is cancelled).
package com.just.agentweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

public class AgentWebUIControllerImplBase {
    Activity boundActivity;

    public AgentWebUIControllerImplBase() {
    }

    public void onSelectItemsPrompt(WebView view, String url, String[] choices, final Handler.Callback callback) {
        new AlertDialog.Builder(view.getContext())
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.handleMessage(Message.obtain(null, which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.handleMessage(Message.obtain(null, -1));
                    }
                })
                .show();
    }

    public void onShowMessage(String message, String from) {
        if (boundActivity != null && message != null && !message.isEmpty()) {
            Toast.makeText(boundActivity, message, Toast.LENGTH_SHORT).show();
        }
    }
}
