/*
 * Reacts to taps on chat message rows. onItemAction builds a menu whose entries depend on the
 * message: a read-status entry always, and a delete entry only for deletable messages. It hands
 * the choice to ChatMessageMenuClickListener, which gets this object back so it can reach the
 * activity. onItemClick reads the message from the view's tag and opens CommonChatActivity in
 * search-message mode on that message.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import model.ChatMessage;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public class ChatMessageActionListener implements ChatMessageAdapter.OnMessageActionListener {

    /**
     * Package-visible so ChatMessageMenuClickListener can reach the activity's resources, chat id
     * and startActivity through it.
     */
    final ChatActivity chatActivity;

    public ChatMessageActionListener(ChatActivity chatActivity){
        this.chatActivity = chatActivity;
    }
    @Override
    public void onItemAction(View view, Object object) {

        ChatMessage chatMessage = (ChatMessage)object;

        // The menu is collected in a list because its length varies, then copied into the array.
        // Read status is always first, so a deletable message gives [read status, delete] and any
        // other message gives just [read status].
        String[] items = new String[0];
        ArrayList<String> menu = new ArrayList<String>();
        menu.add(chatActivity.getResources().getString(AppResourceIds.readStatus));

        if (chatMessage.isDeletable){
            menu.add(chatActivity.getResources().getString(AppResourceIds.delete));
        }

        items = menu.toArray(items);

        if (chatActivity == null || chatActivity.isFinishing() || chatActivity.isDestroyed()) {
            // Parent activity has been destroyed, don't create dialog
            return;
        }else{
            final AlertDialog.Builder builder = new AlertDialog.Builder(chatActivity);

            if (!chatActivity.isGroupChat) {
                builder.setTitle("");
            }
            // The labels array is passed along so the click handler can map the chosen index back
            // to a label.
            builder.setItems(items, new ChatMessageMenuClickListener(this, items, chatMessage));
            builder.show();
        }
    }

    @Override
    public void onItemClick(View view) {
        // The row view's tag must hold the ChatMessage; a tag of another type makes the cast fail.
        ChatMessage chatMessage = (ChatMessage)view.getTag();

        Intent intent = new Intent();
        intent.setClass(chatActivity, CommonChatActivity.class);
        intent.putExtra("cid", chatActivity.chatId);

        intent.putExtra("titleLabel", chatActivity.getResources().getString(AppResourceIds.searchMessageTitle));
        intent.putExtra("isGroup", chatActivity.isGroupChat);

        intent.putExtra("isSearchMessageMode", true);

        // The search filters are sent empty (no keyword, no dates, an empty type list), so the
        // message id is the only filter that carries a value.
        ArrayList<String> typeList = new ArrayList<String>();

        intent.putExtra("searchKeyword", "");
        intent.putExtra("date1", "");
        intent.putExtra("date2", "");
        intent.putExtra("types", typeList);
        intent.putExtra("mid", chatMessage.mid);

        chatActivity.startActivity(intent);
    }
}
