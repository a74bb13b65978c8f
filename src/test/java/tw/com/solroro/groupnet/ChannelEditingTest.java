/*
 * Exercises the channel editing screen opened from the main screen's menu. mark filters the list
 * to one name, selects that row, checks its status icon and clears the filter. The test creates
 * two groups with unique names and has a peer post in one, so it holds one unread message on the
 * server. It then hides the first group and loads the latest messages of the second, each from a
 * freshly opened editing screen. It checks the server's channel records and the client's cached
 * messages.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.solroro.groupnet.GroupScreens.row;
import static tw.com.solroro.groupnet.GroupScreens.rows;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.ViewIds;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Editing the chat list from the main screen: filter, mark, hide the marked chats or load their latest messages. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChannelEditingTest {

    /**
     * The add-channel menu item is what starts the editing screen, and the screen is built from
     * the intent the main screen started.
     */
    static ChannelEditingActivity open(MainActivity main) {
        shadowOf(main).clickMenuItem(ViewIds.action_add_channel);
        return Robolectric.buildActivity(ChannelEditingActivity.class, AppDriver.started(main, ChannelEditingActivity.class)).setup().get();
    }

    /** Filters the list by the name, marks its one row and clears the filter. */
    static void mark(ChannelEditingActivity screen, String name) {
        RecyclerView list = screen.findViewById(ViewIds.channelRecyclerView);
        ((EditText) screen.findViewById(ViewIds.searchEditText)).setText(name);
        // The filter must narrow the list to exactly the marked chat, so a name matching several
        // chats fails here.
        assertEquals(1, rows(list));
        row(list, name).performClick();
        // The row's status icon must come from activeIcon once clicked, which is how the mark is
        // checked.
        assertEquals(DrawableIds.activeIcon, shadowOf(((ImageView) row(list, name).findViewById(ViewIds.itemStatus)).getDrawable()).getCreatedFromResId());
        screen.findViewById(ViewIds.clearButton).performClick();
        // Clearing the filter must bring back every channel the screen holds.
        assertEquals(screen.channels.size(), list.getAdapter().getItemCount());
    }

    @Test
    public void markedChatsAreHiddenAfterConfirmingAndOthersGetTheirLatestMessagesLoaded() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        // The name ends in nanoTime modulo 1000000, at most six digits: 123456789 gives "Hide
        // 456789". The unique name is what lets the filter find a single row.
        String hide = "Hide " + System.nanoTime() % 1000000, load = "Load " + System.nanoTime() % 1000000;
        // Only the second group includes bob, so only it can receive his message.
        int hidden = GroupScreens.newGroup(hide), loaded = GroupScreens.newGroup(load, "bob");
        io.socket.client.Socket bob = ChatDriver.peer("bob", "bob123");
        ChatDriver.say(bob, loaded, 1, "news for " + load);
        assertTrue(AppDriver.waitFor(() -> GroupScreens.onServer(loaded).optInt("unread") == 1));

        ChannelEditingActivity screen = open(main);
        mark(screen, hide);
        shadowOf(screen).clickMenuItem(ViewIds.actionHideChannels);
        // Confirms the hide dialog; after that the screen finishes and the server marks the group
        // hidden.
        GroupScreens.answer(null);
        assertTrue(screen.isFinishing());
        assertTrue(AppDriver.waitFor(() -> GroupScreens.onServer(hidden).optBoolean("isHide")));

        screen = open(main);
        mark(screen, load);
        shadowOf(screen).clickMenuItem(ViewIds.actionLoadLatest);
        assertTrue(screen.isFinishing());
        // the requests go out a quarter second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Loading must clear the server's unread count and fill the client cache for the chat. Its
        // first cached message must be the one bob sent.
        assertTrue(AppDriver.waitFor(() -> GroupScreens.onServer(loaded).optInt("unread") == 0 && ChatClient.instance.channelMessages.containsKey(loaded)
                && ChatClient.instance.channelMessages.get(loaded).get(0).message.equals("news for " + load)));
        bob.close();
        // Neither action may delete a group, and loading must not hide the other group.
        assertTrue(!GroupScreens.onServer(hidden).optBoolean("deleted") && !GroupScreens.onServer(loaded).optBoolean("isHide"));
    }
}
