/*
 * Dialog click handler that calls ChatActivity.openAppSettings on the activity given at
 * construction, whichever button it is attached to; the dialog and button id are not used.
 */
package tw.com.solroro.groupnet;

import android.content.DialogInterface;

public class ChatActivityConfirmListener implements DialogInterface.OnClickListener {

    private final ChatActivity chatActivity;

    public ChatActivityConfirmListener(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

        ChatActivity.openAppSettings(chatActivity);
    }
}
