/*
 * Tests the dynamic form screen as reached from a chat, and holds the helpers the form tests
 * share. openForm logs in, has the test server post a form into the Sales team chat, taps that
 * channel and the form's message bubble, and builds the form screen from the intent the chat
 * started. It keeps that screen's controller in the static screen field, which press and
 * FormSelectionTest.backInForm read. Views are found by a depth-first search after rowOf has laid
 * a list out at a fixed size so its rows are bound. The main looper runs paused, so helpers idle
 * it after each click, and waitWithClock also moves its clock.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.core.ViewIds;
import chatserver.DynamicFormApi;

import model.ChannelInfo;
import model.ChatMessage2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import tw.com.solroro.FPCDynamicForm.DynamicPhotoViewDisplay;
import tw.com.solroro.FPCDynamicForm.FPCDynamicFormList;
import tw.com.solroro.FPCDynamicForm.R;
import tw.com.solroro.FPCDynamicForm.Util.API;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FormsTest {

    @Before
    public void pointAtStandIn() throws Exception {
        // Each test's form library calls go to the test server's form path.
        API.rootPath = AppDriver.server().url() + DynamicFormApi.PATH;
    }

    /** The form screen opened last. */
    static ActivityController<FPCDynamicFormList> screen;

    /** Logs in, has the form posted into the group chat, opens the chat and taps the form message. */
    static FPCDynamicFormList openForm(String account, String password, String formId) throws Exception {
        MainActivity main = AppDriver.login(account, password);
        // postForm returns the id of the chat message that carries the form, which is used below
        // to find its bubble.
        long mid = DynamicFormApi.latest.postForm(AppDriver.server().url(), account, "Sales team", formId);
        RecyclerView channels = main.findViewById(ViewIds.channel_recycler_view);
        // The wait lets the channel row appear before it is clicked.
        AppDriver.waitFor(() -> rowOf(channels, v -> v.getTag() instanceof ChannelInfo && ((ChannelInfo) v.getTag()).name.equals("Sales team")) != null);
        rowOf(channels, v -> v.getTag() instanceof ChannelInfo && ((ChannelInfo) v.getTag()).name.equals("Sales team")).performClick();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, AppDriver.started(main, ChatActivity.class)).setup().get();
        RecyclerView messages = chat.findViewById(ViewIds.messageList);
        // Only the bubble tagged with the posted message's mid matches, so older form messages in
        // the same chat are passed over.
        java.util.function.Predicate<View> formRow = v -> v.getId() == ViewIds.messageBubble
                && v.getTag() instanceof ChatMessage2 && ((ChatMessage2) v.getTag()).mid == mid;
        assertTrue(AppDriver.waitFor(() -> rowOf(messages, formRow) != null));
        rowOf(messages, formRow).performClick();
        Intent open = AppDriver.started(chat, FPCDynamicFormList.class);
        assertNotNull(open);
        // Each call overwrites screen, so press acts on the most recently opened form.
        screen = Robolectric.buildActivity(FPCDynamicFormList.class, open).setup();
        FPCDynamicFormList form = screen.get();
        // Waits until the form's adapter exists or a dialog shows, as happens for a form that
        // needs a newer app; callers check which of the two occurred.
        AppDriver.waitFor(() -> form.dynamicFormListAdapter != null || dialogOf(form) != null);
        return form;
    }

    /** The dialog on screen that the activity opened last, or null. */
    static Dialog dialogOf(Activity activity) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            // Unwraps context wrappers until an Activity or a plain context is reached, so dialogs
            // built on a themed wrapper still match their activity.
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            // Later matches overwrite earlier ones, so the last listed dialog of the activity that
            // is still showing wins; if none matches, the result is null.
            if (c == activity && d.isShowing()) {
                found = d;
            }
        }
        return found;
    }

    /** Lays the list out and returns the first view under it that matches. */
    static View rowOf(RecyclerView list, java.util.function.Predicate<View> match) {
        // An exact 1080 by 20000 pixel size lets the layout pass bind rows far down the list
        // before the search runs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return find(list, match);
    }

    /**
     * Searches depth first, testing the view itself before its children in order, and returns the
     * first match or null.
     */
    static View find(View v, java.util.function.Predicate<View> match) {
        if (match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the form's cell at that position, laid out. */
    static View cell(FPCDynamicFormList form, int position) {
        // A cell row is a direct child of the list whose tag is the Integer position; equals also
        // copes with rows that have no tag.
        return rowOf(form.recyclerView, v -> v.getParent() == form.recyclerView && Integer.valueOf(position).equals(v.getTag()));
    }

    /** The view in the cell's row with that id, or whose text is that text. */
    static View in(FPCDynamicFormList form, int position, int id) {
        // Matches by id alone; the first such view in depth-first order is returned.
        return find(cell(form, position), v -> v.getId() == id);
    }

    /**
     * Finds the view in the cell whose text equals the given text exactly.
     */
    static View text(FPCDynamicFormList form, int position, String text) {
        return find(cell(form, position), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** Presses the toolbar button with that title. */
    static void menu(Activity activity, String title) {
        // Idling before the search lets pending layout and menu setup run; idling after the click
        // runs whatever the click posted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View button = find(activity.getWindow().getDecorView(), v -> v instanceof TextView && title.equals(((TextView) v).getText().toString()));
        assertNotNull("no button " + title, button);
        button.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the alert dialog on screen. */
    static void press(int which) {
        // The dialog may be an androidx or a framework AlertDialog, so it is cast to whichever it
        // is before taking the button.
        Dialog d = dialogOf(screen.get());
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the alert dialog on screen. */
    static String message(Dialog d) {
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    /** Picks a date, then a time, in the pickers the tap opened. */
    static void pick(int year, int month, int day, int hour, int minute) {
        // The month is zero-based as in DatePickerDialog, so 4 is the fifth month; an hour below
        // zero skips the time picker for date-only cells.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        if (hour >= 0) {
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(hour, minute);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper with its clock moving (the form posts its submission after 500 ms) until the condition holds. */
    static boolean waitWithClock(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Each round advances the looper by 100 ms and sleeps 30 ms of real time for work off the
        // main thread, so the 500 ms delay takes at least five rounds; the loop gives up after 15
        // s of real time and returns the final check.
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        return condition.getAsBoolean();
    }

    static long millis(String pattern, String value) throws Exception {
        // Parsed with the default time zone and locale; fields the pattern leaves out, such as the
        // date for HH:mm, take their epoch defaults.
        return new SimpleDateFormat(pattern).parse(value).getTime();
    }

    /**
     * Fills in every kind of cell, sends the form and checks each value in the submission.
     */
    @Test
    public void aFilledInFormIsSentWithItsValues() throws Exception {
        AppDriver.host();
        FPCDynamicFormList form = openForm("bob", "bob123", "leave");
        assertEquals("Leave request", form.getTitle().toString());
        int before = DynamicFormApi.latest.submissions("leave").size();
        ((EditText) in(form, 1, R.id.etTextField)).setText("Family trip");
        ((EditText) in(form, 2, R.id.etTextArea)).setText("Back on Monday");
        // Choice cells send indexes: Sick is option 1 of the single choice, and Manager and HR are
        // options 0 and 2 of the multiple choice.
        text(form, 3, "Sick").performClick();
        text(form, 4, "Manager").performClick();
        text(form, 4, "HR").performClick();
        in(form, 5, R.id.tvDate).performClick();
        pick(2026, 4, 11, -1, 0);
        in(form, 6, R.id.tvTime).performClick();
        // The time cell opens a time picker alone, so it is worked directly rather than through
        // pick.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        in(form, 7, R.id.tvDateTime).performClick();
        pick(2026, 4, 12, 8, 0);
        in(form, 8, R.id.tvDateTime).performClick();
        pick(2026, 4, 14, 18, 0);
        // Two taps add two name rows whose fields get ids 0 and 1; tapping the image with id 0
        // then removes the first row, leaving only Dave to be sent.
        in(form, 10, R.id.imFieldNew).performClick();
        in(form, 10, R.id.imFieldNew).performClick();
        ((EditText) find(in(form, 10, R.id.dynamicTextFieldMainlayout), v -> v instanceof EditText && v.getId() == 0)).setText("Carol");
        ((EditText) find(in(form, 10, R.id.dynamicTextFieldMainlayout), v -> v instanceof EditText && v.getId() == 1)).setText("Dave");
        find(in(form, 10, R.id.dynamicTextFieldMainlayout), v -> v instanceof ImageView && v.getId() == 0).performClick();

        menu(form, "Send");
        // Send asks for confirmation first, and the positive button goes ahead.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitWithClock(() -> DynamicFormApi.latest.submissions("leave").size() > before));
        DynamicFormApi.Submission sent = DynamicFormApi.latest.submissions("leave").get(before);
        assertEquals("bob", sent.account);
        JSONArray cells = sent.form.getJSONArray("cells");
        assertEquals("Family trip", cells.getJSONObject(1).getString("textValue"));
        assertEquals("Back on Monday", cells.getJSONObject(2).getString("textValue"));
        assertEquals("[1]", cells.getJSONObject(3).getJSONArray("choiceValue").toString());
        assertEquals("[0,2]", cells.getJSONObject(4).getJSONArray("choiceValue").toString());
        // Date and time cells send epoch milliseconds as text, which are compared with millis
        // parsing the same values.
        assertEquals(String.valueOf(millis("yyyy-MM-dd", "2026-05-11")), cells.getJSONObject(5).getString("textValue"));
        assertEquals(String.valueOf(millis("HH:mm", "09:30")), cells.getJSONObject(6).getString("textValue"));
        assertEquals(String.valueOf(millis("yyyy-MM-dd HH:mm", "2026-05-12 08:00")), cells.getJSONObject(7).getString("textValue"));
        assertEquals(String.valueOf(millis("yyyy-MM-dd HH:mm", "2026-05-14 18:00")), cells.getJSONObject(8).getString("textValue"));
        JSONArray rows = cells.getJSONObject(10).getJSONArray("dynamicField");
        assertEquals(1, rows.length());
        assertEquals("Dave", rows.getJSONObject(0).getString("name"));
        assertTrue(waitWithClock(() -> dialogOf(form) != null && "完成".equals(message(dialogOf(form)))));
        // Closing the completion dialog finishes the form.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    /**
     * A form that requires a newer app shows only the update dialog and has no adapter; its
     * positive button opens the store link and finishes the form.
     */
    @Test
    public void aFormNewerThanTheAppAsksForAnUpdate() throws Exception {
        AppDriver.host();
        FPCDynamicFormList form = openForm("carol", "carol123", "newer");
        Dialog update = dialogOf(form);
        assertEquals("This form needs a newer version of the app.", message(update));
        assertEquals(null, form.dynamicFormListAdapter);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://store.example/app", Shadows.shadowOf(form).getNextStartedActivity().getDataString());
        assertTrue(form.isFinishing());
    }

    /**
     * An end earlier than the start, here by one minute, is refused: the cell's value stays empty,
     * a toast explains, and the field keeps its End hint.
     */
    @Test
    public void anEndBeforeTheStartIsRefused() throws Exception {
        AppDriver.host();
        FPCDynamicFormList form = openForm("alice", "alice123", "leave");
        in(form, 7, R.id.tvDateTime).performClick();
        pick(2026, 4, 12, 8, 0);
        in(form, 8, R.id.tvDateTime).performClick();
        pick(2026, 4, 12, 7, 59);
        // datalist.get(0).data.cells holds the form's cell values by position.
        assertEquals("", form.datalist.get(0).data.cells.get(8).textValue);
        assertEquals("結束時間不可小於開始時間", ShadowToast.getTextOfLatestToast());
        assertEquals("End", ((TextView) in(form, 8, R.id.tvDateTime)).getHint().toString());
    }

    /**
     * Cell taps open a sub-form, a link, a file and a picture viewer.
     */
    @Test
    public void cellTapsOpenSubFormsLinksFilesAndPictures() throws Exception {
        AppDriver.host();
        FPCDynamicFormList form = openForm("bob", "bob123", "leave");
        // The label of cell 0 starts another form screen, which loads the expense form.
        in(form, 0, R.id.tvLabel).performClick();
        Intent sub = AppDriver.started(form, FPCDynamicFormList.class);
        FPCDynamicFormList expense = Robolectric.buildActivity(FPCDynamicFormList.class, sub).setup().get();
        assertTrue(AppDriver.waitFor(() -> expense.dynamicFormListAdapter != null));
        assertEquals("Expense claim", expense.getTitle().toString());

        in(form, 9, R.id.KeyValuelayout1).performClick();
        assertEquals("https://intranet.example/leave-policy", Shadows.shadowOf(form).getNextStartedActivity().getDataString());
        // The attachment cell opens its file URL; the picture cell starts the photo viewer with
        // one image URL, and the viewer's pager shows one page.
        in(form, 16, R.id.tvAttachment).performClick();
        assertTrue(Shadows.shadowOf(form).getNextStartedActivity().getDataString().endsWith("file/rules.pdf"));
        in(form, 17, R.id.imAttachment).performClick();
        Intent photos = AppDriver.started(form, DynamicPhotoViewDisplay.class);
        assertTrue(photos.getStringArrayListExtra("imageUrl").get(0).endsWith("file/map.png"));
        DynamicPhotoViewDisplay viewer = Robolectric.buildActivity(DynamicPhotoViewDisplay.class, photos).setup().get();
        ViewPager pager = (ViewPager) find(viewer.getWindow().getDecorView(), v -> v instanceof ViewPager);
        assertEquals(1, pager.getAdapter().getCount());
    }

    /** Stand-in for the device's media store as the gallery and the file picker answer: an entry's _data is a file's path. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * The list is static, so entries added by one test stay for later ones and ids keep
         * counting up.
         */
        static final List<String> paths = new ArrayList<>();

        static Uri add(File file) {
            // The id is the list size after adding, counting from 1, so the first file gets
            // .../file/1.
            paths.add(file.getAbsolutePath());
            return Uri.parse("content://media/external/file/" + paths.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            // Answers a query with one _data row holding the path at id − 1, so id 1 gives the
            // first path added.
            cursor.addRow(new Object[] {paths.get((int) ContentUris.parseId(uri) - 1)});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    static File write(String name, String text) throws Exception {
        // Writes UTF-8 text to a file at the external storage root and returns that file.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Taps the upload cell's add button and picks the option of the dialog it shows. */
    static Intent attach(FPCDynamicFormList form, int position, int option) {
        in(form, position, R.id.imUploadNew).performClick();
        // Clicks the item at that index in the latest alert dialog's list, then returns the intent
        // the form started for a result; this test uses 0 for the camera, 1 for the gallery and 2
        // for the file chooser.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, option, option);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return Shadows.shadowOf(form).getNextStartedActivityForResult().intent;
    }

    @Test
    public void attachedFilesAreUploadedAndSentWithTheForm() throws Exception {
        AppDriver.host();
        // Camera and storage permissions are granted in advance, so each attach option starts its
        // intent.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(FileProvider.class);
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        FPCDynamicFormList form = openForm("carol", "carol123", "expense");
        int before = DynamicFormApi.latest.submissions("expense").size();
        ((EditText) in(form, 0, R.id.etTextField)).setText("Taxi");

        Intent camera = attach(form, 2, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's output is simulated by writing to form.file, the file the form prepared,
        // and then returning OK without data.
        Files.write(form.file.toPath(), "camera shot".getBytes(StandardCharsets.UTF_8));
        Shadows.shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        Intent gallery = attach(form, 2, 1);
        Shadows.shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(MediaStandIn.add(write("receipt.jpg", "gallery picture"))));
        Intent chooser = attach(form, 2, 2);
        Shadows.shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(MediaStandIn.add(write("invoice.pdf", "invoice text"))));
        assertEquals(3, form.datalist.get(0).data.cells.get(2).fileList.size());
        // The gallery picture, at index 1, is removed by clicking the third child of its row; its
        // title then no longer shows.
        String photo = form.datalist.get(0).data.cells.get(2).fileList.get(1).title;
        ((ViewGroup) text(form, 2, photo).getParent()).getChildAt(2).performClick();
        assertNull(text(form, 2, photo));

        menu(form, "Send");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitWithClock(() -> DynamicFormApi.latest.submissions("expense").size() > before));
        JSONArray files = DynamicFormApi.latest.submissions("expense").get(before).form.getJSONArray("cells").getJSONObject(2).getJSONArray("fileList");
        // Of the three files, two are sent, the camera picture first and the invoice second; the
        // invoice URL is downloaded to check the uploaded bytes.
        assertEquals(2, files.length());
        assertEquals("picture", files.getJSONObject(0).getString("type"));
        assertEquals("invoice.pdf", files.getJSONObject(1).getString("title"));
        assertEquals("invoice text", new OkHttpClient().newCall(new Request.Builder().url(files.getJSONObject(1).getString("url")).build()).execute().body().string());
        assertTrue(waitWithClock(() -> dialogOf(form) != null && "完成".equals(message(dialogOf(form)))));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Checks toolbar entries: the More list opens another form, the policy link and the last sent
     * form, and the expense form adds its own buttons.
     */
    @Test
    public void toolbarButtonsOpenFormsLinksAndTheLastSentForm() throws Exception {
        AppDriver.host();
        FPCDynamicFormList form = openForm("carol", "carol123", "leave");
        menu(form, "More");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertTrue(AppDriver.started(form, FPCDynamicFormList.class).getStringExtra("url").endsWith("getForm?formId=expense"));
        menu(form, "More");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("https://intranet.example/leave-policy", Shadows.shadowOf(form).getNextStartedActivity().getDataString());
        ((EditText) in(form, 1, R.id.etTextField)).setText("Not sent yet");
        menu(form, "More");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        List<DynamicFormApi.Submission> sent = DynamicFormApi.latest.submissions("leave");
        // Item 2 loads the last submission's values, replacing the unsent text; with no submission
        // yet, the expected text is empty.
        String last = sent.isEmpty() ? "" : sent.get(sent.size() - 1).form.getJSONArray("cells").getJSONObject(1).getString("textValue");
        assertTrue(AppDriver.waitFor(() -> last.equals(form.datalist.get(0).data.cells.get(1).textValue)));

        // Opening a second form replaces screen.
        FPCDynamicFormList expense = openForm("carol", "carol123", "expense");
        menu(expense, "Leave");
        assertTrue(AppDriver.started(expense, FPCDynamicFormList.class).getStringExtra("url").endsWith("getForm?formId=leave"));
        menu(expense, "Policy");
        assertEquals("https://intranet.example/expense-policy", Shadows.shadowOf(expense).getNextStartedActivity().getDataString());
        menu(expense, "All forms");
        // All forms reloads the screen with the forms list, whose cell 2 is Survey.
        assertTrue(AppDriver.waitFor(() -> "Forms".equals(expense.getTitle().toString())));
        assertEquals("Survey", ((TextView) in(expense, 2, R.id.tvLabel)).getText().toString());
    }
}
