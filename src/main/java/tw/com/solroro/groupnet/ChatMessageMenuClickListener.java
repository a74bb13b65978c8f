/*
 * Carries out the choice made in a chat message's menu. The selected label is compared with the
 * localized delete and read-status strings. Delete opens a confirm dialog whose confirm handler,
 * the nested ConfirmUpdateListener, asks ChatClient to delete the message. Read status requests
 * view times for the chat and opens UnreadActivity for that message.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.FileUtils;
import model.ChatMessage;

import android.content.DialogInterface;
import android.content.Intent;

public class ChatMessageMenuClickListener implements DialogInterface.OnClickListener{

    final private ChatMessageActionListener actionListener;
    final private String[] items;
    final private ChatMessage message;

    public ChatMessageMenuClickListener(ChatMessageActionListener actionListener, final String[] items, ChatMessage message){
        this.actionListener = actionListener;
        this.items = items;
        this.message = message;
    }

    // The 'which' argument contains the index position of the selected item
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Matching by label text instead of by index is needed because the menu leaves out delete
        // for messages that cannot be deleted. Index 0 is always read status, and index 1 exists
        // only for deletable messages.
        if (items[which].equals(actionListener.chatActivity.getResources().getString(AppResourceIds.delete))){

            FileUtils.showConfirmDialogWithCancel(actionListener.chatActivity,
                    actionListener.chatActivity.getResources().getString(AppResourceIds.deleteMessagePrompt),
                    actionListener.chatActivity.getResources().getString(AppResourceIds.confirm),
                    new ConfirmUpdateListener(ChatMessageMenuClickListener.this)
            );
        }

        if (items[which].equals(actionListener.chatActivity.getResources().getString(AppResourceIds.readStatus))){

            // The view-time request goes to ChatClient for the whole chat and is issued before
            // UnreadActivity starts.
            ChatClient.instance.requestViewTime(actionListener.chatActivity.chatId);

            Intent intent = new Intent();
            intent.setClass(actionListener.chatActivity, UnreadActivity.class);
            intent.putExtra("cid", actionListener.chatActivity.chatId);
            intent.putExtra("timestamp", message.messageTimestamp);
            // senderId is always 0 on this path; the message's own senderId is used only by the
            // delete request.
            intent.putExtra("senderId", 0);
            intent.putExtra("mid", message.mid);

            actionListener.chatActivity.startActivity(intent);
        }
    }

/**
 * Second-stage handler that runs only when the user confirms the delete prompt. It reads the chat
 * id from the activity, and the mid and senderId from the outer listener's message.
 */
public static class ConfirmUpdateListener implements DialogInterface.OnClickListener {
    public final ChatMessageMenuClickListener listener;

    public ConfirmUpdateListener (ChatMessageMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ChatClient.instance.deleteImportantChannelMessage(this.listener.actionListener.chatActivity.chatId, this.listener.message.mid, this.listener.message.senderId);
    }
}
}
