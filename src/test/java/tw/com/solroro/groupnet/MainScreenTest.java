/*
 * Drives MainActivity after a real login through its contacts tab, channels tab, toolbar, session
 * expiry and member report. Server-side changes are made through other accounts' socket sessions
 * (sendAs, groupWithMe) and checked against AppDriver.server's channel records, while the app side
 * is read from the ChatClient singleton's lists and from the RecyclerViews. row lays a list out on
 * a tall canvas so every item is bound before its tag is read, and the other static helpers are
 * shared lookups. Group names carry System.nanoTime() so that each run works on a group of its
 * own.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ChatClient;
import app.core.ViewIds;
import core.StringIds;

import io.socket.client.Socket;


import model.ChannelInfo;
import model.ContactInfo;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;

import tw.com.solroro.groupnet.AgentWeb.BaseWebActivity;

/** The main screen's contacts and channels tabs, its toolbar, and what the server tells it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainScreenTest {

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Lays the list out tall enough for every row and returns the last row whose tag has this name (on the contacts tab: the friend's). */
    static View row(RecyclerView list, String name) {
        // Each call measures and lays out again, so the result also reflects adapter changes made
        // since the previous call. That is why tests call row again after every action instead of
        // keeping a view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        View found = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            // found keeps being overwritten, so when a name appears twice, as a favourites copy
            // near the top and its normal row, the lower copy is returned. firstRow returns the
            // upper one.
            found = tag instanceof ChannelInfo && name.equals(((ChannelInfo) tag).name) ? list.getChildAt(i) : found;
        }
        return found;
    }

    /**
     * Returns the first channel of that name, or null when none is cached. Tests use the null case
     * to see that a channel has gone.
     */
    static ChannelInfo channel(String name) {
        for (ChannelInfo ch : ChatClient.instance.channelList) {
            if (ch.name.equals(name)) {
                return ch;
            }
        }
        return null;
    }

    /**
     * Returns the first friend of that name, or null once the friend is no longer in the list.
     */
    static ContactInfo friend(String name) {
        for (ContactInfo f : ChatClient.instance.friendList) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    /** Another account, logged in elsewhere, writes into a channel. */
    static void sendAs(String account, String password, int cid, String message) throws Exception {
        // The one-element array is passed along, but its contents are not read here.
        Socket socket = AppDriver.otherSession(account, password, new JSONObject[1]);
        socket.emit("command", new JSONObject().put("command", "sendMessage").put("cid", cid).put("type", 1)
                .put("message", message).put("uuid", "u" + System.nanoTime()));
        // emit does not wait for a reply, so the pause gives the server time to take the command
        // before the socket closes.
        Thread.sleep(300);
        socket.close();
    }

    @Test
    public void theContactsTabListsSearchesAndOpensAChat() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        // Tab 0 holds the contacts list, and settling lets the pager bind it before rows are read.
        main.viewPager.setCurrentItem(0);
        AppDriver.settle(100);
        RecyclerView list = MainActivity.groupRecyclerView;
        assertNotNull(row(list, "Bob Wang"));
        assertNotNull(row(list, "Sales team"));

        // The filter ignores case, so "CAR" keeps Carol Chen and hides both Bob Wang and Sales
        // team.
        MainActivity.groupSearchInput.setText("CAR");
        assertNull(row(list, "Bob Wang"));
        assertNull(row(list, "Sales team"));
        row(list, "Carol Chen").performClick();
        Intent chat = AppDriver.started(main, ChatActivity.class);
        // The chat opens on Carol's friend channel, identified by the cid extra.
        assertEquals(friend("Carol Chen").cid, chat.getIntExtra("cid", 0));
        main.findViewById(ViewIds.task_search_clear).performClick();
        assertNotNull(row(list, "Bob Wang"));
    }

    /** Bob makes a new group of this name and adds the signed-in user to it; returns its cid once the user's list shows it. */
    static int groupWithMe(String name) throws Exception {
        // createGroup must come before addGroupMembers, which adds the signed-in user by
        // ChatClient.myAid. The emit returns no cid, so the new group is found on the server by
        // name, and get(0) takes the first group of that name, which is why names must be unique.
        Socket bob = AppDriver.otherSession("bob", "bob123", new JSONObject[1]);
        bob.emit("command", new JSONObject().put("command", "createGroup").put("groupname", name));
        assertTrue(AppDriver.waitFor(() -> !AppDriver.server.groupsNamed(name).isEmpty()));
        int cid = AppDriver.server.groupsNamed(name).get(0);
        bob.emit("command", new JSONObject().put("command", "addGroupMembers").put("cid", cid)
                .put("groupMembers", new org.json.JSONArray().put(ChatClient.myAid)));
        // Waiting until the user's own channel list shows the group confirms the membership
        // reached the client before bob disconnects.
        assertTrue(AppDriver.waitFor(() -> channel(name) != null));
        bob.close();
        return cid;
    }

    @Test
    public void theGroupMenuStartsAChatInvitesWritesNotesEditsReportsAndLeaves() throws Exception {
        MainActivity main = AppDriver.login("dave", "dave123");
        String name = "Group " + System.nanoTime();
        int cid = groupWithMe(name);
        main.viewPager.setCurrentItem(0);
        RecyclerView list = MainActivity.groupRecyclerView;
        assertTrue(AppDriver.waitFor(() -> row(list, name) != null));
        // screens and labels are parallel arrays: entry i of the row menu must start screens[i]
        // carrying the group's cid.
        Class<?>[] screens = {ChatActivity.class, SendNotes.class, EditGroupActivity.class, SearchSpeechesActivity.class};
        int[] labels = {StringIds.start_chat, StringIds.send_group_note, StringIds.edit_group, StringIds.member_report};
        for (int i = 0; i < screens.length; i++) {
            row(list, name).findViewById(ViewIds.contactAction).performClick();
            AppDriver.choose(text(labels[i]));
            assertEquals(cid, AppDriver.started(main, screens[i]).getIntExtra("cid", 0));
        }
        // without the feature flag the report is not offered
        main.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("enableSpeechesStatisticFeatureFlag", false).commit();
        row(list, name).findViewById(ViewIds.contactAction).performClick();
        // With the flag off the group menu lists 5 entries, without the member report.
        assertEquals(5, ((androidx.appcompat.app.AlertDialog) AppDriver.dialog()).getListView().getAdapter().getCount());
        AppDriver.choose(text(StringIds.invite));
        // Inviting marks the channel as a favourite in dave's server record.
        assertTrue(AppDriver.waitFor(() -> AppDriver.server.channel("dave", cid).optBoolean("isFavorite")));
        // the invited group also heads the list, where its menu cancels the invitation
        assertTrue(AppDriver.waitFor(() -> firstRow(list, name) != row(list, name)));
        firstRow(list, name).findViewById(ViewIds.contactAction).performClick();
        AppDriver.choose(text(StringIds.invite_cancel));
        assertTrue(AppDriver.waitFor(() -> !AppDriver.server.channel("dave", cid).optBoolean("isFavorite")));

        row(list, name).findViewById(ViewIds.contactAction).performClick();
        AppDriver.choose(text(StringIds.leave_group));
        // Leaving needs confirmation. Afterwards the group's roles, read from bob's side, no
        // longer include dave.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitFor(() -> row(list, name) == null));
        assertFalse(AppDriver.server.channel("bob", cid).getJSONObject("roles").has("dave"));
    }

    /**
     * Calls row only for its layout side effect, then returns the first matching child counting
     * from the top. With a single copy it returns the same view as row.
     */
    static View firstRow(RecyclerView list, String name) {
        row(list, name);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof ChannelInfo && name.equals(((ChannelInfo) tag).name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void theFriendMenuCallsInvitesWritesNotesRenamesStartsAChatAndDeletes() throws Exception {
        MainActivity main = AppDriver.login("bob", "bob123");
        main.viewPager.setCurrentItem(0);
        AppDriver.settle(100);
        RecyclerView list = MainActivity.groupRecyclerView;
        // CALL_PHONE is granted beforehand because the call entry is expected to start ACTION_CALL
        // directly.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The call label "20-201" starts with the key awaited here, so the menu is opened only
        // after extensionNumberMap holds it.
        assertTrue(AppDriver.waitFor(() -> ChatClient.instance.extensionNumberMap.containsKey("20")));

        row(list, "Carol Chen").findViewById(ViewIds.contactAction).performClick();
        AppDriver.choose(text(StringIds.call_phone) + " 20-201");
        Intent call = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0200000200,201", call.getDataString());

        row(list, "Carol Chen").findViewById(ViewIds.contactAction).performClick();
        AppDriver.choose(text(StringIds.send_note));
        Intent note = AppDriver.started(main, SendNotes.class);
        assertEquals("carol", note.getStringExtra("account"));

        row(list, "Carol Chen").findViewById(ViewIds.contactAction).performClick();
        AppDriver.choose(text(StringIds.invite));
        // Carol's aid and chat cid are saved first, since the lambdas below need plain locals.
        int carol = friend("Carol Chen").aid, carolChat = friend("Carol Chen").cid;
        // one favourites row, Carol's own: its menu takes her out of the favourites on the server
        assertTrue(AppDriver.waitFor(() -> ChatClient.instance.favoriteList.size() == 1
                && ChatClient.instance.favoriteList.get(0).aid == carol));
        // The favourites copy sits above her normal row, so firstRow reaches its menu.
        firstRow(list, "Carol Chen").findViewById(ViewIds.contactAction).performClick();
        AppDriver.choose(text(StringIds.invite_cancel));
        assertTrue(AppDriver.waitFor(() -> !AppDriver.server.channel("bob", carolChat).optBoolean("isFavorite")));

        row(list, "Carol Chen").findViewById(ViewIds.contactAction).performClick();
        AppDriver.choose(text(StringIds.set_nickname));
        // The 31-character nickname is one over the limit, so the title of the following dialog
        // must be the too-long message.
        findEdit(AppDriver.dialog().getWindow().getDecorView()).setText("0123456789012345678901234567890");
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(text(StringIds.nickname_too_long), AppDriver.title(AppDriver.dialog()));
        AppDriver.dialog().dismiss();

        row(list, "Carol Chen").findViewById(ViewIds.contactAction).performClick();
        AppDriver.choose(text(StringIds.start_chat));
        assertTrue(AppDriver.waitFor(() -> AppDriver.started(main, ChatActivity.class) != null));

        row(list, "Carol Chen").findViewById(ViewIds.contactAction).performClick();
        AppDriver.choose(text(StringIds.delete_friend));
        // Deleting needs confirmation, after which Carol leaves the friend list.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitFor(() -> friend("Carol Chen") == null));
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if there is none.
     * It reaches the nickname dialog's input without knowing its id.
     */
    static EditText findEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    @Test
    public void theChannelsTabShowsUnreadCountsLoadsMoreAndItsMenuPinsMarksReadReportsRenamesHidesAndLeaves() throws Exception {
        MainActivity main = AppDriver.login("carol", "carol123");
        // a launcher that shows badges
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher.app";
        launcher.activityInfo.name = "launcher.app.BadgeReceiver";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        RecyclerView list = MainActivity.channelRecyclerView;
        int group = channel("Sales team").cid;
        // as if the first answer had not been the whole list: a drag near its end asks for the rest
        ChatClient.fullInitialDataLoaded = false;
        MainActivity.setLoadingMore(false);
        // Laying the list out first gives it children and a size, so the touch events below land
        // on it.
        row(list, "Sales team");
        long t = android.os.SystemClock.uptimeMillis();
        // Down at y 900, a move to y 300 after 50 ms and up after 100 ms make a 600-pixel upward
        // drag, which scrolls toward the end of the list.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 500, 900, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 500, 300, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 500, 300, 0));
        assertTrue(AppDriver.waitFor(() -> ChatClient.fullInitialDataLoaded));

        sendAs("bob", "bob123", group, "for carol");
        // The channel's unread count and the second tab's badge must both update.
        assertTrue(AppDriver.waitFor(() -> channel("Sales team").unread > 0 && main.secondTabBadge.getVisibility() == View.VISIBLE));
        int unread = channel("Sales team").unread;
        assertEquals(String.valueOf(unread), main.secondTabBadge.getText().toString());
        assertEquals(View.VISIBLE, row(list, "Sales team").findViewById(ViewIds.unreadCount).getVisibility());
        Intent badge = null;
        // Keeps the last badge broadcast sent, whose badge_count must equal the channel's unread
        // count.
        for (Intent b : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            badge = "android.intent.action.BADGE_COUNT_UPDATE".equals(b.getAction()) ? b : badge;
        }
        assertEquals(unread, badge.getIntExtra("badge_count", -1));

        // Channel rows open their menu through itemAction, whereas contact rows use contactAction.
        row(list, "Sales team").findViewById(ViewIds.itemAction).performClick();
        AppDriver.choose(text(StringIds.mark_as_read));
        assertTrue(AppDriver.waitFor(() -> channel("Sales team").unread == 0 && main.secondTabBadge.getVisibility() != View.VISIBLE));

        row(list, "Bob Wang").findViewById(ViewIds.itemAction).performClick();
        AppDriver.choose(text(StringIds.pin));
        assertTrue(AppDriver.waitFor(() -> channel("Bob Wang").isOnTop));
        assertEquals(View.VISIBLE, row(list, "Bob Wang").findViewById(ViewIds.itemPin).getVisibility());
        // A pinned chat moves to the first child of the list.
        assertEquals("Bob Wang", ((ChannelInfo) list.getChildAt(0).getTag()).name);
        row(list, "Bob Wang").findViewById(ViewIds.itemAction).performClick();
        AppDriver.choose(text(StringIds.unpin));
        assertTrue(AppDriver.waitFor(() -> !channel("Bob Wang").isOnTop));

        row(list, "Sales team").findViewById(ViewIds.itemAction).performClick();
        AppDriver.choose(text(StringIds.member_report));
        Intent report = AppDriver.started(main, SearchSpeechesActivity.class);
        assertEquals(group, report.getIntExtra("cid", 0));

        // a personal chat takes a nickname of at most 30 characters; an empty one gives the name back
        String[] names = {"0123456789012345678901234567890", "012345678901234567890123456789", ""};
        String[] shown = {"Bob Wang", names[1], "Bob Wang"};
        for (int i = 0; i < names.length; i++) {
            // After the second step the row is labelled with the nickname, so the third step must
            // find it under names[1].
            row(list, i == 2 ? names[1] : "Bob Wang").findViewById(ViewIds.itemAction).performClick();
            AppDriver.choose(text(StringIds.set_nickname));
            findEdit(AppDriver.dialog().getWindow().getDecorView()).setText(names[i]);
            AppDriver.press(DialogInterface.BUTTON_POSITIVE);
            // Only the 31-character attempt raises an error dialog that needs dismissing.
            if (i == 0) {
                assertEquals(text(StringIds.nickname_too_long), AppDriver.title(AppDriver.dialog()));
                AppDriver.dialog().dismiss();
            }
            // Copied out because the lambda cannot capture the changing loop index.
            String name = shown[i];
            assertTrue(AppDriver.waitFor(() -> row(list, name) != null));
        }

        // a new group: edit opens its screen; hidden, it leaves the list until a message brings it back; then left
        String name = "Channel " + System.nanoTime();
        int cid = groupWithMe(name);
        assertTrue(AppDriver.waitFor(() -> row(list, name) != null));
        row(list, name).findViewById(ViewIds.itemAction).performClick();
        AppDriver.choose(text(StringIds.edit_group));
        assertEquals(cid, AppDriver.started(main, EditGroupActivity.class).getIntExtra("cid", 0));
        row(list, name).findViewById(ViewIds.itemAction).performClick();
        // Hiding removes the row and sets isHide in carol's server record. A new message from bob
        // brings the row back.
        AppDriver.choose(text(StringIds.hide));
        assertTrue(AppDriver.waitFor(() -> row(list, name) == null));
        assertTrue(AppDriver.server.channel("carol", cid).getBoolean("isHide"));
        sendAs("bob", "bob123", cid, "back");
        assertTrue(AppDriver.waitFor(() -> row(list, name) != null));
        row(list, name).findViewById(ViewIds.itemAction).performClick();
        AppDriver.choose(text(StringIds.leave_channel));
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitFor(() -> row(list, name) == null));
        // After the confirmed leave, the group's roles seen from bob's side no longer include
        // carol.
        assertFalse(AppDriver.server.channel("bob", cid).getJSONObject("roles").has("carol"));

        // The lowercase query "sal" still matches "Sales team" and hides Bob Wang.
        MainActivity.channelSearchInput.setText("sal");
        assertNotNull(row(list, "Sales team"));
        assertNull(row(list, "Bob Wang"));
    }

    @Test
    public void theToolbarOpensEachScreenAndLogsOut() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        Shadows.shadowOf(main).clickMenuItem(ViewIds.menu_action_create);
        // The create item opens employee search in add-friend mode.
        assertTrue(AppDriver.started(main, SearchEmployeeActivity.class).getBooleanExtra("isAddFriendMode", false));
        Shadows.shadowOf(main).clickMenuItem(ViewIds.menu_action_addgroup);
        assertNotNull(AppDriver.started(main, SearchGroupActivity.class));
        // Parallel arrays again: each add-menu label must start the screen at the same index.
        Class<?>[] added = {CreateGroupActivity.class, NoteListActivity.class, GalleryListActivity.class};
        int[] labels = {StringIds.create_group, StringIds.notes, StringIds.gallery};
        for (int i = 0; i < added.length; i++) {
            Shadows.shadowOf(main).clickMenuItem(ViewIds.menu_action_addmenu);
            AppDriver.choose(text(labels[i]));
            assertNotNull(AppDriver.started(main, added[i]));
        }
        Shadows.shadowOf(main).clickMenuItem(ViewIds.action_scan);
        assertNotNull(AppDriver.started(main, QRCodeScanner.class));
        Shadows.shadowOf(main).clickMenuItem(ViewIds.action_add_channel);
        assertNotNull(AppDriver.started(main, ChannelEditingActivity.class));
        Shadows.shadowOf(main).clickMenuItem(ViewIds.action_calendar);
        Intent[] web = new Intent[1];
        // The web screen starts asynchronously, so the lambda stores the intent in an array slot,
        // since it cannot assign a local. The webToken extra must be 64 characters long.
        assertTrue(AppDriver.waitFor(() -> (web[0] = AppDriver.started(main, BaseWebActivity.class)) != null));
        assertEquals(64, web[0].getStringExtra("webToken").length());

        Shadows.shadowOf(main).clickMenuItem(ViewIds.action_logout);
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        // Logging out must clear the in-memory token and reach the login screen.
        assertTrue(AppDriver.waitFor(() -> ChatClient.accessToken.isEmpty() && AppDriver.started(main, LoginActivity.class) != null));
        // The "x" default makes a missing key fail here, so the token must be stored as an empty
        // string.
        assertEquals("", main.getSharedPreferences("DATA", Context.MODE_PRIVATE).getString("accessToken", "x"));
        assertTrue(ChatClient.instance.channelList.isEmpty());
    }

    @Test
    public void anExpiredSessionForcesTheUserToLogInAgain() throws Exception {
        MainActivity main = AppDriver.login("dave", "dave123");
        // the session ends elsewhere; the next thing the app asks is refused with 1001
        new OkHttpClient().newCall(new Request.Builder().url(AppDriver.server().url() + "chatapi/logout")
                .post(new FormBody.Builder().add("accessToken", ChatClient.accessToken).build()).build()).execute().close();
        // Switching tabs away and back makes the app ask the server again, now with the ended
        // token.
        main.viewPager.setCurrentItem(0);
        main.viewPager.setCurrentItem(1);
        String expired = text(StringIds.session_expired);
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialog() != null && expired.equals(AppDriver.title(AppDriver.dialog()))));
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(AppDriver.started(main, LoginActivity.class));
        assertEquals("", ChatClient.accessToken);
        // Once the expiry dialog is answered, the flag is back to false.
        assertFalse(main.sessionDialogShown);
    }

    @Test
    public void theMemberReportCountsEachMembersMessagesAndSendNotesOpensTheChatsNotes() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        int group = channel("Sales team").cid;
        sendAs("bob", "bob123", group, "counted");
        SearchSpeechesActivity report = org.robolectric.Robolectric.buildActivity(SearchSpeechesActivity.class,
                new Intent(main, SearchSpeechesActivity.class).putExtra("cid", group)).setup().get();
        // Counts load asynchronously, so the wait is for the report's adapter to hold at least one
        // item.
        assertTrue(AppDriver.waitFor(() -> report.adapter.getItemCount() > 0));
        boolean bobCounted = false;
        for (model.CountItem c : ChatClient.instance.speechList) {
            // |= keeps the result true once any item for Bob Wang shows a positive count.
            bobCounted |= c.name.equals("Bob Wang") && c.times > 0;
        }
        assertTrue(bobCounted);

        SendNotes notes = org.robolectric.Robolectric.buildActivity(SendNotes.class,
                new Intent(main, SendNotes.class).putExtra("account", "bob").putExtra("name", "Bob Wang")).setup().get();
        // SendNotes receives only an account and a name, yet must end up with Bob's chat cid in
        // its own intent.
        assertEquals(friend("Bob Wang").cid, notes.getIntent().getIntExtra("cid", 0));
        assertFalse(notes.isFinishing());
    }
}
