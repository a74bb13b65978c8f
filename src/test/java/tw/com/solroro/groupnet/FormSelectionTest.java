/*
 * Walks the three selection screens a form cell can open: a single pick from a server list found
 * by keyword search, a pick among the cell's own options filtered as one types, and a multiple
 * pick reviewed on a check screen. Each picking screen is built from the intent the form started,
 * and once it has closed, the form's controller is paused and resumed before the form is read
 * again. The form is finally sent, and the chosen ids and names are checked in the server's
 * recorded submission.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.solroro.groupnet.FormsTest.find;
import static tw.com.solroro.groupnet.FormsTest.in;
import static tw.com.solroro.groupnet.FormsTest.menu;
import static tw.com.solroro.groupnet.FormsTest.openForm;
import static tw.com.solroro.groupnet.FormsTest.rowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chatserver.DynamicFormApi;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import tw.com.solroro.FPCDynamicForm.FPCDynamicCheckSelectionList;
import tw.com.solroro.FPCDynamicForm.FPCDynamicFormList;
import tw.com.solroro.FPCDynamicForm.FPCDynamicSelectionBySpinnerList;
import tw.com.solroro.FPCDynamicForm.FPCDynamicSelectionList;
import tw.com.solroro.FPCDynamicForm.R;
import tw.com.solroro.FPCDynamicForm.Util.API;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FormSelectionTest {

    @Before
    public void pointAtStandIn() throws Exception {
        // The form library's requests go to the test server's URL joined with DynamicFormApi.PATH.
        AppDriver.host();
        API.rootPath = AppDriver.server().url() + DynamicFormApi.PATH;
    }

    /** Taps the row of a list that shows that name. */
    static void tapRow(RecyclerView list, String name) {
        View label = rowOf(list, v -> v instanceof TextView && name.equals(((TextView) v).getText().toString()));
        View row = label;
        // Climbs from the matching label up through its parents to the view with id layout1, which
        // is the view that gets the click.
        while (row.getId() != R.id.layout1) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /** Back in the form after the picking screen closed. */
    static void backInForm(FPCDynamicFormList form) {
        // Pauses and resumes the controller that FormsTest.screen holds, which is the form
        // openForm built last.
        FormsTest.screen.pause().resume();
    }

    @Test
    public void picksFromRemoteListsAndOwnOptionsComeBackIntoTheFormAndAreSent() throws Exception {
        FPCDynamicFormList form = openForm("alice", "alice123", "leave");
        // The submission count before sending marks the index where this test's submission will
        // land.
        int before = DynamicFormApi.latest.submissions("leave").size();

        // one from a remote list: search by keyword, tap a row
        in(form, 12, R.id.tvsingleSelection).performClick();
        FPCDynamicSelectionList single = Robolectric.buildActivity(FPCDynamicSelectionList.class,
                AppDriver.started(form, FPCDynamicSelectionList.class)).setup().get();
        // The picking screen is ready once its title reads Employees; a keyword search for wang
        // then yields one row.
        assertTrue(AppDriver.waitFor(() -> "Employees".equals(single.getTitle().toString())));
        ((EditText) single.findViewById(R.id.etKeyWord)).setText("wang");
        menu(single, "Search");
        assertTrue(AppDriver.waitFor(() -> single.dynamicSearchListAdapterd != null));
        assertEquals(1, single.dynamicSearchListAdapterd.getItemCount());
        tapRow(single.recyclerView, "Bob Wang");
        assertTrue(single.isFinishing());
        backInForm(form);
        assertEquals("Bob Wang", ((TextView) in(form, 12, R.id.tvsingleSelection)).getText().toString());

        // one of the cell's own options, filtered by keyword
        in(form, 13, R.id.tvsingleSelection).performClick();
        FPCDynamicSelectionBySpinnerList spinner = Robolectric.buildActivity(FPCDynamicSelectionBySpinnerList.class,
                AppDriver.started(form, FPCDynamicSelectionBySpinnerList.class)).setup().get();
        ((EditText) spinner.findViewById(R.id.etKeyWord)).setText("chung");
        // This screen filters on typing alone: the count is read right after setText, with no
        // search button and no wait.
        assertEquals(1, spinner.dynamicSearchListBySpinnerAdapter.getItemCount());
        tapRow(spinner.recyclerView, "Taichung");
        assertTrue(spinner.isFinishing());
        backInForm(form);

        // several from a remote list, reviewed on the check screen (one dropped there), then confirmed
        in(form, 14, R.id.tvmultipleSelection).performClick();
        // The controller is kept so this screen can be paused and resumed after the check screen
        // closes.
        ActivityController<FPCDynamicSelectionList> multipleScreen = Robolectric.buildActivity(FPCDynamicSelectionList.class,
                AppDriver.started(form, FPCDynamicSelectionList.class)).setup();
        FPCDynamicSelectionList multiple = multipleScreen.get();
        assertTrue(AppDriver.waitFor(() -> "Employees".equals(multiple.getTitle().toString())));
        ((EditText) multiple.findViewById(R.id.etKeyWord)).setText("a");
        menu(multiple, "Search");
        // The keyword a matches four employees; three are tapped, and the count view reads 3.
        assertTrue(AppDriver.waitFor(() -> multiple.dynamicSearchListAdapterd.getItemCount() == 4));
        tapRow(multiple.recyclerView, "Alice Lin");
        tapRow(multiple.recyclerView, "Carol Chen");
        tapRow(multiple.recyclerView, "Dave Wu");
        assertEquals("3", ((TextView) multiple.findViewById(R.id.tvSelectCount)).getText().toString());
        multiple.findViewById(R.id.checkSeleclayout).performClick();
        Intent review = AppDriver.started(multiple, FPCDynamicCheckSelectionList.class);
        FPCDynamicCheckSelectionList check = Robolectric.buildActivity(FPCDynamicCheckSelectionList.class, review).setup().get();
        RecyclerView picked = check.findViewById(R.id.recyclerView);
        // Tapping Carol on the check screen drops her, so after confirming, the selection screen's
        // button title carries 3 − 1 = 2.
        tapRow(picked, "Carol Chen");
        menu(check, "Confirm");
        assertTrue(check.isFinishing());
        multipleScreen.pause().resume();
        menu(multiple, "確定（2）");
        assertTrue(multiple.isFinishing());
        backInForm(form);

        menu(form, "Send");
        FormsTest.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(FormsTest.waitWithClock(() -> DynamicFormApi.latest.submissions("leave").size() > before));
        JSONArray cells = DynamicFormApi.latest.submissions("leave").get(before).form.getJSONArray("cells");
        // Cell 12 must carry E102, the id behind Bob Wang; cell 13 must carry tch for Taichung;
        // and cell 14 must hold both remaining approvers in pick order.
        assertEquals("E102", cells.getJSONObject(12).getJSONArray("dynamicField").getJSONObject(0).getString("id"));
        assertEquals("tch", cells.getJSONObject(13).getJSONArray("dynamicField").getJSONObject(0).getString("id"));
        JSONArray approvers = cells.getJSONObject(14).getJSONArray("dynamicField");
        assertEquals(2, approvers.length());
        assertEquals("Alice Lin", approvers.getJSONObject(0).getString("name"));
        assertEquals("Dave Wu", approvers.getJSONObject(1).getString("name"));
        // The completion dialog is awaited and then closed.
        assertTrue(FormsTest.waitWithClock(() -> FormsTest.dialogOf(form) != null && "完成".equals(FormsTest.message(FormsTest.dialogOf(form)))));
        FormsTest.press(DialogInterface.BUTTON_POSITIVE);
    }
}
