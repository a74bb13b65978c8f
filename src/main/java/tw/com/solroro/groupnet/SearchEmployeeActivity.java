/*
 * Searches employees as the user types and lists the results from
 * ChatClient.instance.employeeList, a list shared with ChatClient, in a RecyclerView. In
 * add-friend mode, row actions open a personal channel or send a friend request, and a toast
 * confirms the request once that employee shows up on a later data change. In member mode, rows
 * toggle a checked flag, and the submit menu item adds the checked employees to the group given by
 * the "cid" extra. The activity registers as ChatClient.contactListener so that onDataChanged
 * refreshes the screen, and it clears the shared list on create and on destroy.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.LayoutIds;
import app.core.MenuIds;
import app.core.ViewIds;
import listener.DataChangeListener;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tw.com.solroro.groupnet.Common.ListDividerDecoration;
import tw.com.solroro.groupnet.Common.TextSizes;

public class SearchEmployeeActivity extends AppCompatActivity implements DataChangeListener {
	public MemberAdapter2 adapter;
	public RecyclerView recyclerView ;
	public TextView emptyHintView;
	public TextView countView;
	public EditText searchInput;
	public TextWatcher searchWatcher;
	/**
	 * Read from the "isAddFriendMode" extra. True gives rows friend actions and no submit menu;
	 * false enables checking rows and submitting them to a group.
	 */
	public boolean addFriendMode=true;
	public String logTag="SearchEmployeeActivity";
    /**
     * Group id from the "cid" extra; submitting does nothing while it is 0 or less.
     */
    public int targetId=0;
    /**
     * aid of the employee last sent a friend request. onDataChanged shows a confirmation once that
     * aid appears in the list, then resets it to 0.
     */
    public int pendingNotifyId  = 0;
    public Menu optionsMenu;
    /**
     * Acts only in member mode, because the submit item is inflated only then.
     */
    private void updateMenuItemTitle(String newTitle) {
        if (!addFriendMode) {
            MenuItem menuItem = optionsMenu.findItem(ViewIds.submitAction);
            if (menuItem != null) {
                menuItem.setTitle(newTitle);
            }
        }
    }
	/**
	 * Called through ChatClient.contactListener when the shared list changes. It refreshes the
	 * adapter, shows results only while the search box has text, updates the count, and rewrites
	 * the submit title with the number of checked rows; for example, three checked rows give the
	 * submit text followed by " (3)".
	 */
	@Override
	public void onDataChanged() {
        adapter.notifyDataSetChanged();

        if (searchInput.length()>0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyHintView.setVisibility(View.INVISIBLE);
            countView.setVisibility(View.VISIBLE);
        }else{
            recyclerView.setVisibility(View.INVISIBLE);
            emptyHintView.setVisibility(View.VISIBLE);
            countView.setVisibility(View.INVISIBLE);

        }

        if (addFriendMode) {
            for (int i = 0; i < ChatClient.instance.employeeList.size(); i++) {
                if (ChatClient.instance.employeeList.get(i).aid == pendingNotifyId) {
                    final int foundPosition = i;
                    // Cleared before the toast is posted so that later refreshes do not repeat it;
                    // the toast itself runs through runOnUiThread.
                    pendingNotifyId  = 0;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), ChatClient.instance.employeeList.get(foundPosition).name + " " + getResources().getString(AppResourceIds.friendAdded), Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
            }
        }
        countView.setText(String.valueOf(ChatClient.instance.employeeList.size()));
        int countChecked=0;
        for (int i=0;i<ChatClient.instance.employeeList.size();i++){
            if( ChatClient.instance.employeeList.get(i).checked )
                countChecked++;
        }
        updateMenuItemTitle(getResources().getString(AppResourceIds.submitMenu)+ " (" + String.valueOf(countChecked) + ")");
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.searchEmployee);

        countView=(TextView) findViewById(ViewIds.resultCount);
        emptyHintView=findViewById(ViewIds.emptyHint);
        String emptyString=getResources().getString(AppResourceIds.searchHintFirstLine)+"\n"+getResources().getString(AppResourceIds.searchHintSecondLine);
        emptyHintView.setText(emptyString);

		// Both extras are read through getExtras(), so the launching intent must carry a bundle.
		addFriendMode = getIntent().getExtras().getBoolean("isAddFriendMode");
        targetId = getIntent().getExtras().getInt("cid");
		// The list is shared through ChatClient, so it is emptied before this screen's searches
		// fill it.
		ChatClient.instance.employeeList.clear();

        searchInput=(EditText) findViewById(ViewIds.searchInput);

        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each non-empty change starts a new search whose results arrive through
                // onDataChanged. Emptying the box only hides the list; it does not clear it.
                if (charSequence.length() > 0) {
                    ChatClient.instance.searchEmployee(charSequence.toString());
                    emptyHintView.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.INVISIBLE);
                    emptyHintView.setVisibility(View.VISIBLE);
                    countView.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        searchInput.addTextChangedListener(searchWatcher);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
		// Registered so that search results report back here; onResume registers again.
		ChatClient.contactListener = this;
		if (addFriendMode) {
			setTitle(getResources().getString(AppResourceIds.addFriendTitle));
		}else{
			setTitle(getResources().getString(AppResourceIds.addMemberTitle));
		}
		recyclerView = (RecyclerView) findViewById(ViewIds.resultList);
		recyclerView.addItemDecoration(new ListDividerDecoration(this));
		adapter = new MemberAdapter2(this,ChatClient.instance.employeeList,addFriendMode);
		recyclerView.setVisibility(View.INVISIBLE);
		emptyHintView.setVisibility(View.VISIBLE);

		adapter.setListener(new MemberAdapter2.OnMemberActionListener() {
			@Override
			public void onItemClick(View view, Object obj) {
				int pos = (Integer) obj;
			}
			@Override
			public void onSecondaryClick(View view, Object obj) {
				int pos = (Integer) obj;
				if (addFriendMode) {
                    ChatClient.instance.createPersonalChannel(ChatClient.instance.employeeList.get(pos).aid, ChatClient.instance.employeeList.get(pos).name);
                }
			}

			@Override
			public void onTertiaryClick(View view, Object obj) {
				int pos = (Integer) obj;
				if (addFriendMode) {
                    ChatClient.instance.addFriend(ChatClient.instance.employeeList.get(pos).aid);
                    pendingNotifyId = ChatClient.instance.employeeList.get(pos).aid;
                } else {

					// Flips the checked flag of the tapped row.
					ChatClient.instance.employeeList.get(pos).checked=ChatClient.instance.employeeList.get(pos).checked?false:true;
					adapter.notifyDataSetChanged();

				}
				int countChecked=0;
				for (int i=0;i<ChatClient.instance.employeeList.size();i++){
					if( ChatClient.instance.employeeList.get(i).checked )
						countChecked++;
				}
                updateMenuItemTitle(getResources().getString(AppResourceIds.submitMenu) + " (" + String.valueOf(countChecked) + ")");
			}
		});

		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters only while still the listener, so a newer screen that took over keeps its
		// registration; then the shared list is emptied.
		if (ChatClient.contactListener == this) {
			ChatClient.contactListener = null;
		}
		ChatClient.instance.employeeList.clear();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Together with cancelAlarm and connectSocket in onResume, this forms a pair around each
		// period the screen is visible.
		ChatClient.instance.scheduleNextAlarm();

	}

	@Override
	public void onResume() {
		super.onResume();
		ChatClient.instance.cancelAlarm();
		ChatClient.instance.connectSocket();
		ChatClient.contactListener = this;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!addFriendMode) {
			getMenuInflater().inflate(MenuIds.searchEmployee, menu);
		}
        // Stored even when nothing was inflated; updateMenuItemTitle looks items up only in member
        // mode.
        optionsMenu = menu;
		return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// If targetId is 0 or less, the tap is consumed and the screen stays open. Otherwise the
		// aids of the checked rows go to addGroupMembers for targetId when at least one row is
		// checked, and the screen closes either way.
		if (item.getItemId() == ViewIds.submitAction){
            if (targetId <= 0) {
                return true;
            }
			ArrayList<Integer> members=new ArrayList<Integer>();
			for (int i=0;i<ChatClient.instance.employeeList.size();i++){
				if(ChatClient.instance.employeeList.get(i).checked)
                    members.add(ChatClient.instance.employeeList.get(i).aid);
			}
			if(members.size()>0) {
                int[] memberIdArray = new int[members.size()];
                for (int i=0; i < memberIdArray.length; i++) {
                    memberIdArray[i] = members.get(i);
                }
                ChatClient.instance.addGroupMembers(targetId, members);
            }
			finish();
			return true;
		}else
			return super.onOptionsItemSelected(item);
	}
}
