/*
 * Builds a list of selectable members for the chat named in "cid". onCreate reads the extras,
 * wires the adapter's tap handler and the filter field, registers itself as
 * ChatClient.groupMemberListener and requests the chat's information. onDataChanged then rebuilds
 * members from ChatClient.instance.groupMemberList on the UI thread and re-applies the filter.
 * Taps flip TaggedUser.selected, and the Done menu item returns every selected entry of members.
 */
package tw.com.solroro.groupnet;

import app.core.BaseActivity;
import app.core.ChatClient;

import listener.DataChangeListener;

import model.GroupMember;
import model.TaggedUser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Lets the user pick members of the chat "cid": to mention them in a message, or, with
 * "isSearchMessageMode", as the senders a message search looks for (the user included then).
 * Users already chosen come in as "tagusers" and start ticked; Done returns the ticked ones as
 * "tagusers", in the order of the member list.
 */
public class TagUserActivity extends BaseActivity implements DataChangeListener {
    public int groupId;
    public boolean isSearchMessageMode;
    /**
     * The full list handed to the adapter; Done reads selected from every entry here, so ticked
     * members hidden by the filter are still returned.
     */
    public ArrayList<TaggedUser> members = new ArrayList<>();
    /**
     * Users chosen before this screen opened; only their aid is compared when ticking rows, and
     * the list stays empty when the extra is absent.
     */
    public ArrayList<TaggedUser> tagUsers = new ArrayList<>();
    public GroupMemberAdapter adapter;
    public EditText filterEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_user);
        setTitle(getString(R.string.chatb_tag_user_title));

        groupId = getIntent().getIntExtra("cid", 0);
        isSearchMessageMode = getIntent().getBooleanExtra("isSearchMessageMode", false);
        if (getIntent().hasExtra("tagusers"))
            tagUsers = getIntent().getParcelableArrayListExtra("tagusers");

        adapter = new GroupMemberAdapter(this, members);
        adapter.setListener(new GroupMemberAdapter.OnMemberClickListener() {
            @Override
            public void onMemberClick(View v, Object tag) {
                TaggedUser member = (TaggedUser) tag;
                // Each tap toggles, so tapping a row twice leaves it as it was.
                member.selected = !member.selected;
                adapter.notifyDataSetChanged();
            }
        });
        RecyclerView list = findViewById(R.id.tagUserList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        filterEdit = findViewById(R.id.tagUserFilter);
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change re-filters with the whole current text, not just the typed
                // characters.
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The listener is in place before the request goes out, so the answer's onDataChanged call
        // reaches this screen.
        ChatClient.groupMemberListener = this;
        ChatClient.instance.requestGroupInformation(groupId);
    }

    /** The chat's members arrived: lists them, ticking the users chosen before. */
    @Override
    public void onDataChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing first makes a repeated answer replace the rows instead of appending a
                // second copy.
                members.clear();
                for (GroupMember member : ChatClient.instance.groupMemberList) {
                    // Outside search mode the user's own aid is skipped; in search mode the user
                    // stays in the list as a possible sender.
                    if (!isSearchMessageMode && member.aid == ChatClient.myAid)
                        continue;
                    TaggedUser user = new TaggedUser();
                    user.aid = member.aid;
                    user.name = member.name;
                    user.avatar = member.avatar;
                    user.account = member.account;
                    user.permission = member.permission;
                    user.departName = member.departName;
                    // A linear scan per member, so n members and k earlier choices cost n×k
                    // comparisons; a duplicate aid in tagUsers only sets the same flag again.
                    for (TaggedUser chosen : tagUsers) {
                        if (chosen.aid == member.aid)
                            user.selected = true;
                    }
                    members.add(user);
                }
                // Re-applying the current filter text keeps a typed filter in force after the rows
                // are rebuilt.
                adapter.filter(filterEdit.getText().toString());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tag_user_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.tagUserDone) {
            // Collected in members order, not in the order the users were ticked.
            ArrayList<TaggedUser> chosen = new ArrayList<>();
            for (TaggedUser member : members) {
                if (member.selected)
                    chosen.add(member);
            }
            Intent data = new Intent();
            data.putParcelableArrayListExtra("tagusers", chosen);
            setResult(Activity.RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only while it still points here, so a listener registered by a newer screen
        // survives this one's destruction.
        if (ChatClient.groupMemberListener == this)
            ChatClient.groupMemberListener = null;
    }
}
