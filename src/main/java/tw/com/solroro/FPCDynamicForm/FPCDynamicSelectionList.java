/*
 * A selection screen lets the user pick one or many entries from a list loaded by a search
 * endpoint, starting from entries passed in the intent. onCreate seeds two one-wrapper lists:
 * SearchDatalist holds the rows the adapter shows, and the static CheckDatalist holds the checked
 * entries, which outlive this activity. getData fetches a form definition whose buttons become
 * menu items; buttons typed searchPost or searchGet send the keyword and replace SearchDatalist
 * with the response, re-marking rows whose id is in CheckDatalist. In single-selection mode a row
 * tap copies that row into the static selectdata and closes the screen. In multi-selection mode
 * taps add or remove copies in CheckDatalist, and the confirm item (id 99) copies the checked
 * entries into selectdata before closing.
 */
package tw.com.solroro.FPCDynamicForm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tw.com.solroro.FPCDynamicForm.Adapter.DynamicSearchListAdapter;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicFormJSON;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicFormkeyValueArray;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicSearchJSON;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicSearchMainMenu;
import tw.com.solroro.FPCDynamicForm.UI.CommonActivity;
import tw.com.solroro.FPCDynamicForm.Util.API;

/**
 * State lives in public fields and three static lists. Every list here is a one-element ArrayList
 * whose wrapper at index 0 carries the rows in its data list, so all reads go through get(0) and
 * depend on onCreate having added that wrapper before any menu, tap or resume code runs.
 */
public class FPCDynamicSelectionList extends CommonActivity {
    public LinearLayout recyclerViewLayout,selectionListLayout,checkSeleclayout;
    public RecyclerView recyclerView;
    public Context context;
    public Intent intent;
    /**
     * Each value is read from a string extra. A missing extra falls back to "", or to
     * "singleSelection" for gettype, so later equals calls never see null. Any gettype other than
     * exactly "singleSelection", a misspelling included, gets the multi-selection behaviour.
     */
    public String title = "",gettype = "",url = "",cellposition = "";
    /**
     * Filled only by getData's callback with the parsed form. It stays empty until that answer
     * arrives, and while it is empty onCreateOptionsMenu shows the default inflated menu.
     */
    public ArrayList<FPCDynamicFormJSON> formlist = new ArrayList<>();
    public DynamicSearchListAdapter dynamicSearchListAdapterd;
    /**
     * The rows on screen. Each search response replaces the whole list, so row objects from one
     * search are not the ones shown after the next.
     */
    public ArrayList<FPCDynamicSearchJSON> SearchDatalist = new ArrayList<FPCDynamicSearchJSON>();
    /**
     * Static, so the checked entries persist after this activity finishes. onCreate replaces it on
     * every launch with entries from dynamicFieldData. Membership is by id: a tap adds an entry
     * only when no entry has that id yet, and unchecking removes the first entry with that id.
     */
    public static ArrayList<FPCDynamicSearchJSON> CheckDatalist = new ArrayList<FPCDynamicSearchJSON>();
    /**
     * Static result of the screen, still holding its value after finish(). onCreate empties it. A
     * single-selection tap or the confirm item leaves a wrapper at index 0 holding copies of the
     * picked rows.
     */
    public static ArrayList<FPCDynamicSearchJSON> selectdata;
    public EditText etKeyWord;
    /**
     * Taken from the "dynamicFieldData" extra. Only its first wrapper is read. It must be
     * non-null, because size() is called on it right after it is read.
     */
    public List<FPCDynamicSearchJSON> dynamicFieldData = new ArrayList<>();
    public TextView tvSelectCount;
    /**
     * Parsed from the "position" string extra. It is static, so it keeps the value from the most
     * recent launch of this screen.
     */
    public static int position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aar_activity_dynamic_selection_list);
        context = this;
        intent = getIntent();
        //  selection mode, defaults to singleSelection
        if(intent.getStringExtra("type") == null){
            gettype = "singleSelection";
        }else {
            gettype = intent.getStringExtra("type");
        }
        //  Api:   get:沒有body data  post:有body data
        if(intent.getStringExtra("url") == null){
            url = "";
        }else {
            url = intent.getStringExtra("url");
        }
        if(intent.getStringExtra("title") == null){
            title = "";
        }else {
            title = intent.getStringExtra("title");
        }
        if(intent.getStringExtra("cellposition") == null){
            cellposition = "";
        }else {
            cellposition = intent.getStringExtra("cellposition");
        }
        // The cast assumes the extra was stored as an ArrayList of FPCDynamicSearchJSON. A missing
        // extra yields null, and the size() call on the next line then throws.
        dynamicFieldData = (ArrayList<FPCDynamicSearchJSON>) getIntent().getSerializableExtra("dynamicFieldData");
        String.valueOf(dynamicFieldData.size());
        // Emptied so that a single-selection tap can add its wrapper at index 0. If a previous
        // run's wrapper were still at index 0, the new pick would go into that old wrapper
        // instead.
        selectdata = new ArrayList<>();
        // Integer.valueOf throws NumberFormatException when the "position" extra is missing or is
        // not a plain decimal integer. For example, "3" gives 3, while null or "3a" throws before
        // the screen is built.
        position = Integer.valueOf(intent.getStringExtra("position"));
        // The title is blank until getData's answer arrives; the callback then sets it to the
        // form's formTitle.
        setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.aar_backgroundcolor));
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewLayout = (LinearLayout) findViewById(R.id.recyclerViewLayout);
        selectionListLayout = (LinearLayout) findViewById(R.id.selectionListLayout);
        checkSeleclayout = (LinearLayout) findViewById(R.id.checkSeleclayout);
        tvSelectCount = (TextView) findViewById(R.id.tvSelectCount);
        etKeyWord = (EditText) findViewById(R.id.etKeyWord);
        selectionListLayout.setVisibility(View.VISIBLE);
        // Creates the indicator that ShowProgressBar and hideProgressBar toggle. It has to exist
        // before getData is called below, because getData shows it at once.
        CreateProgressBar(context);
        // seed both lists with copies of the passed-in field data
        if(dynamicFieldData.size() != 0){
            // Each copied item is added to both lists as the same object. Toggling isSelected on a
            // shown row therefore also changes the matching CheckDatalist entry, until a search
            // replaces SearchDatalist with new objects.
            SearchDatalist = new ArrayList<FPCDynamicSearchJSON>();
            CheckDatalist = new ArrayList<FPCDynamicSearchJSON>();
            SearchDatalist.add(new FPCDynamicSearchJSON());
            CheckDatalist.add(new FPCDynamicSearchJSON());
            // Copies the fields and each keyValueArray entry (size, color, title) into new
            // objects, so later toggles here leave the objects in dynamicFieldData untouched. For
            // example, an item passed in with isSelected true starts checked in both lists.
            for(int i = 0; i < dynamicFieldData.get(0).data.size(); i++){
                FPCDynamicSearchMainMenu search = new FPCDynamicSearchMainMenu();
                search.id = dynamicFieldData.get(0).data.get(i).id;
                search.name = dynamicFieldData.get(0).data.get(i).name;
                search.isSelected = dynamicFieldData.get(0).data.get(i).isSelected;
                search.isRemove = dynamicFieldData.get(0).data.get(i).isRemove;
                search.jsonString = dynamicFieldData.get(0).data.get(i).jsonString;
                for(int j = 0; j < dynamicFieldData.get(0).data.get(i).keyValueArray.size(); j++){
                    FPCDynamicFormkeyValueArray key = new FPCDynamicFormkeyValueArray();
                    key.size = dynamicFieldData.get(0).data.get(i).keyValueArray.get(j).size;
                    key.color = dynamicFieldData.get(0).data.get(i).keyValueArray.get(j).color;
                    key.title = dynamicFieldData.get(0).data.get(i).keyValueArray.get(j).title;
                    search.keyValueArray.add(key);
                }
                SearchDatalist.get(0).data.add(search);
                CheckDatalist.get(0).data.add(search);
            }
        }else {
            // With no passed-in items, both lists still get their empty wrapper, so get(0) stays
            // valid in the menu, tap and resume code.
            CheckDatalist = new ArrayList<FPCDynamicSearchJSON>();
            CheckDatalist.add(new FPCDynamicSearchJSON());
            SearchDatalist = new ArrayList<FPCDynamicSearchJSON>();
            SearchDatalist.add(new FPCDynamicSearchJSON());
        }
        // Starts the form request asynchronously. In multi-selection mode getData also builds the
        // adapter from the seeded rows before it returns, so the list shows without waiting for
        // the network.
        getData(url);

        // Counts only entries flagged isSelected. Three passed-in items flagged true, false, true
        // show 2 here. onResume, which runs next, overwrites this with the raw entry count, which
        // is 3 in that example.
        int a = 0;
        for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
            if(CheckDatalist.get(0).data.get(i).isSelected == true){
                a++;
            }
        }
        tvSelectCount.setText(String.valueOf(a));
        // Single-selection mode hides the checked-items bar because a tap ends the screen at once.
        // It also resets GlobalData.GD.isAllClear to false; multi-selection mode leaves that flag
        // as it was.
        if(gettype.equals("singleSelection")){
            GlobalData.GD.isAllClear = false;
            checkSeleclayout.setVisibility(View.GONE);
        }else {
            checkSeleclayout.setVisibility(View.VISIBLE);
        }
        // Opens FPCDynamicCheckSelectionList over this screen. When this screen comes back to the
        // front, onResume re-marks the rows from whatever CheckDatalist then holds.
        checkSeleclayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(FPCDynamicSelectionList.this, tw.com.solroro.FPCDynamicForm.FPCDynamicCheckSelectionList.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Runs again on each invalidateOptionsMenu call: after the form arrives, after each checkbox
     * change and on resume. That keeps the buttons and the confirm count current. The default menu
     * is used when there is no form yet or the form has no buttons.
     */
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        if(formlist.size() != 0){
            if(SearchDatalist.size() == 0){
                if(formlist.get(0).data.buttons.size() != 0){
                    // Buttons are added in reverse. Item id, group and order are n - i, while the
                    // title comes from buttons[i - 1]. With 3 buttons, id 0 shows buttons[2], id 1
                    // shows buttons[1] and id 2 shows buttons[0]. onOptionsItemSelected uses the
                    // same mapping to find the tapped button.
                    for(int i = formlist.get(0).data.buttons.size(); i > 0; i--){
                        paramMenu.add(formlist.get(0).data.buttons.size() - i,
                                formlist.get(0).data.buttons.size() - i,
                                formlist.get(0).data.buttons.size() - i,formlist.get(0).data.buttons.get(i - 1).name);
                        // getItem by index n - i finds the item just added, because items are
                        // added with increasing order values starting from an empty menu.
                        paramMenu.getItem(formlist.get(0).data.buttons.size() - i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }else {
                    getMenuInflater().inflate(R.menu.aar_menu_dynamic_spinner_data, paramMenu);
                }
            }else {
                // With rows present, the menu depends on the selection mode. Single mode shows
                // only the server buttons, because a row tap already closes the screen.
                if(formlist.get(0).data.buttons.size() != 0){
                    if(gettype.equals("singleSelection")){
                        for(int i = formlist.get(0).data.buttons.size(); i > 0; i--){
                            paramMenu.add(formlist.get(0).data.buttons.size() - i,
                                    formlist.get(0).data.buttons.size() - i,
                                    formlist.get(0).data.buttons.size() - i,formlist.get(0).data.buttons.get(i - 1).name);
                            paramMenu.getItem(formlist.get(0).data.buttons.size() - i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        }
                    } else {
                        // Multi mode adds the same reversed buttons, then a confirm item after
                        // them.
                        for(int i = formlist.get(0).data.buttons.size(); i > 0; i--){
                            paramMenu.add(formlist.get(0).data.buttons.size() - i,
                                    formlist.get(0).data.buttons.size() - i,
                                    formlist.get(0).data.buttons.size() - i,formlist.get(0).data.buttons.get(i - 1).name);
                            paramMenu.getItem(formlist.get(0).data.buttons.size() - i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        }
                        // The confirm item has the fixed id 99. Its title carries the number of
                        // CheckDatalist entries whatever their flags, for example "確定（2）" with two
                        // entries. Its group and order reuse the last button's value n - 1.
                        paramMenu.add(formlist.get(0).data.buttons.size() - 1,99,formlist.get(0).data.buttons.size() - 1,"確定（" + String.valueOf(CheckDatalist.get(0).data.size()) + "）");
                        // Index n is the confirm item, the (n+1)th item added after the n buttons.
                        paramMenu.getItem(formlist.get(0).data.buttons.size()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }else {
                    getMenuInflater().inflate(R.menu.aar_menu_dynamic_spinner_data, paramMenu);
                }
            }
        }else {
            getMenuInflater().inflate(R.menu.aar_menu_dynamic_spinner_data, paramMenu);
        }
        return super.onCreateOptionsMenu(paramMenu);
    }

    /**
     * Id 99 is checked first, so the confirm item never reaches the button loop. Other ids are
     * matched against the reversed mapping used when the menu was built.
     */
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        if (paramMenuItem.getItemId() == 99){
            // Rebuilds the result from scratch. Only CheckDatalist entries still flagged
            // isSelected are copied, keyValueArray included, so later edits to CheckDatalist do
            // not alter selectdata.
            selectdata = new ArrayList<>();
            selectdata.add(new FPCDynamicSearchJSON());
            if(CheckDatalist.get(0).data.size() != 0){
                for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                    if(CheckDatalist.get(0).data.get(i).isSelected == true){
                        FPCDynamicSearchMainMenu dm = new FPCDynamicSearchMainMenu();
                        dm.name = CheckDatalist.get(0).data.get(i).name;
                        dm.id = CheckDatalist.get(0).data.get(i).id;
                        dm.isSelected = CheckDatalist.get(0).data.get(i).isSelected;
                        dm.isRemove = CheckDatalist.get(0).data.get(i).isRemove;
                        dm.jsonString = CheckDatalist.get(0).data.get(i).jsonString;
                        for(int j = 0; j < CheckDatalist.get(0).data.get(i).keyValueArray.size(); j++){
                            FPCDynamicFormkeyValueArray keyvalue = new FPCDynamicFormkeyValueArray();
                            keyvalue.title = CheckDatalist.get(0).data.get(i).keyValueArray.get(j).title;
                            keyvalue.color = CheckDatalist.get(0).data.get(i).keyValueArray.get(j).color;
                            keyvalue.size = CheckDatalist.get(0).data.get(i).keyValueArray.get(j).size;
                            dm.keyValueArray.add(keyvalue);
                        }
                        selectdata.get(0).data.add(dm);
                    }
                }
                // isAllClear becomes false whenever CheckDatalist had entries, even if none was
                // flagged; in that case selectdata ends with one empty wrapper. With no entries at
                // all, isAllClear becomes true and selectdata also holds one empty wrapper, so
                // index 0 exists either way.
                GlobalData.GD.isAllClear = false;
            }else {
                GlobalData.GD.isAllClear = true;
                selectdata = new ArrayList<>();
                selectdata.add(new FPCDynamicSearchJSON());
            }
            // The screen closes with the result left in the static selectdata.
            finish();
        }else if(formlist.size() != 0){
            // Walks the same reversed mapping: item id n - i belongs to buttons[i - 1]. Only
            // buttons typed searchPost or searchGet do anything; other types are ignored.
            for(int i = formlist.get(0).data.buttons.size(); i > 0; i--){
                if(paramMenuItem.getItemId() == formlist.get(0).data.buttons.size() - i){
                    if(formlist.get(0).data.buttons.get(i-1).type.equals("searchPost")){
                        // A keyword that is empty or exactly one space is ignored. Text such as "
                        // " (two spaces) or " a" is sent as typed.
                        if(etKeyWord.getText().toString() == null ||
                                etKeyWord.getText().toString().equals("") ||etKeyWord.getText().toString().equals(" ")){
                        }else{
                            SearchPostData(formlist.get(0).data.buttons.get(i-1).url,etKeyWord.getText().toString());
                            // The keyboard is hidden only when some view has focus, because
                            // getCurrentFocus can return null.
                            if (getCurrentFocus() != null) {
                                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                        .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                                InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    }else if(formlist.get(0).data.buttons.get(i-1).type.equals("searchGet")){
                        if(etKeyWord.getText().toString() == null ||
                                etKeyWord.getText().toString().equals("") ||etKeyWord.getText().toString().equals(" ")){
                        }else{
                            // The keyword is passed raw; SearchGetData URL-encodes it before
                            // appending it to the button's url.
                            SearchGetData(formlist.get(0).data.buttons.get(i - 1).url,etKeyWord.getText().toString());
                            if (getCurrentFocus() != null) {
                                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                        .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                                InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    }
                }
            }
        }
        return super.onOptionsItemSelected(paramMenuItem);
    }

    /**
     * Also runs right after onCreate, before the form or any search has answered. In
     * single-selection mode the adapter is still null at that point, until a search builds one.
     */
    @Override
    public void onResume() {

        // Shows the number of CheckDatalist entries, not only the flagged ones, so it can differ
        // from the filtered counts shown by onCreate and the searches.
        tvSelectCount.setText(String.valueOf(CheckDatalist.get(0).data.size()));
        // re-mark the listed items that are in CheckDatalist
        if(CheckDatalist.get(0).data.size() != 0) {
            // Each of the four branches does the same thing: clear every shown row, mark the first
            // row whose id matches each CheckDatalist entry, and rebuild the menu. They differ
            // only in whether an existing adapter is told to redraw. equals is called on the
            // CheckDatalist id, so those ids must be non-null.
            if(dynamicSearchListAdapterd == null){
                for(int j = 0; j < SearchDatalist.get(0).data.size(); j++){
                    // Clearing first drops the marks of rows whose entry is no longer in
                    // CheckDatalist. Rows seeded in onCreate share objects with CheckDatalist, so
                    // this briefly clears those entries too, until the loop below sets them back.
                    SearchDatalist.get(0).data.get(j).isSelected = false;
                }
                if(CheckDatalist.get(0).data.size() != 0){
                    for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                        for(int j = 0; j < SearchDatalist.get(0).data.size(); j++){
                            if(CheckDatalist.get(0).data.get(i).id.equals(SearchDatalist.get(0).data.get(j).id)){
                                SearchDatalist.get(0).data.get(j).isSelected = true;
                                // The break stops at the first row with that id, so a second row
                                // with the same id stays unmarked.
                                break;
                            }
                        }
                    }
                }
                // Rebuilding the menu updates the confirm item's count to the current
                // CheckDatalist size.
                invalidateOptionsMenu();
            }else {
                for(int j = 0; j < SearchDatalist.get(0).data.size(); j++){
                    SearchDatalist.get(0).data.get(j).isSelected = false;
                }
                if(CheckDatalist.get(0).data.size() != 0){
                    for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                        for(int j = 0; j < SearchDatalist.get(0).data.size(); j++){
                            if(CheckDatalist.get(0).data.get(i).id.equals(SearchDatalist.get(0).data.get(j).id)){
                                SearchDatalist.get(0).data.get(j).isSelected = true;
                                break;
                            }
                        }
                    }
                }
                invalidateOptionsMenu();
                // Asks the current adapter to redraw the new marks.
                dynamicSearchListAdapterd.notifyDataChange();
            }
        }else {
            // With CheckDatalist empty, the rows are still cleared here, and the re-mark loop
            // below runs zero times.
            if(dynamicSearchListAdapterd == null){
                for(int j = 0; j < SearchDatalist.get(0).data.size(); j++){
                    SearchDatalist.get(0).data.get(j).isSelected = false;
                }
                if(CheckDatalist.get(0).data.size() != 0){
                    for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                        for(int j = 0; j < SearchDatalist.get(0).data.size(); j++){
                            if(CheckDatalist.get(0).data.get(i).id.equals(SearchDatalist.get(0).data.get(j).id)){
                                SearchDatalist.get(0).data.get(j).isSelected = true;
                                break;
                            }
                        }
                    }
                }
                invalidateOptionsMenu();
            }else {
                for(int j = 0; j < SearchDatalist.get(0).data.size(); j++){
                    SearchDatalist.get(0).data.get(j).isSelected = false;
                }
                if(CheckDatalist.get(0).data.size() != 0){
                    for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                        for(int j = 0; j < SearchDatalist.get(0).data.size(); j++){
                            if(CheckDatalist.get(0).data.get(i).id.equals(SearchDatalist.get(0).data.get(j).id)){
                                SearchDatalist.get(0).data.get(j).isSelected = true;
                                break;
                            }
                        }
                    }
                }
                invalidateOptionsMenu();
                dynamicSearchListAdapterd.notifyDataChange();
            }
        }
        // The superclass call comes last, after the lists and the menu are refreshed.
        super.onResume();
    }

    /**
     * Posts the keyword as form field "pattern" to the button's url, or to
     * API.DynamicForm.getFormList when that url is empty. The answer replaces SearchDatalist and
     * gets a new adapter. Each call builds its own OkHttpClient.
     */
    private void SearchPostData(String url,String pattern){
        ShowProgressBar(context);
        String EndURL = "";
        if (url.equals("")) {
            EndURL = API.DynamicForm.getFormList;
        } else {
            EndURL = url;
        }
        OkHttpClient httpClient = new OkHttpClient();
        // FormBody sends application/x-www-form-urlencoded data, so spaces and non-ASCII
        // characters in the keyword are escaped in the body.
        FormBody.Builder builder = new FormBody.Builder();
        // Add param / value
        builder.add("pattern", pattern);
        FormBody formData = builder.build();
        // Send request to remote web server
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(EndURL);
        requestBuilder.post(formData);
        Request request = requestBuilder.build();
        // enqueue runs the request on an OkHttp worker thread and calls back on that thread, which
        // is why every view change below goes through runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                hideProgressBar(context);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory and can only be consumed once, so the
                // text is kept for both logging and parsing.
                final String string = response.body().string();
                print(string);
                final FPCDynamicSearchJSON json = new Gson().fromJson(string, FPCDynamicSearchJSON.class);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The parsed wrapper becomes index 0, so its data list replaces every
                        // shown row and the old rows' marks are gone.
                        SearchDatalist = new ArrayList<FPCDynamicSearchJSON>();
                        SearchDatalist.add(json);
                        // This checks the wrapper count, which is 1 after onCreate, so rows are
                        // cleared and re-marked even when no entries are checked. Any isSelected
                        // flags in the response are overwritten. For example, response rows A and
                        // B with CheckDatalist holding B end with only B marked.
                        if(CheckDatalist.size() != 0){
                            for(int j = 0; j < SearchDatalist.get(0).data.size(); j++){
                                SearchDatalist.get(0).data.get(j).isSelected = false;
                            }
                            for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                                for(int j = 0; j < SearchDatalist.get(0).data.size(); j++){
                                    if(CheckDatalist.get(0).data.get(i).id.equals(SearchDatalist.get(0).data.get(j).id)){
                                        SearchDatalist.get(0).data.get(j).isSelected = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // Counts entries flagged isSelected. Entries added by taps carry true, so
                        // they are all counted; seeded entries count only if they arrived flagged.
                        int a = 0;
                        for (int i = 0 ; i < CheckDatalist.get(0).data.size(); i++){
                            if(CheckDatalist.get(0).data.get(i).isSelected == true){
                                a++;
                            }
                        }
                        tvSelectCount.setText(String.valueOf(a));
                        invalidateOptionsMenu();
                        // A new adapter is built for each response over the new SearchDatalist and
                        // is given the tap listener below.
                        dynamicSearchListAdapterd = new DynamicSearchListAdapter(context, SearchDatalist,
                                gettype,new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The tapped view must carry its row index as an Integer tag; a
                                // null tag throws on unboxing, and the index must fall inside the
                                // current rows.
                                int index = (int) v.getTag();
                                print("Click index : " + index);
                                // Only taps on views with id layout1 act. Taps on other views are
                                // logged and ignored.
                                if (v.getId() == R.id.layout1) {
                                    if(gettype.equals("singleSelection")){
                                        // In single mode the row's flag is flipped and a copy
                                        // carrying the flipped flag is made. CheckDatalist is not
                                        // touched, and the screen closes with the copy as the
                                        // result.
                                        SearchDatalist.get(0).data.get(index).isSelected =
                                                !SearchDatalist.get(0).data.get(index).isSelected;
                                        FPCDynamicSearchMainMenu dm = new FPCDynamicSearchMainMenu();
                                        dm.name = SearchDatalist.get(0).data.get(index).name;
                                        dm.id = SearchDatalist.get(0).data.get(index).id;
                                        dm.isSelected = SearchDatalist.get(0).data.get(index).isSelected;
                                        dm.isRemove = SearchDatalist.get(0).data.get(index).isRemove;
                                        dm.jsonString = SearchDatalist.get(0).data.get(index).jsonString;
                                        for(int j = 0; j < SearchDatalist.get(0).data.get(index).keyValueArray.size(); j++){
                                            FPCDynamicFormkeyValueArray keyvalue = new FPCDynamicFormkeyValueArray();
                                            keyvalue.size = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).size;
                                            keyvalue.color = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).color;
                                            keyvalue.title = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).title;
                                            dm.keyValueArray.add(keyvalue);
                                        }
                                        // selectdata was emptied in onCreate, so the wrapper added
                                        // here is index 0 and receives the copy.
                                        selectdata.add(new FPCDynamicSearchJSON());
                                        selectdata.get(0).data.add(dm);
                                        finish();
                                    }else {
                                        // In multi mode the row's flag is flipped and
                                        // CheckDatalist is kept in step by id.
                                        SearchDatalist.get(0).data.get(index).isSelected =
                                                !SearchDatalist.get(0).data.get(index).isSelected;
                                        int a = 0;
                                        // The copy, not the shown row, goes into CheckDatalist, so
                                        // the entry survives the next search replacing
                                        // SearchDatalist.
                                        FPCDynamicSearchMainMenu dm = new FPCDynamicSearchMainMenu();
                                        dm.id = SearchDatalist.get(0).data.get(index).id;
                                        dm.isSelected = SearchDatalist.get(0).data.get(index).isSelected;
                                        dm.name = SearchDatalist.get(0).data.get(index).name;
                                        dm.jsonString = SearchDatalist.get(0).data.get(index).jsonString;
                                        dm.isRemove = SearchDatalist.get(0).data.get(index).isRemove;
                                        for(int j = 0; j < SearchDatalist.get(0).data.get(index).keyValueArray.size(); j++){
                                            FPCDynamicFormkeyValueArray keyvalue = new FPCDynamicFormkeyValueArray();
                                            keyvalue.size = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).size;
                                            keyvalue.color = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).color;
                                            keyvalue.title = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).title;
                                            dm.keyValueArray.add(keyvalue);
                                        }

                                        // When a row is unchecked, the first CheckDatalist entry
                                        // with its id is removed. With entries A and B, unchecking
                                        // B leaves A, and the menu count drops to 1.
                                        if(SearchDatalist.get(0).data.get(index).isSelected == false){

                                            for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                                                if(CheckDatalist.get(0).data.get(i).id.equals(SearchDatalist.get(0).data.get(index).id)){
                                                    CheckDatalist.get(0).data.remove(i);
                                                    invalidateOptionsMenu();
                                                    break;
                                                }
                                            }
                                        }else {
                                            // When a row is checked, its copy is appended only if
                                            // no entry already has that id. Re-checking a row that
                                            // a different search already added therefore creates
                                            // no duplicate.
                                            if(CheckDatalist.size() != 0){
                                                Boolean a1 = false;
                                                for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                                                    if(CheckDatalist.get(0).data.get(i).id.equals(SearchDatalist.get(0).data.get(index).id)){
                                                        a1 = true;
                                                        break;
                                                    }
                                                }
                                                if(a1 == false){
                                                    CheckDatalist.get(0).data.add(dm);
                                                    invalidateOptionsMenu();
                                                }
                                            }else {
                                                CheckDatalist.get(0).data.add(dm);
                                                invalidateOptionsMenu();
                                            }
                                        }

                                        // Recounts the flagged entries; the copy just appended
                                        // carries true. For example, A flagged and then B checked
                                        // gives 2.
                                        for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                                            if(CheckDatalist.get(0).data.get(i).isSelected == true){
                                                a++;
                                            }
                                        }
                                        tvSelectCount.setText(String.valueOf(a));
                                        dynamicSearchListAdapterd.notifyDataChange();
                                    }
                                }
                            }
                        });
                        // The layout manager and adapter are set anew on every response, then the
                        // rows are drawn and the progress bar from the start of the request is
                        // hidden.
                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                        recyclerView.setAdapter(dynamicSearchListAdapterd);
                        dynamicSearchListAdapterd.notifyDataChange();
                        hideProgressBar(context);
                    }
                });
            }
        });
    }

    /**
     * The keyword is URL-encoded and appended to the button url, so the url must end where the value
     * belongs: a url ending in "key=" with keyword "abc" requests "...key=abc". An empty url falls
     * back to API.DynamicForm.getFormList without the keyword.
     */
    private void SearchGetData(String url,String pattern){
        ShowProgressBar(context);
        String EndURL = "";
        if (url.equals("")) {
            EndURL = API.DynamicForm.getFormList;
        } else {
            EndURL = url + Uri.encode(pattern);
        }
        OkHttpClient httpClient = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(EndURL);
        requestBuilder.get();
        Request httpRequest = requestBuilder.build();
        // The callback threading and failure handling match the post search.
        httpClient.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                hideProgressBar(context);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String string = response.body().string();
                print(string);
                final FPCDynamicSearchJSON json = new Gson().fromJson(string, FPCDynamicSearchJSON.class);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // As in the post search, the parsed wrapper replaces all shown rows.
                        SearchDatalist = new ArrayList<FPCDynamicSearchJSON>();
                        SearchDatalist.add(json);
                        // This checks the entry count rather than the wrapper count. With nothing
                        // checked, the response's own isSelected flags are kept as they arrived.
                        // For example, a row sent flagged true shows checked even though
                        // CheckDatalist is empty.
                        if(CheckDatalist.get(0).data.size() != 0){
                            for(int j = 0; j < SearchDatalist.get(0).data.size(); j++){
                                SearchDatalist.get(0).data.get(j).isSelected = false;
                            }
                            for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                                for(int j = 0; j < SearchDatalist.get(0).data.size(); j++){
                                    if(CheckDatalist.get(0).data.get(i).id.equals(SearchDatalist.get(0).data.get(j).id)){
                                        SearchDatalist.get(0).data.get(j).isSelected = true;
                                        break;
                                    }
                                }
                            }
                        }
                        int a = 0;
                        for (int i = 0 ; i < CheckDatalist.get(0).data.size(); i++){
                            if(CheckDatalist.get(0).data.get(i).isSelected == true){
                                a++;
                            }
                        }
                        tvSelectCount.setText(String.valueOf(a));
                        invalidateOptionsMenu();
                        // The tap listener matches the post search's: in single mode it copies the
                        // row into selectdata and closes; in multi mode it adds or removes by id
                        // in CheckDatalist.
                        dynamicSearchListAdapterd = new DynamicSearchListAdapter(context, SearchDatalist,
                                gettype,new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int index = (int) v.getTag();
                                print("Click index : " + index);
                                if (v.getId() == R.id.layout1) {
                                    if(gettype.equals("singleSelection")){
                                        SearchDatalist.get(0).data.get(index).isSelected =
                                                !SearchDatalist.get(0).data.get(index).isSelected;
                                        FPCDynamicSearchMainMenu dm = new FPCDynamicSearchMainMenu();
                                        dm.name = SearchDatalist.get(0).data.get(index).name;
                                        dm.id = SearchDatalist.get(0).data.get(index).id;
                                        dm.isSelected = SearchDatalist.get(0).data.get(index).isSelected;
                                        dm.isRemove = SearchDatalist.get(0).data.get(index).isRemove;
                                        dm.jsonString = SearchDatalist.get(0).data.get(index).jsonString;
                                        for(int j = 0; j < SearchDatalist.get(0).data.get(index).keyValueArray.size(); j++){
                                            FPCDynamicFormkeyValueArray keyvalue = new FPCDynamicFormkeyValueArray();
                                            keyvalue.size = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).size;
                                            keyvalue.color = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).color;
                                            keyvalue.title = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).title;
                                            dm.keyValueArray.add(keyvalue);
                                        }
                                        selectdata.add(new FPCDynamicSearchJSON());
                                        selectdata.get(0).data.add(dm);
                                        finish();
                                    }else {
                                        SearchDatalist.get(0).data.get(index).isSelected =
                                                !SearchDatalist.get(0).data.get(index).isSelected;
                                        int a = 0;
                                        FPCDynamicSearchMainMenu dm = new FPCDynamicSearchMainMenu();
                                        dm.id = SearchDatalist.get(0).data.get(index).id;
                                        dm.isSelected = SearchDatalist.get(0).data.get(index).isSelected;
                                        dm.name = SearchDatalist.get(0).data.get(index).name;
                                        dm.jsonString = SearchDatalist.get(0).data.get(index).jsonString;
                                        dm.isRemove = SearchDatalist.get(0).data.get(index).isRemove;
                                        for(int j = 0; j < SearchDatalist.get(0).data.get(index).keyValueArray.size(); j++){
                                            FPCDynamicFormkeyValueArray keyvalue = new FPCDynamicFormkeyValueArray();
                                            keyvalue.size = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).size;
                                            keyvalue.color = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).color;
                                            keyvalue.title = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).title;
                                            dm.keyValueArray.add(keyvalue);
                                        }

                                        if(SearchDatalist.get(0).data.get(index).isSelected == false){

                                            for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                                                if(CheckDatalist.get(0).data.get(i).id.equals(SearchDatalist.get(0).data.get(index).id)){
                                                    CheckDatalist.get(0).data.remove(i);
                                                    invalidateOptionsMenu();
                                                    break;
                                                }
                                            }
                                        }else {
                                            if(CheckDatalist.size() != 0){
                                                Boolean a1 = false;
                                                for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                                                    if(CheckDatalist.get(0).data.get(i).id.equals(SearchDatalist.get(0).data.get(index).id)){
                                                        a1 = true;
                                                        break;
                                                    }
                                                }
                                                if(a1 == false){
                                                    CheckDatalist.get(0).data.add(dm);
                                                    invalidateOptionsMenu();
                                                }
                                            }else {
                                                CheckDatalist.get(0).data.add(dm);
                                                invalidateOptionsMenu();
                                            }
                                        }

                                        for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                                            if(CheckDatalist.get(0).data.get(i).isSelected == true){
                                                a++;
                                            }
                                        }
                                        tvSelectCount.setText(String.valueOf(a));
                                        dynamicSearchListAdapterd.notifyDataChange();
                                    }
                                }
                            }
                        });
                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                        recyclerView.setAdapter(dynamicSearchListAdapterd);
                        dynamicSearchListAdapterd.notifyDataChange();
                        hideProgressBar(context);
                    }
                });
            }
        });
    }

    /**
     * Fetches the form definition (title and buttons) by GET from url, or from
     * API.DynamicForm.getFormList when url is empty. The answer feeds only the title and the menu;
     * the rows come from the seeded data and from later searches.
     */
    private void getData(String url) {
        ShowProgressBar(context);
        String EndURL = "";
        if (url.equals("")) {
            EndURL = API.DynamicForm.getFormList;
        } else {
            EndURL = url;
        }
        // Like the searches, this builds a new OkHttpClient for each call.
        OkHttpClient httpClient = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(EndURL);
        requestBuilder.get();
        Request httpRequest = requestBuilder.build();
        httpClient.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure formlist stays empty, so the default menu remains.
                e.printStackTrace();
                hideProgressBar(context);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String string = response.body().string();
                print(string);
                // Same JSON rule as the searches. formlist is swapped on the worker thread and
                // read by onCreateOptionsMenu after invalidateOptionsMenu. An unusable answer
                // leaves formlist as it is.
                FPCDynamicFormJSON json = null;
                if (response.isSuccessful()) {
                    try {
                        json = new Gson().fromJson(string, FPCDynamicFormJSON.class);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }
                if (json == null || json.data == null) {
                    hideProgressBar(context);
                    return;
                }
                formlist = new ArrayList<FPCDynamicFormJSON>();
                formlist.add(json);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sets the formTitle as the action bar title, and invalidateOptionsMenu
                        // makes onCreateOptionsMenu turn the buttons into menu items.
                        if(formlist.size() != 0){
                            setTitle(formlist.get(0).data.formTitle);
                            invalidateOptionsMenu();
                        }
                        hideProgressBar(context);
                    }
                });
            }
        });

        // Runs on the calling thread right after enqueue, not in the callback. In multi mode the
        // list therefore appears from the seeded rows before the form answers. Single mode gets no
        // adapter here; its list appears only after a search.
        if(!gettype.equals("singleSelection")){
            // In onCreate the rows and the entries are the same objects, so clearing and
            // re-marking by id leaves the seeded checked items flagged true.
            if(CheckDatalist.get(0).data.size() != 0){
                for(int j = 0; j < SearchDatalist.get(0).data.size(); j++){
                    SearchDatalist.get(0).data.get(j).isSelected = false;
                }
                for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                    for(int j = 0; j < SearchDatalist.get(0).data.size(); j++){
                        if(CheckDatalist.get(0).data.get(i).id.equals(SearchDatalist.get(0).data.get(j).id)){
                            SearchDatalist.get(0).data.get(j).isSelected = true;
                            break;
                        }
                    }
                }
            }

            // Counts flagged entries for the badge; onResume replaces this with the raw entry
            // count.
            int a = 0;
            for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                if(CheckDatalist.get(0).data.get(i).isSelected == true){
                    a++;
                }
            }
            tvSelectCount.setText(String.valueOf(a));
            invalidateOptionsMenu();
            // Builds the adapter over the seeded rows. Its listener behaves like the search
            // listeners: single mode returns the tapped row in selectdata, multi mode edits
            // CheckDatalist by id.
            dynamicSearchListAdapterd = new DynamicSearchListAdapter(context, SearchDatalist,
                    gettype,new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    print("Click index : " + index);
                    if (v.getId() == R.id.layout1) {
                        if(gettype.equals("singleSelection")){
                            SearchDatalist.get(0).data.get(index).isSelected =
                                    !SearchDatalist.get(0).data.get(index).isSelected;
                            FPCDynamicSearchMainMenu dm = new FPCDynamicSearchMainMenu();
                            dm.name = SearchDatalist.get(0).data.get(index).name;
                            dm.id = SearchDatalist.get(0).data.get(index).id;
                            dm.isSelected = SearchDatalist.get(0).data.get(index).isSelected;
                            dm.isRemove = SearchDatalist.get(0).data.get(index).isRemove;
                            dm.jsonString = SearchDatalist.get(0).data.get(index).jsonString;
                            for(int j = 0; j < SearchDatalist.get(0).data.get(index).keyValueArray.size(); j++){
                                FPCDynamicFormkeyValueArray keyvalue = new FPCDynamicFormkeyValueArray();
                                keyvalue.size = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).size;
                                keyvalue.color = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).color;
                                keyvalue.title = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).title;
                                dm.keyValueArray.add(keyvalue);
                            }
                            selectdata.add(new FPCDynamicSearchJSON());
                            selectdata.get(0).data.add(dm);
                            finish();
                        }else {
                            SearchDatalist.get(0).data.get(index).isSelected =
                                    !SearchDatalist.get(0).data.get(index).isSelected;
                            int a = 0;
                            FPCDynamicSearchMainMenu dm = new FPCDynamicSearchMainMenu();
                            dm.id = SearchDatalist.get(0).data.get(index).id;
                            dm.isSelected = SearchDatalist.get(0).data.get(index).isSelected;
                            dm.name = SearchDatalist.get(0).data.get(index).name;
                            dm.jsonString = SearchDatalist.get(0).data.get(index).jsonString;
                            dm.isRemove = SearchDatalist.get(0).data.get(index).isRemove;
                            for(int j = 0; j < SearchDatalist.get(0).data.get(index).keyValueArray.size(); j++){
                                FPCDynamicFormkeyValueArray keyvalue = new FPCDynamicFormkeyValueArray();
                                keyvalue.size = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).size;
                                keyvalue.color = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).color;
                                keyvalue.title = SearchDatalist.get(0).data.get(index).keyValueArray.get(j).title;
                                dm.keyValueArray.add(keyvalue);
                            }

                            if(SearchDatalist.get(0).data.get(index).isSelected == false){

                                for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                                    if(CheckDatalist.get(0).data.get(i).id.equals(SearchDatalist.get(0).data.get(index).id)){
                                        CheckDatalist.get(0).data.remove(i);
                                        invalidateOptionsMenu();
                                        break;
                                    }
                                }
                            }else {
                                // This checks the entry count rather than the wrapper count. An
                                // empty CheckDatalist skips the id scan and appends the copy
                                // directly, which has the same result.
                                if(CheckDatalist.get(0).data.size() != 0){
                                    Boolean a1 = false;
                                    for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                                        if(CheckDatalist.get(0).data.get(i).id.equals(SearchDatalist.get(0).data.get(index).id)){
                                            a1 = true;
                                            break;
                                        }
                                    }
                                    if(a1 == false){
                                        CheckDatalist.get(0).data.add(dm);
                                        invalidateOptionsMenu();
                                    }
                                }else {
                                    CheckDatalist.get(0).data.add(dm);
                                    invalidateOptionsMenu();
                                }
                            }

                            for(int i = 0; i < CheckDatalist.get(0).data.size(); i++){
                                if(CheckDatalist.get(0).data.get(i).isSelected == true){
                                    a++;
                                }
                            }
                            tvSelectCount.setText(String.valueOf(a));
                            dynamicSearchListAdapterd.notifyDataChange();
                        }
                    }
                }
            });
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(dynamicSearchListAdapterd);
            dynamicSearchListAdapterd.notifyDataChange();
            // Hides the progress bar at once, while the form request may still be running; the
            // callback hides it again when the answer or failure arrives.
            hideProgressBar(context);
        }
    }

}
