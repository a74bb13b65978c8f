package tw.com.solroro.groupnet;

import app.core.ChatClient;

import android.content.DialogInterface;

/**
 * Confirm handler that removes a message from the chat's important messages. The message is
 * identified by chat id, message id and sender id, read through the parent listener.
 */
public class ChatActivity$ChatMessageMenuClickListener$ConfirmUpdateListener implements DialogInterface.OnClickListener {
    public final ChatActivity$ChatMessageMenuClickListener listener;

    public ChatActivity$ChatMessageMenuClickListener$ConfirmUpdateListener (ChatActivity$ChatMessageMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ChatClient.instance.deleteImportantChannelMessage(this.listener.parent.chatActivity.chatId, this.listener.message.id, this.listener.message.senderId);
    }
}
