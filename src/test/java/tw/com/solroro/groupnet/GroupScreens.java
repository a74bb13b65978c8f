package tw.com.solroro.groupnet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.core.ChatClient;

import core.StringIds;

import java.util.ArrayList;

import listener.ChannelRenameListener;

import model.ChannelInfo;
import model.ContactInfo;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Steps the group screens' tests share: answering the screens' dialogs and finding a list's row by its text, as a user does. */
final class GroupScreens {
    private GroupScreens() {
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The title of the dialog on top. */
    static String title() {
        TextView title = dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }

    /** Picks the item of that text in the list of the dialog on top. */
    static void choose(String item) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + item + " in the dialog");
    }

    /** The items of the list of the dialog on top. */
    static String items() {
        ListView list = dialog().getListView();
        StringBuilder b = new StringBuilder();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            b.append(b.length() > 0 ? "|" : "").append(list.getAdapter().getItem(i));
        }
        return b.toString();
    }

    /** Types into the text field of the dialog on top, then presses its positive button. */
    static void answer(String text) {
        Dialog d = dialog();
        if (text != null) {
            ((EditText) find(d.getWindow().getDecorView(), EditText.class)).setText(text);
        }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the dialog hands the press to its listener through the main looper
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of the list that shows a text containing that one, laid out as on a phone; null when none. */
    static View row(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** How many rows the list shows once laid out. */
    static int rows(RecyclerView list) {
        row(list, "\u0000");
        return list.getChildCount();
    }

    /** A new group of the signed-in user with those friends as members, made through the app's client; its cid. */
    static int newGroup(String name, String... friends) throws Exception {
        int[] cid = {0};
        ChannelRenameListener before = ChatClient.channelRenameListener;
        ChatClient.channelRenameListener = (c, n) -> cid[0] = c;
        ChatClient.instance.createGroup(name);
        AppDriver.waitFor(() -> cid[0] > 0);
        ChatClient.channelRenameListener = before;
        ArrayList<Integer> aids = new ArrayList<>();
        for (String account : friends) {
            for (ContactInfo friend : ChatClient.instance.friendList) {
                if (friend.account.equals(account)) {
                    aids.add(friend.aid);
                }
            }
        }
        ChatClient.instance.addGroupMembers(cid[0], aids);
        AppDriver.waitFor(() -> channel(cid[0]) != null && channel(cid[0]).members == friends.length + 1);
        return cid[0];
    }

    /** The group as the app's channel list holds it, or null. */
    static ChannelInfo channel(int cid) {
        for (ChannelInfo ch : new ArrayList<>(ChatClient.instance.channelList)) {
            if (ch.cid == cid) {
                return ch;
            }
        }
        return null;
    }

    /** The roles of a group's members on the server: account -> 100 owner, 50 manager, 0 member. */
    static JSONObject roles(int cid) {
        return onServer(cid).optJSONObject("roles");
    }

    /** The channel as the server holds it (seen by alice): groupname, deleted, avatar, isHide, roles... */
    static JSONObject onServer(int cid) {
        return AppDriver.server.channel("alice", cid);
    }

    /** Opens a group's edit screen from the main screen's menu of that group, as its row in the contacts tab does. */
    static EditGroupActivity openEditGroup(MainActivity main, int cid) throws Exception {
        AppDriver.waitFor(() -> channel(cid) != null);
        main.onChannelSelected(channel(cid), false);
        choose(main.getString(StringIds.edit_group));
        EditGroupActivity edit = Robolectric.buildActivity(EditGroupActivity.class, AppDriver.started(main, EditGroupActivity.class)).setup().get();
        AppDriver.waitFor(() -> !ChatClient.instance.groupMemberList.isEmpty());
        return edit;
    }

    /** Taps the row of the list that shows that text. */
    static void tap(RecyclerView list, String text) throws Exception {
        AppDriver.waitFor(() -> row(list, text) != null);
        row(list, text).performClick();
    }
}
