package tw.com.solroro.groupnet;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import app.core.ChatClient;
import app.core.FileUtils;
import app.core.ViewIds;

import model.ChatMessage2;

import org.robolectric.Robolectric;

/** Steps the notes, gallery, cloud-file and share tests share: a message said in a chat and picked from its menu, the next screen opened. */
final class NoteScreens {
    private NoteScreens() {
    }

    /** Types the text into the chat and sends it; returns the message once the server has given it an id. */
    static ChatMessage2 say(ChatActivity chat, String text) throws Exception {
        ((EditText) chat.findViewById(ViewIds.inputText)).setText(text);
        chat.findViewById(ViewIds.sendButton).performClick();
        AppDriver.waitFor(() -> position(chat, text) >= 0);
        return FileUtils.getMessage(chat.chatId, position(chat, text), false, false);
    }

    /** The list position of the chat's sent message of that text, -1 before the server answers. */
    static int position(ChatActivity chat, String text) {
        for (int i = 0; i < FileUtils.getMessageCount(chat.chatId, false, false); i++) {
            ChatMessage2 m = FileUtils.getMessage(chat.chatId, i, false, false);
            if (m != null && m.mid > 0 && text.equals(m.message)) {
                return i;
            }
        }
        return -1;
    }

    /** Long-presses the message in the chat and picks the action of that label from its menu. */
    static void pick(ChatActivity chat, String text, String action) {
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        chat.onItemLongClick(null, position(chat, text));
        if (before == org.robolectric.shadows.ShadowDialog.getLatestDialog()) {
            ChatMessage2 m = FileUtils.getMessage(chat.chatId, position(chat, text), false, false);
            throw new AssertionError("no menu at " + position(chat, text) + " finishing " + chat.isFinishing() + " destroyed " + chat.isDestroyed()
                    + " mid " + m.mid + " failed " + m.isSendFailed + " items " + chat.buildMenuItems(m.type, position(chat, text)).length
                    + " expand " + chat.expandMode + " enc " + chat.encrypted + " latest " + before);
        }
        GroupScreens.choose(action);
    }

    /** Presses the positive button of the dialog on top and lets its answer run (the dialog posts it). */
    static void answer(String text) throws Exception {
        GroupScreens.answer(text);
        AppDriver.settle(100);
    }

    /** Picks the item at that place in the list of the dialog on top. */
    static void chooseAt(int index) {
        ListView list = GroupScreens.dialog().getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
    }

    /** Waits for the screen the activity starts next and brings it up. */
    static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        Intent[] next = new Intent[1];
        AppDriver.waitFor(() -> (next[0] = AppDriver.started(from, screen)) != null);
        if (next[0] == null) {
            throw new AssertionError("no " + screen.getSimpleName() + " started");
        }
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    /** The intent of the screen the activity starts next, not brought up. */
    static Intent nextIntent(Activity from, Class<?> screen) throws Exception {
        Intent[] next = new Intent[1];
        AppDriver.waitFor(() -> (next[0] = AppDriver.started(from, screen)) != null);
        return next[0];
    }

    /** A unique word for names in the shared server. */
    static String tag() {
        return Long.toString(System.nanoTime(), 36);
    }

    /** The stand-in server, for lambdas that wait on its state. */
    static chatserver.StandInChatServer server() {
        try {
            return AppDriver.server();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static ChatClient client() {
        return ChatClient.instance;
    }
}
