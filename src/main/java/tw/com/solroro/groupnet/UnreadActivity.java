/*
 * Lists who has read one message. onCreate clears the shared ChatClient.instance.readerList, binds
 * it to a TimedListAdapter along with the message timestamp, registers as readerListener, and
 * requests the readers by chat id, timestamp, sender id and message id. onDataChanged refreshes
 * the adapter on the UI thread.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.BaseActivity;
import app.core.ChatClient;
import app.core.TimedListAdapter;

import listener.DataChangeListener;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Read receipts of one message: who of the chat "cid" has read the message sent at "timestamp"
 * ("senderId", "mid" name it to the server), and how long after it was sent.
 */
public class UnreadActivity extends BaseActivity implements DataChangeListener {
    public int groupId;
    public long timestamp;
    public TimedListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unread);
        setTitle(getString(AppResourceIds.readStatus));

        groupId = getIntent().getIntExtra("cid", 0);
        // Any missing extra defaults to 0 and is sent to the server as such.
        timestamp = getIntent().getLongExtra("timestamp", 0L);
        int senderId = getIntent().getIntExtra("senderId", 0);
        long mid = getIntent().getLongExtra("mid", 0L);

        // Cleared before binding, so readers of a previously opened message never show here.
        ChatClient.instance.readerList.clear();
        adapter = new TimedListAdapter(this, ChatClient.instance.readerList, timestamp);
        RecyclerView list = findViewById(R.id.unreadList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        ChatClient.readerListener = this;
        ChatClient.instance.requestReaderList(groupId, timestamp, senderId, mid);
    }

    @Override
    public void onDataChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter reads the shared list directly, so a refresh is all that is needed
                // once it has been filled.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Checked so that a listener set by a newer screen stays in place.
        if (ChatClient.readerListener == this)
            ChatClient.readerListener = null;
    }
}
