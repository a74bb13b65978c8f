/*
 * Shows the groups returned by the server in an expandable list, one titled header per bucket,
 * which can be filtered by typing and expanded or collapsed all at once. onCreate wires the search
 * box, then posts the access token to the getAllGroup endpoint with OkHttp. The callback parses
 * the reply into groupHeaders and groupData off the main thread, and only then switches to the UI
 * thread to build the adapter. The text watcher and the menu toggle reach the list only through
 * groupAdapter and listFilter, which stay null until that parse finishes, so both leave the list
 * alone before then. onPause and onResume schedule and cancel an alarm on the ChatClient instance,
 * and onResume also connects its socket.
 */
package tw.com.solroro.groupnet;

import app.core.ChatClient;
import app.core.ExpandableGroupAdapter;

import ui.Expandable;

import model.ChildItem;
import model.GroupHeader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

public class SearchGroupActivity extends androidx.appcompat.app.AppCompatActivity {
    public String logTag = "SearchGroupActivity";
    public ExpandableGroupAdapter groupAdapter;
    public RecyclerView groupRecycler;
    public EditText searchEdit;
    public ProgressBar loadingBar;
    /**
     * Static, so each onCreate replaces it and it always holds the watcher of the most recently
     * created screen.
     */
    public static TextWatcher searchWatcher;
    /**
     * Whether the list is in the expanded-all state; it starts false, so the first tap on the menu
     * toggle expands.
     */
    public boolean filterEnabled =false;
    /**
     * Set to the same object as groupAdapter once it is built, and used through the Expandable
     * interface by the menu toggle.
     */
    public Expandable listFilter;
    /**
     * One child list per header: entry i belongs to groupHeaders entry i, because the parse loop
     * appends to both in the same pass.
     */
    public ArrayList<List<ChildItem>> groupData = new ArrayList<List<ChildItem>>();
    public ArrayList<GroupHeader> groupHeaders = new ArrayList<GroupHeader>();
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(app.core.LayoutIds.activitySearchGroup);
        setTitle(getResources().getString(app.core.AppResourceIds.searchGroupTitle));

        searchEdit = (EditText)findViewById(app.core.ViewIds.searchEdit);
        searchEdit.setText("");
        searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, tw.com.solroro.groupnet.Common.TextSizes.headingSize);
        loadingBar = (ProgressBar)findViewById(app.core.ViewIds.loadingBar);
        // Keeps the soft keyboard from opening on entry even though the search field is on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke re-filters with the whole current text; while the reply is still
                // loading, groupAdapter is null and the change does not reach the list.
                if(groupAdapter!=null)
                    groupAdapter.applyFilter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        searchEdit.addTextChangedListener(searchWatcher);
        OkHttpClient client = new OkHttpClient();
        // The only form field is the access token held by ChatClient; the URL joins the current
        // server, the API path and the endpoint name.
        FormBody formBody = new FormBody.Builder()
                .add("accessToken", ChatClient.accessToken)
                .build();
        Request request = new Request.Builder()
                .url(ChatClient.currentServerUrl + ChatClient.apiPath + "getAllGroup")
                .post(formBody).build();
        Call call = client.newCall(request);
        // enqueue returns at once and runs the callback on an OkHttp worker thread, so every view
        // change below is posted with runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the spinner and reports the failed connection with a short toast;
                        // the request is not retried.
                        loadingBar.setVisibility(View.GONE);
                        Toast.makeText(SearchGroupActivity.this, app.core.AppResourceIds.errorConnecting, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // When response.isSuccessful() is false the body is never read and the screen keeps its
                // loading bar.
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                // string() reads the whole body into memory, and the body is closed before any
                // parsing starts.
                String jsonString = response.body().string();
                response.body().close();
                try {
                    //檢查有無error
                    JSONObject jsonAns = new JSONObject(jsonString);
                    // The branch is entered if either key is present. Only code 12001 shows a
                    // dialog; any other code returns without hiding the spinner. An object with
                    // neither key skips this branch and nothing else happens.
                    if(!jsonAns.isNull("error")||!jsonAns.isNull("code")){
                        final String errorMsg = jsonAns.getString("error");
                        final int code = jsonAns.getInt("code");
                        if(code==12001){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SearchGroupActivity.this);
                                    // Not cancelable, so only the OK button closes it; the dialog
                                    // shows a title but no message text.
                                    builder.setCancelable(false);
                                    builder.setTitle(SearchGroupActivity.this.getResources().getString(app.core.AppResourceIds.errorDialogTitle));
                                    builder.setPositiveButton(SearchGroupActivity.this.getResources().getString(app.core.AppResourceIds.okLabel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            return;
                                        }
                                    });
                                    builder.show();
                                }
                            });
                        }
                        return;
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    // Not an object: the response is the grouped list
                    try {
                        // Expected shape is an array of objects, each with a title and a data
                        // array of group objects. A missing key in any entry throws, so the
                        // adapter is never built and the spinner stays.
                        JSONArray json = new JSONArray(jsonString);
                        for(int i=0;i<json.length();i++){
                            JSONObject classGroups = json.getJSONObject(i);
                            JSONArray groups = classGroups.getJSONArray("data");
                            // The header records its title, a true flag and its child count; for
                            // example, a data array of 3 groups gives a count of 3.
                            GroupHeader h=new GroupHeader(classGroups.getString("title"),true,groups.length());
                            groupHeaders.add(h);
                            ArrayList<ChildItem> kidItems = new ArrayList<>();
                            for(int j=0;j<groups.length();j++){
                                JSONObject g = groups.getJSONObject(j);
                                ChildItem kid = new ChildItem();
                                kid.cid = g.getInt("cid");
                                kid.owner = g.getInt("owner");
                                kid.groupName = g.getString("groupname");
                                kid.members = g.getInt("members");
                                kid.avatar = g.getString("avatar");
                                kid.account=g.getString("account");
                                kid.name=g.getString("name");
                                kid.fullUnitId=g.getString("fullUnitID");
                                kid.departName=g.getString("departName");
                                kidItems.add(kid);
                            }
                            // Appended only after its header, which keeps the two lists aligned
                            // index by index.
                            groupData.add(kidItems);
                        }
                        // Both lists are complete before this runnable is posted, so the adapter
                        // is created once with the full data.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingBar.setVisibility(View.GONE);
                                groupRecycler = findViewById(app.core.ViewIds.groupRecycler);
                                groupAdapter = new ExpandableGroupAdapter(getApplicationContext(), groupData,groupHeaders);
                                listFilter = groupAdapter;
                                groupRecycler.setAdapter(groupAdapter);
                                groupRecycler.setLayoutManager(new LinearLayoutManager(getApplication()));
                            }});

                    } catch (JSONException e1) {
                        e1.printStackTrace(); //回應錯誤
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(app.core.MenuIds.searchGroupMenu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemsId = item.getItemId();
        // Flips filterEnabled and relabels the item for the next action: after expanding it reads
        // collapse-all, and the reverse. Before the list is loaded, only the flag and the title
        // change.
        if (menuItemsId == app.core.ViewIds.toggleExpandItem) {
            if(filterEnabled){
                filterEnabled=false;
                item.setTitle(getResources().getString(app.core.AppResourceIds.expandAllLabel));
            }else{
                filterEnabled=true;
                item.setTitle(getResources().getString(app.core.AppResourceIds.collapseAllLabel));
            }
            if(listFilter!=null)
                listFilter.setExpanded(filterEnabled);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen schedules the client's next alarm; onResume cancels it before
        // connecting the socket, so the two calls pair up across pause and resume.
        ChatClient.instance.scheduleNextAlarm();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatClient.instance.cancelAlarm();
        ChatClient.instance.connectSocket();
    }
}
