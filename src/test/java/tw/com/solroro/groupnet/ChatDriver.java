package tw.com.solroro.groupnet;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.core.FileUtils;
import app.core.ViewIds;

import io.socket.client.Socket;

import java.util.function.Predicate;

import model.ChatMessage2;


import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** What the chat tests do on the chat screen as a user, and another account's app on its own socket. */
final class ChatDriver {
    private ChatDriver() {
    }

    /** Another account logged in elsewhere, on its own socket. */
    static Socket peer(String account, String password) throws Exception {
        return AppDriver.otherSession(account, password, new JSONObject[1]);
    }

    static void say(Socket peer, int cid, int type, String message) throws Exception {
        peer.emit("command", new JSONObject().put("command", "sendMessage").put("cid", cid).put("type", type)
                .put("message", message).put("uuid", "peer-" + System.nanoTime()));
    }

    static void say(Socket peer, int cid, int type, String message, String extra, String extra2) throws Exception {
        peer.emit("command", new JSONObject().put("command", "sendMessage").put("cid", cid).put("type", type)
                .put("message", message).put("extra", extra).put("extra2", extra2).put("uuid", "peer-" + System.nanoTime()));
    }

    /** Taps the chat of that name in the main screen's list; the chat screen's controller, to leave it later. */
    static org.robolectric.android.controller.ActivityController<ChatActivity> open(MainActivity main, String name) throws Exception {
        RecyclerView list = main.findViewById(ViewIds.channel_recycler_view);
        AppDriver.waitFor(() -> AppDriver.row(list, name) != null);
        AppDriver.row(list, name).performClick();
        return org.robolectric.Robolectric.buildActivity(ChatActivity.class, AppDriver.started(main, ChatActivity.class)).setup();
    }

    static int group(String name) throws Exception {
        return AppDriver.server().groupsNamed(name).get(0);
    }

    /** The list's position of the first message that matches, -1 when none. */
    static int position(ChatActivity chat, Predicate<ChatMessage2> which) {
        for (int i = 0; i < chat.messageAdapter.getItemCount(); i++) {
            ChatMessage2 m = FileUtils.getMessage(chat.chatId, i, chat.expandMode, chat.encrypted);
            if (m != null && which.test(m)) {
                return i;
            }
        }
        return -1;
    }

    /** The row of the message with that text, scrolled into view. */
    static View row(ChatActivity chat, String text) {
        RecyclerView list = chat.messageRecyclerView;
        int at = position(chat, m -> text.equals(m.message));
        if (at < 0) {
            return null;
        }
        list.scrollToPosition(at);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(at);
        return holder == null ? null : holder.itemView;
    }

    static void longPress(ChatActivity chat, String text) {
        row(chat, text).findViewById(ViewIds.messageBubble).performLongClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Picks the item of that label in the list dialog shown last. */
    static void choose(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Presses the dialog shown last's positive button. */
    static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(-1) : ((android.app.AlertDialog) d).getButton(-1)).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(ViewIds.inputText)).setText(text);
        chat.findViewById(ViewIds.sendButton).performClick();
    }
}
