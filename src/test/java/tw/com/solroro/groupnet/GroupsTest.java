/*
 * Drives the create-group flow from a signed-in main screen through to the new group's edit
 * screen, checking both the app's screens and the server's record of the channel. openCreateGroup
 * is shared by both tests, so each starts from a fresh login as alice and a CreateGroupActivity
 * built from the very intent the main screen fired. The accepting test follows the create screen's
 * result into EditGroupActivity. The refusing test checks the dialog titles for a 31-character
 * name and an empty name, then that no edit screen started and no group of that name exists on the
 * server.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import app.core.AppResourceIds;
import app.core.ViewIds;

import core.StringIds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Creating a group from the main screen's add menu. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GroupsTest {

    /**
     * Logs in as alice, opens the add menu and picks the entry whose label equals the create_group
     * string. It then builds a live activity from the intent the main screen started, so callers
     * get the screen just as the menu opened it.
     */
    static CreateGroupActivity openCreateGroup() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        shadowOf(main).clickMenuItem(ViewIds.menu_action_addmenu);
        GroupScreens.choose(main.getString(StringIds.create_group));
        return Robolectric.buildActivity(CreateGroupActivity.class, AppDriver.started(main, CreateGroupActivity.class)).setup().get();
    }

    @Test
    public void aNamedGroupIsCreatedAndOpensForEditing() throws Exception {
        CreateGroupActivity create = openCreateGroup();
        // thirty characters, the longest name allowed
        String name = ("Crew " + System.nanoTime() + "------------------------------").substring(0, 30);
        ((EditText) create.findViewById(ViewIds.groupName2Edit)).setText(name);
        // Clicking this menu item submits the name. Success is observed only indirectly, through
        // the create screen finishing and handing over to the edit screen.
        shadowOf(create).clickMenuItem(ViewIds.createGroupItem);

        assertTrue(AppDriver.waitFor(() -> create.isFinishing()));
        Intent edit = AppDriver.started(create, EditGroupActivity.class);
        assertEquals(name, edit.getStringExtra("name"));
        // The cid extra, defaulting to 0 when absent, selects the server's record of the channel
        // as alice sees it. The creator's role in that record must be 100.
        JSONObject group = AppDriver.server().channel("alice", edit.getIntExtra("cid", 0));
        assertEquals(name, group.getString("groupname"));
        assertEquals(100, group.getJSONObject("roles").getInt("alice"));

        EditGroupActivity screen = Robolectric.buildActivity(EditGroupActivity.class, edit).setup().get();
        // A brand-new group has only its creator as a member, so exactly one row is awaited. The
        // list fills asynchronously, hence the wait rather than a direct count.
        assertTrue(AppDriver.waitFor(() -> GroupScreens.rows(screen.findViewById(ViewIds.editgroup_memberlistview)) == 1));
        assertEquals(name, ((TextView) screen.findViewById(ViewIds.editgroup_titleView)).getText().toString());
    }

    @Test
    public void aNameOfNoneOrMoreThanThirtyCharactersIsRefused() throws Exception {
        CreateGroupActivity create = openCreateGroup();
        EditText nameEdit = create.findViewById(ViewIds.groupName2Edit);
        // The dashes guarantee the string is long enough to cut, since "Long " plus the digits
        // plus 30 dashes always exceeds 31 characters. The cut gives one character past the limit,
        // and the nanoTime digits keep the name unique for the later server lookup.
        String tooLong = ("Long " + System.nanoTime() + "------------------------------").substring(0, 31);
        nameEdit.setText(tooLong);
        shadowOf(create).clickMenuItem(ViewIds.createGroupItem);
        // The refusal is checked only through the dialog's title.
        assertEquals(create.getString(AppResourceIds.groupNameTooLong), GroupScreens.title());
        GroupScreens.answer(null);

        nameEdit.setText("");
        shadowOf(create).clickMenuItem(ViewIds.createGroupItem);
        assertEquals(create.getString(AppResourceIds.groupNameEmpty), GroupScreens.title());

        // Settling gives any asynchronous create a chance to surface. Without it, the absence
        // checks below could pass simply because nothing had run yet.
        AppDriver.settle(500);
        assertNull(AppDriver.started(create, EditGroupActivity.class));
        assertTrue(AppDriver.server().groupsNamed(tooLong).isEmpty());
    }
}
