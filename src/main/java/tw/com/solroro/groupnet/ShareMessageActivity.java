/*
 * Takes in something to share and sends it to the chats the user picks. The input is text or one
 * or more files shared from another app, or chat or note messages forwarded from inside the app.
 * onCreate works out the share type and asks for storage permissions when files are involved. Each
 * file is uploaded through FileUtils, and the resulting message is stored in pendingMessage or
 * pendingMessages. Three tabs, each a PlaceholderFragment, list share targets held in static
 * ShareItem lists; reloadItems builds these from ChatClient's friend, group-channel and channel
 * lists. The Send menu item collects the selected chat ids, sends or forwards through ChatClient,
 * records a single target for ChatActivity and finishes.
 */
package tw.com.solroro.groupnet;

import listener.DataChangeListener;
import callback.ImportCallback;

import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import androidx.core.content.ContextCompat;

import app.core.AppResourceIds;
import app.core.BaseActivity;
import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.FilePathUtils;
import app.core.FileUtils;
import app.core.LayoutIds;
import app.core.MenuIds;
import app.core.ViewIds;

import model.ChannelInfo;
import model.ChatMessage2;
import model.ContactInfo;
import model.ShareItem;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareMessageActivity extends BaseActivity implements DataChangeListener
{
	/**
	 * Share intent kept so the file handler can run again from onPermissionResult once the
	 * permission prompt returns.
	 */
	public Intent pendingIntent;
	/**
	 * Message for a single shared file, set through setPendingMessage when the upload callback
	 * succeeds; when non-null, Send resends it to every selected group id.
	 */
	public ChatMessage2 pendingMessage;
	public String logTag = ShareMessageActivity.class.getSimpleName();
	/**
	 * Toggled by the select-all icon and passed to the share calls; when true, buildMessageJson
	 * prefixes each text with its sender name.
	 */
	public Boolean forwardedFlag = Boolean.valueOf(false);
	/**
	 * Read from the cid extra; zero or less makes Send treat the share as coming from another app,
	 * a positive value as a forward from that chat room.
	 */
	public int chatId = 0;
	public int realChatId = 0;
	/**
	 * Text from an external text share; stays empty when the intent had no EXTRA_TEXT.
	 */
	public String sharedText = "";
	public boolean noteMode = false; // 是否要針對記事(本機記錄)進行轉傳功能

	// Section Pager

	public SectionsPagerAdapter sectionsAdapter;
	public ViewPager viewPager;
	/**
	 * Static so the static setMenuTitle can reach the Send item from fragment click listeners;
	 * setMenuTitle uses it directly, so onCreateOptionsMenu must have set it first.
	 */
	public static Menu optionsMenu;

	// end Section Pager

	public ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
			new RequestMultiplePermissions(),
			this::onPermissionResult);
	/**
	 * Messages from a multi-file share, appended by each successful upload callback in the order
	 * the callbacks arrive.
	 */
	public ArrayList pendingMessages = new ArrayList();

	// tabs

	public static ProgressDialog progressDialog;
	/**
	 * Tab views, adapters and lists are static so the static PlaceholderFragment and countSelected
	 * can reach them; being static, they are shared by every instance of this activity.
	 */
	public static RecyclerView groupRecycler;
	public static ContactSearchAdapter groupAdapter;	// 聯絡人名單
	/**
	 * First-tab items built from friendList; an item whose groupId is 0 is treated as a one-to-one
	 * contact and counted by contactId instead of by chat id.
	 */
	public static ArrayList groupItems = new ArrayList();
	public static EditText groupSearchBox;
	public static TextWatcher groupSearchWatcher;

	public static RecyclerView friendRecycler;
	public static ContactCountAdapter friendAdapter;	// 好友群組名單
	/**
	 * Second-tab items built from groupChannelList, each flagged isGroup.
	 */
	public static ArrayList friendItems = new ArrayList();
	public static EditText friendSearchBox;
	public static TextWatcher friendSearchWatcher;

	public static RecyclerView noteRecycler;
	public static ContactBadgeAdapter noteAdapter;
	/**
	 * Third-tab items built from channelList; an entry equal to one already in groupItems or
	 * friendItems reuses that object, so its selected flag shows in both tabs.
	 */
	public static ArrayList noteItems = new ArrayList();
	public static EditText noteSearchBox;
	public static TextWatcher noteSearchWatcher;

	public ImageView selectAllIcon;

	/**
	 * True once the lists have been filled; onDataChanged uses it to rebuild only once after
	 * ChatClient reports the full initial data.
	 */
	public boolean dataLoaded = false;
	// end tabs

	public int shareType = 0;	// 標示要分享的類別, 0: 文字, 1: 單個檔案, 2: 多個檔案
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.activityShareMessage);

		// Registers for ChatClient data-change callbacks so onDataChanged can refill the lists;
		// onDestroy clears it only if it still points here.
		ChatClient.recentListener = this;
		// Resets the fields that the Send handler fills in for ChatActivity, so values from an
		// earlier share are not reused.
		ChatActivity.currentChatPosition = 0;
		ChatActivity.defaultTitle = "";
		ChatActivity.debugEnabled = false;

		/*
		 * get intent from other app
		 */
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		
		// ACTION_SEND carries one item: either of the two text types keeps the string, and any
		// other MIME type is handled as one file.
		if (Intent.ACTION_SEND.equals(action) && type != null)
		{
			if ("text/plain".equals(type))
			{
				//
				// share text
				//
				handleSharedText(intent);
			}
			else if ("text/*".equals(type))
			{
				handleSharedText(intent);
			}
			else
			{
				//
				// share file
				//
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
				progressDialog.setMessage(getAppString(AppResourceIds.processingMessage));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setProgress(0);
				shareType = 1;	// 要分享單個檔案, 設為1
				pendingIntent = intent;	// 把 intent 先存下來
				// When a permission is missing, checkStoragePermissions starts the prompt and
				// returns false; the upload then starts from onPermissionResult using
				// pendingIntent.
				if(checkStoragePermissions())	// 確認權限是否已允許, 若是則進行接下來的動作
				{
					handleSingleFile(intent);
				}
			}
		}
		else if (Intent.ACTION_SEND_MULTIPLE.equals(action))
		{
			//
			// share file(s)
			//
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
			progressDialog.setMessage(getAppString(AppResourceIds.processingMessage));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			shareType = 2;	// 要分享多個檔案, 設為2
			pendingIntent = intent;	// 把 intent 先存下來
			if(checkStoragePermissions() && pendingIntent != null)	// 確認權限是否已允許, 若是則進行接下來的動作
			{
				handleMultipleFiles(intent);
			}
		}

		//
		// get data from intent
		//
		chatId = getIntent().getExtras().getInt("cid");
		realChatId = getIntent().getExtras().getInt("realCid");

		// isNoteMode is optional; without it noteMode stays false and forwards use recentChatList
		// only.
		if(getIntent().getExtras().get("isNoteMode") != null)
		{
			noteMode = getIntent().getExtras().getBoolean("isNoteMode");
		}

		//
		// load contacts
		//
		if(ChatClient.instance.friendList != null && ChatClient.instance.friendList.size() > 0)
		{
			// Any non-empty ChatClient list is enough to build all three tabs now, since
			// reloadItems skips only null lists.
			reloadItems();
			dataLoaded = true;
		}
		else if(ChatClient.instance.groupChannelList != null && ChatClient.instance.groupChannelList.size() > 0)
		{
			reloadItems();
			dataLoaded = true;
		}
		else if(ChatClient.instance.channelList != null && ChatClient.instance.channelList.size() > 0)
		{
			reloadItems();
			dataLoaded = true;
		}
		else
		{
			// When all three lists are empty, the data is requested and onDataChanged fills the
			// tabs once it arrives.
			ChatClient.instance.requestInitialData();
		}

		//
		// set title
		//
		setTitle(getAppString(AppResourceIds.shareTitle));

		//
		// init toolbar
		//
		Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);

		// Create the adapter that will return a fragment for each of the three primary sections of the activity.
		sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		viewPager = (ViewPager) findViewById(ViewIds.viewPager);
		viewPager.setAdapter(sectionsAdapter);

		TabLayout tabLayout = (TabLayout) findViewById(ViewIds.tabLayout);
		// Tab labels come from SectionsPagerAdapter.getPageTitle.
		tabLayout.setupWithViewPager(viewPager);

		selectAllIcon = (ImageView) findViewById(ViewIds.selectAllButton);
		selectAllIcon.setOnClickListener(new View.OnClickListener()
		{
			// 切換 forwardedFlag 並更新圖示
			@Override
			public void onClick(View v)
			{
				if(forwardedFlag)
				{
					forwardedFlag = false;
					selectAllIcon.setImageResource(DrawableIds.selectAllOff);
				}
				else
				{
					forwardedFlag = true;
					selectAllIcon.setImageResource(DrawableIds.selectAllOn);
				}
			}
		});

		//
		// default to the third tab
		//
		viewPager.setCurrentItem(2);
	}

	@Override
	public void onDestroy()
	{
		// Clears the listener only if no newer share screen has replaced it, so that screen keeps
		// its callbacks.
		if(ChatClient.recentListener == this)
			ChatClient.recentListener = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(MenuIds.shareMenu, menu);
		optionsMenu = menu;
		// The title shows the number of distinct target chats; for example, a first-tab item and a
		// second-tab item both with groupId 7, plus one contact with groupId 0, give "(2)".
		setMenuTitle(getAppString(AppResourceIds.shareLabel) + " (" + countSelected() + ")");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Send collects the targets, builds the forward data, dispatches through ChatClient, hands
		// any single target to ChatActivity and closes the screen.
		if (id == ViewIds.menuSend)
		{
			ArrayList messageIds = new ArrayList();		// 需要轉發訊息的 id 陣列
			ArrayList searchMessageIds = new ArrayList();	// searchResultList 中訊息的 id 陣列
			ArrayList targetIds = new ArrayList();	// 需要被傳入訊息的群組/一對一朋友 id 陣列
			ArrayList contactTargetIds = new ArrayList();	// 從聯絡人清單選取的一對一聊天
			int GroupId = 0;
			// Selected first-tab items with groupId 0 are one-to-one contacts kept by contactId;
			// others go to targetIds, skipping ids already added, so a chat picked in two tabs is
			// counted once.
			for (int i = 0; i < groupItems.size(); i++)
			{
				if(((ShareItem)groupItems.get(i)).selected)
				{
					if(((ShareItem)groupItems.get(i)).groupId == 0)
					{
						contactTargetIds.add(((ShareItem)groupItems.get(i)).contactId);
					}
					else
					{
						if(targetIds.indexOf(((ShareItem)groupItems.get(i)).groupId) < 0)
						{
							targetIds.add(((ShareItem)groupItems.get(i)).groupId);
						}
					}
				}
			}
			// Second- and third-tab items only add group ids, with the same duplicate check.
			for (int i = 0; i < friendItems.size(); i++)
			{
				if(((ShareItem)friendItems.get(i)).selected)
				{
					if(targetIds.indexOf(((ShareItem)friendItems.get(i)).groupId) < 0)
					{
						targetIds.add(((ShareItem)friendItems.get(i)).groupId);
					}
				}
			}
			for (int i = 0; i < noteItems.size(); i++)
			{
				if(((ShareItem)noteItems.get(i)).selected)
				{
					if(targetIds.indexOf(((ShareItem)noteItems.get(i)).groupId) < 0)
					{
						targetIds.add(((ShareItem)noteItems.get(i)).groupId);
					}
				}
			}

			// Holds one JSON entry per text message per target, while every message, of any type,
			// adds its mid to messageIds; for example, 2 text messages and 3 targets give 6
			// entries.
			JSONArray messagesInfo = new JSONArray();
			if(noteMode)	// 是否要把本機記事(note)當作要進行轉傳的訊息來源
			{
				for(int i = 0; i < ChatClient.instance.recentChatList.size(); i++)
				{
					ChatMessage2 msgItem = (ChatMessage2) ChatClient.instance.recentChatList.get(i);
					messageIds.add(msgItem.mid);
					if(msgItem.type == ChatMessage2.MessageType.Text.getCode())
					{
						for(int j = 0; j < targetIds.size(); j++)
						{
							GroupId = (int)targetIds.get(j);
							JSONObject info = buildMessageJson(GroupId, msgItem);
							if(info != null)
							{
								messagesInfo.put(info);
							}
						}
					}
				}
				// Note mode adds the search results as well, keeping their ids apart in
				// searchMessageIds for shareNoteMessages.
				for(int i = 0; i < ChatClient.instance.searchResultList.size(); i++)
				{
					ChatMessage2 msgItem = (ChatMessage2) ChatClient.instance.searchResultList.get(i);
					searchMessageIds.add(msgItem.mid);
					if(msgItem.type == ChatMessage2.MessageType.Text.getCode())
					{
						for(int j = 0; j < targetIds.size(); j++)
						{
							GroupId = (int)targetIds.get(j);
							JSONObject info = buildMessageJson(GroupId, msgItem);
							if(info != null)
							{
								messagesInfo.put(info);
							}
						}
					}
				}
			}
			else	// 針對聊天訊息進行轉傳功能
			{
				for(int i = 0; i < ChatClient.instance.recentChatList.size(); i++)
				{
					ChatMessage2 msgItem = (ChatMessage2) ChatClient.instance.recentChatList.get(i);
					messageIds.add(msgItem.mid);
					if(msgItem.type == ChatMessage2.MessageType.Text.getCode())
					{
						for(int j = 0; j < targetIds.size(); j++)
						{
							GroupId = (int)targetIds.get(j);
							JSONObject info = buildMessageJson(GroupId, msgItem);
							if(info != null)
							{
								messagesInfo.put(info);
							}
						}
					}
				}
			}
			
			if(chatId <= 0)	// 非從聊天室分享, 表示是從其他程式分享
			{
				// Only one external branch runs: a single uploaded file first, then uploaded
				// files, then shared text.
				if(pendingMessage != null)	// 檔案分享, 需轉傳
				{
					for(int i = 0; i < targetIds.size(); i++)
					{
						// addPendingMessage is called once per target, and the message it returns
						// is what sendMessage sends to that chat.
						ChatMessage2 message = ChatClient.instance.addPendingMessage((int)targetIds.get(i), pendingMessage);
						ChatClient.instance.sendMessage((int)targetIds.get(i), message);
					}
				}
				else if(pendingMessages.size() > 0)
				{
					// Each uploaded file goes to each target, file by file; 3 files and 2 targets
					// make 6 sends.
					for (int i = 0; i < pendingMessages.size(); i++)
					{
						ChatMessage2 pendingMsg = (ChatMessage2)pendingMessages.get(i);
						for(int j = 0; j < targetIds.size(); j++)
						{
							ChatMessage2 message = ChatClient.instance.addPendingMessage((int)targetIds.get(j), pendingMsg);
							ChatClient.instance.sendMessage((int)targetIds.get(j), message);
						}
					}
				}
				else	// 從外部分享文字, 需轉傳
				{
					// External text is wrapped in a new Text message for each target; in note mode
					// it is posted as a note comment instead of a chat message.
					for(int i = 0; i < targetIds.size(); i++)
					{
						ChatMessage2 message = new ChatMessage2();
						message.type = ChatMessage2.MessageType.Text.getCode();
						message.message = sharedText;
						if(noteMode)
						{
							message = ChatClient.instance.addPendingNoteComment((int)targetIds.get(i), message);
							ChatClient.instance.sendNoteComment((int)targetIds.get(i), message);
						}
						else
						{
							message = ChatClient.instance.addPendingMessage((int)targetIds.get(i), message);
							ChatClient.instance.sendMessage((int)targetIds.get(i), message);
						}
						
					}
				}
			}
			else	// 從聊天室轉傳
			{
				// Chat-room forwards pass all message ids, both target lists, the forwarded flag
				// and the JSON text to ChatClient in one call.
				if(noteMode)
				{
					ChatClient.instance.shareNoteMessages(chatId, messageIds, searchMessageIds, targetIds, contactTargetIds, forwardedFlag, messagesInfo.toString());
				}
				else
				{
					ChatClient.instance.shareMessages(chatId, messageIds, targetIds, contactTargetIds, forwardedFlag, messagesInfo.toString());
				}
			}
			
			int sentItems = targetIds.size() + contactTargetIds.size();
			if(targetIds.size() == 1)	// 只選擇一個對象時, 記錄該對象的聊天室
			{
				// The single target's name is looked up across all three tabs; a later tab
				// overwrites an earlier match, so a third-tab entry wins.
				ChatActivity.currentChatPosition = (int)targetIds.get(0);
				// search contact/channel name for to be shared person
				for (int i = 0; i < groupItems.size(); i++)
				{
					// debugEnabled is false for a first-tab match, true for a second-tab match,
					// and follows isGroup for a third-tab match.
					if(((ShareItem)groupItems.get(i)).groupId == ChatActivity.currentChatPosition) {
						ChatActivity.defaultTitle = ((ShareItem) groupItems.get(i)).name;
						ChatActivity.debugEnabled = false;
					}
				}
				for (int i = 0; i < friendItems.size(); i++)
				{
					if(((ShareItem)friendItems.get(i)).groupId == ChatActivity.currentChatPosition) {
						ChatActivity.defaultTitle = ((ShareItem) friendItems.get(i)).name;
						ChatActivity.debugEnabled = true;
					}
				}
				for (int i = 0; i < noteItems.size(); i++)
				{
					if(((ShareItem)noteItems.get(i)).groupId == ChatActivity.currentChatPosition) {
						ChatActivity.defaultTitle = ((ShareItem) noteItems.get(i)).name;
						// 是否為群組
						if (((ShareItem) noteItems.get(i)).isGroup) {
							ChatActivity.debugEnabled = true;
						} else {
							ChatActivity.debugEnabled = false;
						}
					}
				}
			}
			else
			{
				// With zero or several targets, -1 and an empty title mark that no single chat was
				// chosen.
				ChatActivity.currentChatPosition = -1;
				ChatActivity.defaultTitle = "";
				ChatActivity.debugEnabled = false;
			}
			
			finish();	// 完成轉傳動作
			
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a per-target entry with cid, mid, uuid and message text; if building throws, it
	 * returns null and callers skip that entry.
	 */
	public final JSONObject buildMessageJson(int groupId, ChatMessage2 message) {
		try {
			JSONObject json = new JSONObject();
			String text = message.message;
			// forwardedFlag prefixes the sender. For example, senderName "A" and text "hi"
			// become "(轉傳自 A )\nhi".
			if(forwardedFlag) {
				text = "(轉傳自 " + message.senderName + " )\n" + text;
			}

			json.put("cid", groupId);
			json.put("mid", message.mid);
			json.put("uuid", message.uuid);
			json.put("message", text);
			return json;
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * One tab page; section_number 1, 2 or 3 picks which static recycler, adapter, search box and
	 * list the page wires up.
	 */
	public static class PlaceholderFragment extends Fragment
	{
		public PlaceholderFragment()
		{
		}

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment createInstance(int sectionNumber)
		{
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			// Kept in the arguments bundle so the section number is still there when the framework
			// re-creates the fragment.
			args.putInt("section_number", sectionNumber);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(LayoutIds.fragmentShareList, container, false);

			// Section 1 shows groupItems through ContactSearchAdapter; a number outside 1 to 3
			// returns the inflated view with nothing wired.
			if(getArguments().getInt("section_number") == 1)
			{
				groupRecycler = ((RecyclerView) view.findViewById(ViewIds.recyclerView));
				groupAdapter = new ContactSearchAdapter(getContext(), groupItems);
				groupSearchBox = view.findViewById(ViewIds.searchBox);
				// The box is cleared before the new watcher is attached, so this reset does not
				// trigger a filter call.
				groupSearchBox.setText("");
				groupSearchBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, tw.com.solroro.groupnet.Common.TextSizes.headingSize);
				groupSearchWatcher = new TextWatcher()
				{
					//
					// filter recycler view contents with search text
					//
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						if (groupAdapter != null)
							groupAdapter.filter(s.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					@Override
					public void afterTextChanged(Editable s)
					{
					}
				};
				groupSearchBox.addTextChangedListener(groupSearchWatcher);
				groupAdapter.setListener(new ContactSearchAdapter.OnContactClickListener()
				{
					@Override
					public void onItemClick(View view, Object viewModel)
					{
						ShareItem item = (ShareItem) view.getTag();
						// XOR with true flips the flag; all three adapters refresh because the
						// same item object may be listed in two tabs, and the Send title is then
						// recounted.
						item.selected ^= true;
						if (groupAdapter != null)
							groupAdapter.notifyDataSetChanged();
						if (friendAdapter != null)
							friendAdapter.notifyDataSetChanged();
						if (noteAdapter != null)
							noteAdapter.notifyDataSetChanged();
						updateMenuTitle(getAppString(AppResourceIds.shareLabel) + " (" + getSelectedCount() + ")");
					}
				});

				groupRecycler.setAdapter(groupAdapter);
				groupRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
			}
			else if(getArguments().getInt("section_number") == 2)
			{
				// Section 2 shows friendItems, the group channels, through ContactCountAdapter.
				friendRecycler = ((RecyclerView) view.findViewById(ViewIds.recyclerView));
				friendAdapter = new ContactCountAdapter(getContext(), friendItems);
				friendSearchBox = view.findViewById(ViewIds.searchBox);
				friendSearchBox.setText("");
				friendSearchBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, tw.com.solroro.groupnet.Common.TextSizes.headingSize);
				friendSearchWatcher = new TextWatcher()
				{
					//
					// filter recycler view contents with search text
					//
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						if (friendAdapter != null)
							friendAdapter.filter(s.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					@Override
					public void afterTextChanged(Editable s)
					{
					}
				};
				friendSearchBox.addTextChangedListener(friendSearchWatcher);
				friendAdapter.setListener(new ContactCountAdapter.OnContactClickListener()
				{
					@Override
					public void onItemClick(View view, Object viewModel)
					{
						ShareItem item = (ShareItem) view.getTag();
						// Same toggle, refresh of all three adapters and recount as the first tab.
						item.selected ^= true;
						if (groupAdapter != null)
							groupAdapter.notifyDataSetChanged();
						if (friendAdapter != null)
							friendAdapter.notifyDataSetChanged();
						if (noteAdapter != null)
							noteAdapter.notifyDataSetChanged();
						updateMenuTitle(getAppString(AppResourceIds.shareLabel) + " (" + getSelectedCount() + ")");
					}
				});

				friendRecycler.setAdapter(friendAdapter);
				friendRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
			}
			else if(getArguments().getInt("section_number") == 3)
			{
				// Section 3 shows noteItems, the tab onCreate selects by default, through
				// ContactBadgeAdapter.
				noteRecycler = (view.findViewById(ViewIds.recyclerView));
				noteAdapter = new ContactBadgeAdapter(getContext(), noteItems);
				noteSearchBox = view.findViewById(ViewIds.searchBox);
				noteSearchBox.setText("");
				noteSearchBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, tw.com.solroro.groupnet.Common.TextSizes.headingSize);
				noteSearchWatcher = new TextWatcher()
				{
					//
					// filter recycler view contents with search text
					//
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						if (noteAdapter != null)
							noteAdapter.filter(s.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					@Override
					public void afterTextChanged(Editable s)
					{
					}
				};
				noteSearchBox.addTextChangedListener(noteSearchWatcher);
				noteAdapter.setListener(new ContactBadgeAdapter.OnContactClickListener()
				{
					@Override
					public void onItemClick(View view, Object viewModel)
					{
						ShareItem item = (ShareItem) view.getTag();
						// Same toggle, shared refresh and recount as the other two tabs.
						item.selected ^= true;
						if (groupAdapter != null)
							groupAdapter.notifyDataSetChanged();
						if (friendAdapter != null)
							friendAdapter.notifyDataSetChanged();
						if (noteAdapter != null)
							noteAdapter.notifyDataSetChanged();
						updateMenuTitle(getAppString(AppResourceIds.shareLabel) + " (" + getSelectedCount() + ")");
					}
				});

				noteRecycler.setAdapter(noteAdapter);
				noteRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
			}

			return view;
		}
	}

	/*
	 * A pager adapter that returns the fragments
	 * corresponding to	each of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
	{
		public SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		/**
		 * Page positions 0 to 2 map to section numbers 1 to 3.
		 */
		@Override
		public Fragment getItem(int position)
		{
			// getItem is called to instantiate the fragment for the given page.
			return PlaceholderFragment.createInstance(position + 1);
		}

		@Override
		public int getCount()
		{
			// show 3 total pages.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Positions outside 0 to 2 get a null title.
			switch (position)
			{
				case 0:
					return getAppString(AppResourceIds.firstTabTitle);
				case 1:
					return getAppString(AppResourceIds.secondTabTitle);
				case 2:
					return getAppString(AppResourceIds.thirdTabTitle);
			}

			return null;
		}
	}

	/**
	 * Lets the upload callbacks dismiss the shared spinner.
	 */
	public static ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	/**
	 * Does nothing if the inflated menu has no Send item.
	 */
	public static void setMenuTitle(String title)
	{
		MenuItem item = optionsMenu.findItem(ViewIds.menuSend);
		if (item != null)
			item.setTitle(title);
	}

	/**
	 * Uses the same rules as the Send handler: distinct group ids across all tabs, plus one for
	 * each selected contact with groupId 0. The shown count therefore equals targetIds plus
	 * contactTargetIds there.
	 */
	public static int countSelected()
	{
		int count;
		ArrayList groupIds = new ArrayList();
		ArrayList contactIds = new ArrayList();
		for (int i = 0; i < groupItems.size(); i++)
		{
			if(((ShareItem) groupItems.get(i)).selected)
			{
				if(((ShareItem) groupItems.get(i)).groupId == 0)
				{
					contactIds.add(((ShareItem) groupItems.get(i)).contactId);
				}
				else
				{
					if(groupIds.indexOf(((ShareItem) groupItems.get(i)).groupId) < 0)
					{
						groupIds.add(((ShareItem) groupItems.get(i)).groupId);
					}
				}
			}
		}
		for (int i = 0; i < friendItems.size(); i++)
		{
			if(((ShareItem) friendItems.get(i)).selected)
			{
				if(groupIds.indexOf(((ShareItem) friendItems.get(i)).groupId) < 0)
				{
					groupIds.add(((ShareItem) friendItems.get(i)).groupId);
				}
			}
		}
		for (int i = 0; i < noteItems.size(); i++)
		{
			if(((ShareItem) noteItems.get(i)).selected)
			{
				if(groupIds.indexOf(((ShareItem) noteItems.get(i)).groupId) < 0)
				{
					groupIds.add(((ShareItem) noteItems.get(i)).groupId);
				}
			}
		}
		count = groupIds.size() + contactIds.size();
		
		return count;
	}

	public void handleSingleFile(Intent intent)
	{
		// With no EXTRA_STREAM uri nothing happens, and the screen stays open with no pending
		// file.
		Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri != null)
		{
			String path;
			// content uris are copied to a temporary file; an IOException leaves path null, which
			// leads to the error dialog.
			if ("content".equalsIgnoreCase(uri.getScheme()))
			{
				try {
					path = FileUtils.copyUriToTempFile(uri, getApplicationContext());
				} catch (IOException e) {
					e.printStackTrace();
					path = null;
				}
			}
			else if ("file".equalsIgnoreCase(uri.getScheme()) && isPrivateAppFile(uri.getPath()))
			{
				// file uris pointing into this app's own data directories are refused.
				path = null;
			}
			else
			{
				// Other schemes are resolved to a path, and the private-directory check is
				// repeated for file uris.
				path = FilePathUtils.getPath(this, uri);
				if (path != null && "file".equalsIgnoreCase(uri.getScheme()) && isPrivateAppFile(path))
				{
					path = null;
				}
			}

			// Any refusal or failure shows the error dialog, whose button closes the activity.
			if (path == null)
			{
				FileUtils.showConfirmDialog(this, getResources().getString(AppResourceIds.fileErrorTitle), getResources().getString(AppResourceIds.fileErrorMessage),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int button)
							{
								ShareMessageActivity.this.finish();
							}
						});
				return;
			}

			File sourceFile = new File(path);
			String fileName = sourceFile.getName();
			// The spinner stays up until the upload callback fires; on success the message becomes
			// pendingMessage for Send.
			progressDialog.show();
			FileUtils.uploadFileWithCallback(fileName, path, new ImportCallback()
			{
				@Override
				public void onImported(ChatMessage2 message, Boolean isFail)
				{
					getProgressDialog().dismiss();
					if (!isFail)
					{
						setPendingMessage(ShareMessageActivity.this, message);
					}
					else
					{
						FileUtils.showConfirmDialog(ShareMessageActivity.this, getResources().getString(AppResourceIds.fileErrorTitle),
								getResources().getString(AppResourceIds.fileErrorMessage), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int button)
									{
										ShareMessageActivity.this.finish();
									}
								});
					}
				}
			});
		}
	}

	public void handleMultipleFiles(Intent intent)
	{
		ArrayList imageUris = intent.getParcelableArrayListExtra(
				Intent.EXTRA_STREAM);
		// 分享檔案數超過30檔時不分享
		if(imageUris != null && imageUris.size() > 30)
		{
			FileUtils.showConfirmDialog(this, getResources().getString(AppResourceIds.tooManyFilesMessage), getResources().getString(AppResourceIds.shareLabel),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							ShareMessageActivity.this.finish();
						}
					});
			return;
		}

		// total is captured so the callbacks can tell when every upload has succeeded.
		if (imageUris != null && imageUris.size() > 0)
		{
			final int total = imageUris.size();

			progressDialog.show();
			String path;
			for (Object imageUri2 : imageUris)
			{
				Uri imageUri = (Uri) imageUri2;
				// A file uri inside app-private storage is refused at once. Otherwise the resolved
				// path is refused if private, and a path that cannot be resolved is taken from the
				// stream helper.
				if (imageUri != null && "file".equalsIgnoreCase(imageUri.getScheme()) && isPrivateAppFile(imageUri.getPath()))
				{
					path = null;
				}
				else
				{
					path = FilePathUtils.getPath(this, imageUri);
					if (path != null && isPrivateAppFile(path))
					{
						path = null;
					}
					else if (path == null)
					{
						path = FileUtils.getPathFromInputStreamUri(this, imageUri);
					}
				}
				// One unusable uri shows the error dialog and stops the loop, while uploads
				// already started keep running.
				if (path == null)
				{
					FileUtils.showConfirmDialog(this, getResources().getString(AppResourceIds.fileErrorTitle), getResources().getString(AppResourceIds.fileErrorMessage),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int button)
								{
									ShareMessageActivity.this.finish();
								}
							});
					return;
				}

				File sourceFile = new File(path);
				String fileName = sourceFile.getName();
				// Each upload has its own callback; the spinner closes when pendingMessages
				// reaches total, for example on the third success of three.
				FileUtils.uploadFileWithCallback(fileName, path, new ImportCallback()
				{
					@Override
					public void onImported(ChatMessage2 message, Boolean isFail)
					{
						if (message != null && !isFail)
						{
							pendingMessages.add(message);
							if (total == pendingMessages.size())
								getProgressDialog().dismiss();
						}
						else
						{
							// A failed upload or a null message closes the spinner and shows the
							// error dialog, whose button finishes the activity.
							getProgressDialog().dismiss();
							FileUtils.showConfirmDialog(ShareMessageActivity.this, getResources().getString(AppResourceIds.fileErrorTitle),
									getResources().getString(AppResourceIds.fileErrorMessage), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int button)
										{
											ShareMessageActivity.this.finish();
										}
									});
						}
					}
				});
			}
		}
	}

	/**
	 * A missing EXTRA_TEXT keeps the current value, which starts empty.
	 */
	public void handleSharedText(Intent intent)
	{
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (sharedText != null)
		{
			this.sharedText = sharedText;
		}
	}

	private static void updateMenuTitle(String title)
	{
		setMenuTitle(title);
	}

	// 判斷路徑是否位於本 App 的私有資料目錄內
	private boolean isPrivateAppFile(String path)
	{
		// A null path counts as private, so callers refuse it.
		if (path == null)
			return true;
		try {
			// Canonical paths resolve symlinks and ".." segments before comparison, so a path that
			// climbs back into the data directory is still caught.
			String canonical = new File(path).getCanonicalPath();
			// From API 24 the device-protected data directory is checked as well; a null entry is
			// skipped.
			String[] dirs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
					? new String[] { getApplicationInfo().dataDir, getApplicationInfo().deviceProtectedDataDir }
					: new String[] { getApplicationInfo().dataDir };
			for (String dir : dirs) {
				if (dir == null)
					continue;
				String base = new File(dir).getCanonicalPath();
				// Matching the base itself, or the base followed by a separator, keeps a sibling
				// such as "/data/app2" from counting as inside "/data/app".
				if (canonical.equals(base) || canonical.startsWith(base + File.separator))
					return true;
			}
			return false;
		} catch (IOException e) {
			// If canonicalization fails, the path is treated as private and refused.
			return true;
		}
	}
	
	private static int getSelectedCount()
	{
		return countSelected();
	}
	
	@Override
	public void onDataChanged()
	{
		// Until ChatClient reports full initial data, each change requests it again and rebuilds
		// from whatever is present; afterwards only the first change rebuilds.
		if(ChatClient.fullInitialDataLoaded == false)
		{
			ChatClient.instance.requestInitialData();
			dataLoaded = false;
			reloadItems();
		}
		else
		{
			if(dataLoaded == false)
			{
				dataLoaded = true;
				reloadItems();
			}
		}
	}
	
	public final void reloadItems()
	{
		// reload all items
		groupItems.clear();
		friendItems.clear();
		noteItems.clear();
		// First tab: each friend becomes an item with contactId from aid and groupId from cid.
		if(ChatClient.instance.friendList != null)
		for(ContactInfo item : (ArrayList<ContactInfo>) ChatClient.instance.friendList)
		{
			ShareItem itemNew = new ShareItem();
			itemNew.contactId = item.aid;
			itemNew.groupId = item.cid;
			itemNew.name = item.name;
			itemNew.avatar = item.avatar;
			itemNew.key = item.alias;
			itemNew.timestamp = item.timestamp;

			groupItems.add(itemNew);
		}
		// Second tab: each group channel becomes an item flagged isGroup.
		if(ChatClient.instance.groupChannelList != null)
		for(ChannelInfo item : (ArrayList<ChannelInfo>) ChatClient.instance.groupChannelList)
		{
			ShareItem itemNew = new ShareItem();
			itemNew.groupId = item.cid;
			itemNew.contactId = item.fid;
			itemNew.name = item.name;
			itemNew.avatar = item.avatar;
			itemNew.isGroup = true;
			itemNew.key = item.alias;
			itemNew.timestamp = item.lastTime;

			friendItems.add(itemNew);
		}
		if(ChatClient.instance.channelList != null)
		for(ChannelInfo item : (ArrayList<ChannelInfo>) ChatClient.instance.channelList)
		{
			ShareItem itemNew = new ShareItem();
			itemNew.groupId = item.cid;
			itemNew.contactId = item.fid;
			itemNew.name = item.name;
			itemNew.avatar = item.avatar;
			itemNew.isGroup = item.isGroup;
			itemNew.key = item.alias;
			itemNew.timestamp = item.lastTime;

			// A channel already present in the first or second tab reuses that object, matched
			// through ShareItem.equals, so selection stays linked across tabs; otherwise the new
			// item is added.
			int index = groupItems.indexOf(itemNew);
			if(index >= 0)
			{
				noteItems.add(groupItems.get(index));
				continue;
			}
			index = friendItems.indexOf(itemNew);
			if (index >= 0) {
				noteItems.add(friendItems.get(index));
			} else {
				noteItems.add(itemNew);
			}
		}
		// Tabs already created get resetFilter after the rebuild; adapters still null are built
		// later from these same lists.
		if(groupAdapter != null) {
			groupAdapter.resetFilter();
		}
		if(friendAdapter != null) {
			friendAdapter.resetFilter();
		}
		if(noteAdapter != null) {
			noteAdapter.resetFilter();
		}
	}

	/**
	 * Static helper called from the upload callback; returns its argument.
	 */
	private static ChatMessage2 setPendingMessage(ShareMessageActivity activity, ChatMessage2 pendingMessage) {
		activity.pendingMessage = pendingMessage;
		return pendingMessage;
	}

	// 檢查權限並詢問, 並等待使用者在彈跳視窗進行確認
	private boolean checkStoragePermissions()
	{
		boolean result = false;
		String[] permissionList = null;
		String[] permission = {
				Manifest.permission.READ_MEDIA_IMAGES,
				Manifest.permission.READ_MEDIA_AUDIO,
				Manifest.permission.READ_MEDIA_VIDEO
		};
		String[] permission1 = {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};

		// Only file shares, type 1 or 2, need permissions: API 33 and above uses the three
		// media-read permissions, and older versions use the external storage pair.
		if(shareType == 1 || shareType == 2)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				permissionList = permission;
			}
			else
			{
				permissionList = permission1;
			}
		}

		// No list means this is not a file share, so false is returned without a prompt.
		if(permissionList == null)
		{
			result = false;
		}
		else if(!hasPermissions(permissionList))
		{
			// The answer arrives later in onPermissionResult, which restarts the pending file
			// handling.
			permissionLauncher.launch(permissionList);
			result = false;
		}
		else
		{
			result = true;
		}

		return result;
	}

	// 確認權限是否已開啟
	private boolean hasPermissions(String[] permissions)
	{
		boolean result = false;
		if(permissions != null)
		{
			// Returns false at the first missing permission other than WRITE_EXTERNAL_STORAGE, so
			// a missing write grant alone still passes; a null array returns false.
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					// 未取得 WRITE_EXTERNAL_STORAGE 權限時不視為失敗
					if(!permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permission.endsWith("WRITE_EXTERNAL_STORAGE"))
					{
						return result;
					}
				}
			}
			result = true;
		}

		return result;
	}

	// 處理權限的回應
	private void onPermissionResult(Map<String, Boolean> isPermissionGranted)
	{
		// 權限已允許時, 進行接下來之動作
		if((isPermissionGranted.containsKey(Manifest.permission.READ_EXTERNAL_STORAGE)
				&& isPermissionGranted.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& isPermissionGranted.get(Manifest.permission.READ_EXTERNAL_STORAGE))
				|| !isPermissionGranted.containsValue(false))
		{
			// Reached when read storage was granted in a legacy request, or when no permission in
			// the result was denied. For example, a legacy result of read true and write false
			// passes, and so does an empty result map.
			switch(shareType)
			{
				case 1:	// 分享單個檔案
					// With no kept intent there is nothing to upload, so the screen closes.
					if(pendingIntent != null)
						handleSingleFile(pendingIntent);
					else
						finish();
					break;
				case 2:	// 分享多個檔案
					if(pendingIntent != null) {
						handleMultipleFiles(pendingIntent);
					}
					else
						finish();
					break;
			}
		}
		else	// 否則顯示拒絕訊息
		{
			// Other share types leave the message empty.
			String msg = "";
			switch(shareType)
			{
				case 1:	// 分享單個檔案
				case 2:	// 分享多個檔案
					msg = this.getResources().getString(AppResourceIds.storagePermissionMessage);
					break;
			}
			// The dialog's confirm button opens app settings through OpenSettingsListener.
			FileUtils.showConfirmDialogWithCancel(this, msg, this.getResources().getString(AppResourceIds.permissionSettingsText), new OpenSettingsListener(this));
		}
	}

	// 開啟App設定視窗, 可於此處設定權限
	public static void openAppSettings(final Context context) {
		// Targets this app's details page through a package uri. NEW_TASK lets a non-activity
		// context start it, while NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out
		// of history and the recents list.
		Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.setData(Uri.fromParts("package", context.getPackageName(), null));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(i);
	}

}
