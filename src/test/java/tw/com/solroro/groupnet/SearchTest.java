/*
 * Tests employee search and group search on Robolectric. SearchEmployeeActivity is reached from
 * the main menu in add-friend mode, where a found row can be befriended and then chatted with, and
 * from a group's edit screen, where toggled rows are submitted as new members. SearchGroupActivity
 * lists every group with expandable member rows and a text filter, refuses non-super users with an
 * error dialog, and reports an unreachable server. Results come from the server asynchronously, so
 * each check waits on rows or toasts through AppDriver.waitFor.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.solroro.groupnet.GroupScreens.row;
import static tw.com.solroro.groupnet.GroupScreens.rows;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.ViewIds;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Searching employees (to befriend or chat, or to add to a group) and searching every group of the company. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchTest {

    static SearchEmployeeActivity open(Intent intent) {
        // setup runs the activity through create, start and resume so its views and menu exist
        // before the test uses them.
        return Robolectric.buildActivity(SearchEmployeeActivity.class, intent).setup().get();
    }

    @Test
    public void anEmployeeFoundByTypingIsBefriendedAndChattedWith() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        shadowOf(main).clickMenuItem(ViewIds.menu_action_create);
        Intent intent = AppDriver.started(main, SearchEmployeeActivity.class);
        // The main menu's create action opens the search in add-friend mode, where the state
        // button befriends instead of selecting.
        assertTrue(intent.getBooleanExtra("isAddFriendMode", false));
        SearchEmployeeActivity search = open(intent);
        RecyclerView list = search.findViewById(ViewIds.resultList);

        ((EditText) search.findViewById(ViewIds.searchInput)).setText("dave");
        // Search runs as the text changes; the query must narrow the list to exactly one row
        // before it is used.
        assertTrue(AppDriver.waitFor(() -> rows(list) == 1 && row(list, "Dave Wu") != null));
        // In add-friend mode the state button sends the friend request, confirmed by a toast of
        // the person's name followed by the friend-added text.
        row(list, "Dave Wu").findViewById(ViewIds.member_state).performClick();
        assertTrue(AppDriver.waitFor(() -> ("Dave Wu " + search.getString(AppResourceIds.friendAdded)).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(AppDriver.server().friends("alice").contains("dave"));

        // Once befriended the row shows its check button, which opens a chat with that person.
        assertEquals(View.VISIBLE, row(list, "Dave Wu").findViewById(ViewIds.member_check).getVisibility());
        row(list, "Dave Wu").findViewById(ViewIds.member_check).performClick();
        assertTrue(AppDriver.waitFor(() -> AppDriver.started(main, ChatActivity.class) != null));
    }

    @Test
    public void peopleToggledInTheSearchAreAddedToTheGroup() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        // The nanoTime suffix keeps the group name unique across runs against the same server.
        int cid = GroupScreens.newGroup("Adds " + System.nanoTime() % 1000000, "bob");
        EditGroupActivity edit = GroupScreens.openEditGroup(main, cid);
        shadowOf(edit).clickMenuItem(ViewIds.action_searchemployee);
        Intent intent = AppDriver.started(edit, SearchEmployeeActivity.class);
        // The search must receive the group's cid so submit knows which group to add to.
        assertEquals(cid, intent.getIntExtra("cid", 0));
        SearchEmployeeActivity search = open(intent);
        RecyclerView list = search.findViewById(ViewIds.resultList);

        EditText input = search.findViewById(ViewIds.searchInput);
        // Changing the search text reloads the results, so each row is looked up only after the
        // new query's results arrive.
        input.setText("Carol");
        AppDriver.waitFor(() -> row(list, "Carol Chen") != null);
        row(list, "Carol Chen").findViewById(ViewIds.member_state).performClick();
        input.setText("Dave");
        AppDriver.waitFor(() -> row(list, "Dave Wu") != null);
        row(list, "Dave Wu").findViewById(ViewIds.member_state).performClick();
        // Three taps toggle on, off and on, leaving this person selected.
        row(list, "Dave Wu").findViewById(ViewIds.member_state).performClick();
        row(list, "Dave Wu").findViewById(ViewIds.member_state).performClick();
        // The submit title counts selected people in brackets. It reads 1, so only this person is
        // counted, and the earlier pick under a different search text is not.
        assertEquals(search.getString(AppResourceIds.submitMenu) + " (1)", search.optionsMenu.findItem(ViewIds.submitAction).getTitle().toString());

        shadowOf(search).clickMenuItem(ViewIds.submitAction);
        assertTrue(search.isFinishing());
        // Submit adds through the server; the edit screen then lists three members: the creator,
        // the one given at creation and the one just added.
        assertTrue(AppDriver.waitFor(() -> GroupScreens.roles(cid).has("dave") && rows(edit.findViewById(ViewIds.editgroup_memberlistview)) == 3));
        assertFalse(GroupScreens.roles(cid).has("carol"));
    }

    @Test
    public void everyGroupIsListedWithItsMembersFilteredAndExpandedOrCollapsed() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        shadowOf(main).clickMenuItem(ViewIds.menu_action_addgroup);
        SearchGroupActivity search = Robolectric.buildActivity(SearchGroupActivity.class, AppDriver.started(main, SearchGroupActivity.class)).setup().get();
        RecyclerView list = search.findViewById(ViewIds.groupRecycler);
        assertTrue(AppDriver.waitFor(() -> search.groupAdapter != null));
        int groups = search.groupHeaders.size();
        // Collapsed, the list shows one header row per group.
        assertEquals(groups, rows(list));
        // Headers show the group name with its member count in brackets; the count follows the
        // filter, as "(1)" after filtering shows.
        assertTrue(row(list, "Sales team (3)") != null);

        TextView toggle = search.findViewById(ViewIds.toggleExpandItem);
        toggle.performClick();
        assertEquals(search.getString(AppResourceIds.collapseAllLabel), toggle.getText().toString());
        // Expanding adds member rows, each shown as name followed by account in brackets, so there
        // are more rows than headers.
        assertTrue(rows(list) > groups);
        assertTrue(row(list, "Alice Lin (alice)") != null && row(list, "Carol Chen (carol)") != null);

        ((EditText) search.findViewById(ViewIds.searchEdit)).setText("Carol");
        // The filter matches members, hiding non-matching members and recounting each header.
        assertNull(row(list, "Alice Lin (alice)"));
        assertTrue(row(list, "Sales team (1)") != null && row(list, "Carol Chen (carol)") != null);
        ((EditText) search.findViewById(ViewIds.searchEdit)).setText("");
        assertTrue(row(list, "Alice Lin (alice)") != null);

        toggle.performClick();
        assertEquals(search.getString(AppResourceIds.expandAllLabel), toggle.getText().toString());
        assertEquals(groups, rows(list));

        // only a super user may list them
        MainActivity bob = AppDriver.login("bob", "bob123");
        shadowOf(bob).clickMenuItem(ViewIds.menu_action_addgroup);
        SearchGroupActivity denied = Robolectric.buildActivity(SearchGroupActivity.class, AppDriver.started(bob, SearchGroupActivity.class)).setup().get();
        // A non-super user gets an error dialog with the error title instead of the list.
        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && denied.getString(AppResourceIds.errorDialogTitle)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));

        // a server that cannot be reached stops the loading bar and says so
        String serverUrl = ChatClient.currentServerUrl;
        // Binding port 0 and closing at once yields a local port with nothing listening, so
        // connections to it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        try {
            // currentServerUrl is static and shared by later tests, so the finally block puts the
            // real URL back even if an assert fails.
            ChatClient.currentServerUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
            SearchGroupActivity offline = Robolectric.buildActivity(SearchGroupActivity.class).setup().get();
            assertTrue(AppDriver.waitFor(() -> offline.getString(AppResourceIds.errorConnecting).equals(ShadowToast.getTextOfLatestToast())));
            // A failed load hides the loading bar as well as toasting the connection error.
            assertEquals(View.GONE, offline.findViewById(ViewIds.loadingBar).getVisibility());
        } finally {
            ChatClient.currentServerUrl = serverUrl;
        }
    }
}
