/*
 * Lets the user pick channels from a filterable list and apply an action to all picked ones,
 * either hiding them after confirmation or requesting their latest messages. The list shown is
 * built from copies of the client's channel entries, and picking works by flipping a selected flag
 * on those copies. The search box and clear button both pass the current text to the adapter's
 * filter. Each menu action walks the copies, sends one request per selected channel id to
 * ChatClient, and then closes the screen.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.BaseActivity;
import app.core.ChatClient;
import app.core.FileUtils;
import app.core.LayoutIds;
import app.core.MenuIds;
import app.core.ViewIds;

import model.ChannelInfo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

public class ChannelEditingActivity extends BaseActivity {

    public String tag = "ChannelEditingActivity";
    public Menu menu;
    public TextView clearButton;
    public EditText searchEditText;
    public RecyclerView recyclerView;
    public ConversationAdapter adapter;
    public TextWatcher searchTextWatcher;
    /**
     * Mirrors the search box text and is passed to the adapter's filter on every change.
     */
    public String searchText = "";
    /**
     * Holds the ChannelInfo copies built in onCreate; their selected flags record what the user
     * picked.
     */
    public ArrayList channels = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityChannelEditing);

        this.setTitle(getAppString(AppResourceIds.channelEditingTitle));

        clearButton = (TextView) findViewById(ViewIds.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText below also triggers onTextChanged, which hides this button and filters
                // again with the empty text.
                searchText = "";
                searchEditText.setText(searchText);
                adapter.filter(searchText);
            }
        });

        searchEditText = (EditText) findViewById(ViewIds.searchEditText);
        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher is attached before the adapter is built, so text changes that arrive
                // before the adapter exists are ignored.
                if (adapter != null) {
                    searchText = s.toString();
                    // The clear button is visible only while there is search text, for example it
                    // shows after typing "a" and hides again once the box is empty.
                    if (searchText.length() > 0) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.GONE);
                    }
                    adapter.filter(searchText);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        searchEditText.addTextChangedListener(searchTextWatcher);


        // work on copies so the selection does not touch the client's channel list
        Iterator iterator = ChatClient.instance.channelList.iterator();
        while (iterator.hasNext()) {
            ChannelInfo info = (ChannelInfo) iterator.next();

            // Each field is copied by assignment into a new ChannelInfo, so toggling selected on
            // the copy does not change the client's own entry.
            ChannelInfo item = new ChannelInfo();
            item.cid = info.cid;
            item.name = info.name;
            item.lastMsgType = info.lastMsgType;
            item.lastMsg = info.lastMsg;
            item.fid = info.fid;
            item.unread = info.unread;
            item.alias = info.alias;
            item.deleteTime = info.deleteTime;
            item.lastTime = info.lastTime;
            item.isHint = info.isHint;
            item.departName = info.departName;
            item.members = info.members;
            item.avatar = info.avatar;
            channels.add(item);
        }

        recyclerView = (RecyclerView) findViewById(ViewIds.channelRecyclerView);

        adapter = new ConversationAdapter(this, channels);
        adapter.setOnItemClickListener(new ConversationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, Object item) {
                // The channel is read from the row view's tag, and tapping the same row twice
                // returns it to unselected.
                ChannelInfo channel = (ChannelInfo) itemView.getTag();
                channel.selected = !channel.selected;
                if (adapter != null) {
                    // The whole list is redrawn so the changed row shows its new selection state.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.channelEditingMenu, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        final ArrayList selectedIds = new ArrayList();

        if (id == ViewIds.actionHideChannels) {
            // Nothing is hidden until the user confirms; cancelling leaves the selection and the
            // screen as they were.
            FileUtils.showConfirmDialogWithCancel(this, getAppString(AppResourceIds.confirmTitle), getAppString(AppResourceIds.hideChannelsMessage), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Every copy is checked, not only the ones matching the current filter, so a
                    // channel selected before the search text changed is still hidden.
                    for (int i = 0; i < channels.size(); i++) {
                        if (((ChannelInfo) channels.get(i)).selected) {
                            if (selectedIds.indexOf(((ChannelInfo) channels.get(i)).cid) < 0) {
                                ChatClient.instance.hideChannel(((ChannelInfo) channels.get(i)).cid);
                            }
                        }
                    }
                    // The screen closes only after the hide requests are sent, from inside the
                    // confirm callback.
                    finish();
                }
            });
        }

        if (id == ViewIds.actionLoadLatest) {
            // The message requests run 250 ms later, while finish() below is called right away, so
            // the screen starts closing before the requests go out.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < channels.size(); i++) {
                                if (((ChannelInfo) channels.get(i)).selected) {
                                    if (selectedIds.indexOf(((ChannelInfo) channels.get(i)).cid) < 0) {
                                        // One request per selected channel id, with the same fixed
                                        // arguments for each.
                                        ChatClient.instance.requestMessages(((ChannelInfo) channels.get(i)).cid, 0L, "latest", true, 0);
                                    }
                                }
                            }
                        }
                    });
                }
            }, 250L); // Setting to 0.25 seconds
            finish();
        }


        // Both handled actions still fall through to the superclass, and its result is what gets
        // returned.
        return super.onOptionsItemSelected(item);
    }
}
