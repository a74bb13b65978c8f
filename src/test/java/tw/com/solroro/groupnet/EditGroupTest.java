/*
 * Drives the group edit screen end to end against the app's test server. Each test logs in,
 * creates a group with fresh members, opens its edit screen and acts through the GroupScreens
 * helpers: tap a member row, choose an entry of the list that opens, then answer the prompt that
 * follows. Results are checked both on the screen and on the server's record of the group, with
 * AppDriver.waitFor polling for changes that follow a server round trip. Later steps in a test
 * build on the roles that earlier steps left, so their order matters.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.solroro.groupnet.GroupScreens.answer;
import static tw.com.solroro.groupnet.GroupScreens.choose;
import static tw.com.solroro.groupnet.GroupScreens.items;
import static tw.com.solroro.groupnet.GroupScreens.roles;
import static tw.com.solroro.groupnet.GroupScreens.rows;
import static tw.com.solroro.groupnet.GroupScreens.tap;
import static tw.com.solroro.groupnet.GroupScreens.title;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.ViewIds;

import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/** The group's edit screen: its members and their options by role, the group menu, the avatar. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EditGroupTest {

    /**
     * Appends the last six decimal digits of System.nanoTime, so 123456789012 gives "Crew 789012",
     * and groups made by earlier runs don't share the name; the duplicate test counts groups by
     * name and relies on that.
     */
    static String unique(String prefix) {
        return prefix + " " + System.nanoTime() % 1000000;
    }

    @Test
    public void theOwnerSearchesMembersSetsAndUnsetsAManagerRemovesOneAndChats() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        int cid = GroupScreens.newGroup(unique("Crew"), "bob", "carol");
        EditGroupActivity edit = GroupScreens.openEditGroup(main, cid);
        RecyclerView list = edit.findViewById(ViewIds.editgroup_memberlistview);
        // Three rows: the logged-in creator and the two members added.
        assertTrue(AppDriver.waitFor(() -> rows(list) == 3));

        ((EditText) edit.findViewById(ViewIds.editgroup_searchEditText)).setText("carol");
        // Typing a name filters the list down to the one match; the clear button brings back all
        // three rows.
        assertEquals(1, rows(list));
        edit.findViewById(ViewIds.editgroup_clear_button).performClick();
        assertEquals(3, rows(list));

        tap(list, "Bob Wang");
        choose(edit.getString(AppResourceIds.member_option_set_sub_manager));
        // The choice is followed by a prompt that answer(null) settles; the test then expects
        // bob's role on the server to read 50 and his row to carry the manager role name in
        // parentheses.
        answer(null);
        assertTrue(AppDriver.waitFor(() -> roles(cid).optInt("bob") == 50));
        assertTrue(AppDriver.waitFor(() -> GroupScreens.row(list, "Bob Wang (" + edit.getString(AppResourceIds.roleManager)) != null));
        tap(list, "Bob Wang");
        // Unsetting takes bob back to role 0 on the server.
        choose(edit.getString(AppResourceIds.member_option_unset_manager));
        answer(null);
        assertTrue(AppDriver.waitFor(() -> roles(cid).optInt("bob") == 0));

        tap(list, "Carol Chen");
        choose(edit.getString(AppResourceIds.member_option_remove));
        answer(null);
        // Removal must show both on the server, where carol's key is gone, and in the list, which
        // now has two rows; the count view's text starts with the new number.
        assertTrue(AppDriver.waitFor(() -> !roles(cid).has("carol") && rows(list) == 2));
        assertTrue(((TextView) edit.findViewById(ViewIds.editgroup_CountView)).getText().toString().startsWith("2 "));

        tap(list, "Bob Wang");
        choose(edit.getString(AppResourceIds.member_option_chat));
        // The chat option is checked by waiting for a ChatActivity started from main.
        assertTrue(AppDriver.waitFor(() -> AppDriver.started(main, ChatActivity.class) != null));

        // the main manager's role moves to bob; alice stays on as a manager
        tap(list, "Bob Wang");
        choose(edit.getString(AppResourceIds.member_option_set_main_manager));
        answer(null);
        // Handing over the main role gives bob 100 and leaves alice at 50 on the server, and both
        // row labels follow.
        assertTrue(AppDriver.waitFor(() -> roles(cid).optInt("bob") == 100 && roles(cid).optInt("alice") == 50));
        assertTrue(AppDriver.waitFor(() -> GroupScreens.row(list, "Bob Wang (" + edit.getString(AppResourceIds.roleOwner)) != null
                && GroupScreens.row(list, "Alice Lin (" + edit.getString(AppResourceIds.roleManager)) != null));
    }

    /**
     * Checks which member options and group menu entries each role gets, then has the manager and
     * the plain member leave.
     */
    @Test
    public void memberOptionsAndTheGroupMenuFollowTheRoles() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        int cid = GroupScreens.newGroup(unique("Roles"), "bob", "carol");
        // Bob's aid is taken from whichever of the first two friends has the account bob.
        int bob = ChatClient.instance.friendList.get(0).account.equals("bob") ? ChatClient.instance.friendList.get(0).aid
                : ChatClient.instance.friendList.get(1).aid;
        // Bob is made a manager through the client directly, so the owner's screen opens with one
        // manager and one plain member.
        ChatClient.instance.assignGroupSubManager(cid, bob);
        AppDriver.waitFor(() -> roles(cid).optInt("bob") == 50);
        EditGroupActivity owner = GroupScreens.openEditGroup(main, cid);
        RecyclerView list = owner.findViewById(ViewIds.editgroup_memberlistview);
        String chat = owner.getString(AppResourceIds.member_option_chat), remove = owner.getString(AppResourceIds.member_option_remove);
        String unset = owner.getString(AppResourceIds.member_option_unset_manager);

        tap(list, "Carol Chen");
        // Expected entries are joined with | in menu order; for a plain member the owner gets
        // chat, remove and both ways to promote.
        assertEquals(chat + "|" + remove + "|" + owner.getString(AppResourceIds.member_option_set_sub_manager) + "|"
                + owner.getString(AppResourceIds.member_option_set_main_manager), items());
        tap(list, "Bob Wang");
        // For a manager the promote entries give way to unset.
        assertEquals(chat + "|" + remove + "|" + unset, items());
        shadowOf(owner).clickMenuItem(ViewIds.action_chnnelFuncation);
        assertEquals(owner.getString(AppResourceIds.group_option_rename) + "|" + owner.getString(AppResourceIds.group_option_duplicate)
                + "|" + owner.getString(AppResourceIds.group_option_export) + "|" + owner.getString(AppResourceIds.group_option_delete), items());

        // bob, a manager: may remove plain members only, may not rename; he leaves
        main = AppDriver.login("bob", "bob123");
        EditGroupActivity manager = GroupScreens.openEditGroup(main, cid);
        RecyclerView bobsList = manager.findViewById(ViewIds.editgroup_memberlistview);
        tap(bobsList, "Carol Chen");
        // As a manager, bob may remove carol but may only chat with the owner.
        assertEquals(chat + "|" + remove, items());
        tap(bobsList, "Alice Lin");
        assertEquals(chat, items());
        shadowOf(manager).clickMenuItem(ViewIds.action_chnnelFuncation);
        // Bob's group menu lacks rename, export and delete; choosing leave and confirming finishes
        // his screen at once, and the server then drops him.
        assertEquals(owner.getString(AppResourceIds.group_option_duplicate) + "|" + owner.getString(AppResourceIds.leave_group), items());
        choose(owner.getString(AppResourceIds.leave_group));
        answer(null);
        assertTrue(manager.isFinishing());
        assertTrue(AppDriver.waitFor(() -> !roles(cid).has("bob")));

        // carol, a plain member: the menu only asks to confirm her leaving
        EditGroupActivity member = GroupScreens.openEditGroup(AppDriver.login("carol", "carol123"), cid);
        shadowOf(member).clickMenuItem(ViewIds.action_chnnelFuncation);
        // Carol's menu tap skips the list and shows the leave confirmation directly.
        assertEquals(owner.getString(AppResourceIds.confirm_leave_group), title());
        answer(null);
        assertTrue(member.isFinishing());
        // Once both have left, alice still holds role 100.
        assertTrue(AppDriver.waitFor(() -> !roles(cid).has("carol") && roles(cid).optInt("alice") == 100));
    }

    /**
     * Renames, duplicates and deletes the group through the group menu, checking each step on the
     * server.
     */
    @Test
    public void theOwnerRenamesDuplicatesAndDeletesTheGroupWithTheTypedCode() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        int cid = GroupScreens.newGroup(unique("Old"), "bob");
        EditGroupActivity edit = GroupScreens.openEditGroup(main, cid);
        String renamed = unique("New");

        shadowOf(edit).clickMenuItem(ViewIds.action_chnnelFuncation);
        choose(edit.getString(AppResourceIds.group_option_rename));
        answer(renamed);
        // The new name is checked in the title view and in the server's groupname field.
        assertTrue(AppDriver.waitFor(() -> renamed.equals(((TextView) edit.findViewById(ViewIds.editgroup_titleView)).getText().toString())));
        assertEquals(renamed, GroupScreens.onServer(cid).optString("groupname"));

        shadowOf(edit).clickMenuItem(ViewIds.action_chnnelFuncation);
        choose(edit.getString(AppResourceIds.group_option_duplicate));
        answer(null);
        // Duplicating shows the no-error toast and leaves two groups under the renamed name, the
        // original and its copy.
        assertTrue(AppDriver.waitFor(() -> edit.getString(AppResourceIds.duplicate_group_no_error).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(2, AppDriver.server().groupsNamed(renamed).size());

        shadowOf(edit).clickMenuItem(ViewIds.action_chnnelFuncation);
        choose(edit.getString(AppResourceIds.group_option_delete));
        answer(null);
        // Delete asks twice: first a confirmation, then a prompt whose title begins with a
        // three-character code that must be typed back; the screen finishes before the server
        // marks the group deleted.
        answer(title().substring(0, 3));
        assertTrue(edit.isFinishing());
        assertTrue(AppDriver.waitFor(() -> GroupScreens.onServer(cid).optBoolean("deleted")));
    }

    /**
     * Export also ends by removing the group, but only after the exact code is typed back.
     */
    @Test
    public void exportTakesTheThreeDigitCodeTypedBackAndThenRemovesTheGroup() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        int cid = GroupScreens.newGroup(unique("Export"), "bob");
        EditGroupActivity edit = GroupScreens.openEditGroup(main, cid);
        shadowOf(edit).clickMenuItem(ViewIds.action_chnnelFuncation);
        choose(edit.getString(AppResourceIds.group_option_export));
        answer(null);
        String code = title().substring(0, 3);
        // The code is three digits with no leading zero, so it runs from 100 to 999.
        assertTrue(code.matches("[1-9][0-9][0-9]"));
        // Appending a digit, as 4560 for code 456, makes a mismatch: the title changes to the
        // mismatch text, and after 300 ms of settling the group is still not deleted.
        answer(code + "0");
        assertEquals(edit.getString(AppResourceIds.code_mismatch), title());
        AppDriver.settle(300);
        assertFalse(GroupScreens.onServer(cid).optBoolean("deleted"));

        // A second export with the right code deletes the group and then finishes the screen.
        shadowOf(edit).clickMenuItem(ViewIds.action_chnnelFuncation);
        choose(edit.getString(AppResourceIds.group_option_export));
        answer(null);
        answer(title().substring(0, 3));
        assertTrue(AppDriver.waitFor(() -> GroupScreens.onServer(cid).optBoolean("deleted")));
        assertTrue(AppDriver.waitFor(edit::isFinishing));
    }

    /** What the crop screen gives back for the picture the screen sent it to, handed back to the screen. */
    static void crop(EditGroupActivity edit) {
        // The crop screen is built from the intent the edit screen started for a result and is run
        // through setup; its result code and data are then delivered back to the edit screen with
        // that same intent.
        Intent cropping = shadowOf(edit).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        shadowOf(edit).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /**
     * Sets the avatar from the camera, then from the gallery, then removes it, checking the
     * server's avatar field after each step.
     */
    @Test
    public void theAvatarIsTakenOrPickedCroppedUploadedAndRemoved() throws Exception {
        AppDriver.host();
        // FileProvider is registered so the screen can hand the camera a content URI for its
        // output file.
        Robolectric.setupContentProvider(FileProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A ResolveInfo registered for ACTION_IMAGE_CAPTURE makes the package manager report an
        // app that answers the capture intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MainActivity main = AppDriver.login("alice", "alice123");
        int cid = GroupScreens.newGroup(unique("Faces"), "bob");
        EditGroupActivity edit = GroupScreens.openEditGroup(main, cid);
        ImageView avatar = edit.findViewById(ViewIds.editgroup_avatarimageView);

        avatar.performClick();
        choose(edit.getString(AppResourceIds.avatar_option_camera));
        Intent shot = shadowOf(edit).getNextStartedActivityForResult().intent;
        // the camera writes the picture where the screen's FileProvider uri points: under the app's files folder
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The URI path's leading /files/ is stripped and the rest is taken under getFilesDir, so
        // /files/images/a.jpg maps to images/a.jpg there; a real 80 by 60 JPEG is written so the
        // crop screen has an image to decode.
        try (OutputStream out = new FileOutputStream(new File(edit.getFilesDir(), output.getPath().replaceFirst("^/files/", "")))) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera's OK result carries no data intent, since the picture is already at
        // EXTRA_OUTPUT.
        shadowOf(edit).receiveResult(shot, Activity.RESULT_OK, null);
        crop(edit);
        assertTrue(AppDriver.waitFor(() -> !GroupScreens.onServer(cid).optString("avatar").isEmpty()));
        // The uploaded avatar is kept so the test can tell when the gallery upload replaces it.
        String taken = GroupScreens.onServer(cid).optString("avatar");

        // the gallery needs image read access only, not the camera
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        avatar.performClick();
        choose(edit.getString(AppResourceIds.avatar_option_gallery));
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked picture is a 50 by 50 JPEG in the cache folder, returned as a file URI in the
        // result's data.
        File picture = new File(edit.getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        crop(edit);
        assertTrue(AppDriver.waitFor(() -> !GroupScreens.onServer(cid).optString("avatar").equals(taken)));

        avatar.performClick();
        choose(edit.getString(AppResourceIds.avatar_option_remove));
        // Removal is confirmed; the server avatar must then be empty and the view must show the
        // ic_group_default drawable.
        answer(null);
        assertTrue(AppDriver.waitFor(() -> GroupScreens.onServer(cid).optString("avatar").isEmpty()
                && avatar.getDrawable() != null
                && shadowOf(avatar.getDrawable()).getCreatedFromResId() == DrawableIds.ic_group_default));
    }
}
