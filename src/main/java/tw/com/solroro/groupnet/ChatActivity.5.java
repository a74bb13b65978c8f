package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.DownloadView;
import app.core.FileUtils;
import app.core.MenuIds;
import app.core.ViewIds;

import adapter.MessageAdapter;
import callback.CommentListener;
import callback.GroupItemListener;
import model.ChannelInfo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.android.api.JPushInterface;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity implements GroupItemListener, CommentListener {

    public ActivityResultLauncher activityLauncher;

    public int maxLength = 10000;

    /**
     * Chat partner channel ID
     */
    public int chatId = 0;

    public int chatCid = 0;

    public Menu optionsMenu;

    public FrameLayout bottomContainer;
    public LinearLayout bottomPanel;

    /**
     * These labels are read once, when the class is first loaded. MyApplication.instance must
     * already be set by then, and the text does not follow a later locale change.
     */
    public static String callerName = MyApplication.instance.getResources().getString(AppResourceIds.callerName);
    public static String labelDelete = MyApplication.instance.getResources().getString(AppResourceIds.labelDelete);
    public static String labelSave = MyApplication.instance.getResources().getString(AppResourceIds.labelSave);
    public static String labelPhoto = MyApplication.instance.getResources().getString(AppResourceIds.labelPhoto);
    public static String labelEdit = MyApplication.instance.getResources().getString(AppResourceIds.labelEdit);
    public static String copyLabel = MyApplication.instance.getResources().getString(AppResourceIds.copyLabel);


    public String draftText = "";

    public boolean isGroupChat = false;

    public static String defaultTitle = "";
    public static boolean debugEnabled = false;

    public EditText messageInput;

    public ImageView avatarView2;

    public TextView countView;

    public MessageAdapter messageAdapter;
    public RecyclerView messageList2;
    public Button actionButton, sendButton2;
    public RelativeLayout headerLayout;
    public LinearLayout footerLayout;
    public int newMessageCount = 0, unreadCount = 0;
    public boolean expandMode = false;
    public boolean encrypted = false;
    public boolean allowNote = false;
    public static int currentChatPosition;

    public DownloadView listener;

    public ArrayList itemList = new ArrayList<>();
    public RecyclerView memberList;
    public StickerAdapter adapter2;

    public FrameLayout actionPanel;

    public ArrayList photoPaths = new ArrayList<>();

    public int counter = 0;

    public int pendingLoadIndex = -1;

    public long lastClickTime2 = 0;
    public ArrayList completedUploads = new ArrayList<>();

    /**
     * 選單處理
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.chat, menu);
        // The menu is kept so later code can reach it outside the menu callbacks.
        optionsMenu = menu;
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Expanded and encrypted views never register as the global listener in onResume, so only
        // a plain chat clears the global channel state and saves its draft under chatId.
        if (!expandMode && !encrypted) {
            ChatClient.currentChannelId = 0;
            ChatClient.messageListener = null;
            ChatClient.instance.aliasMap.put(chatId, messageInput.getText().toString());
            // Only this channel's cached messages are cleared; other channels keep theirs.
            if (ChatClient.instance.channelMessages.containsKey(chatId)) {
                ChatClient.instance.channelMessages.get(chatId).clear();
            }
        }
    }

    public interface ActionCallback2 {
        void onAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.menuOptions) {
            if (encrypted) {
                return super.onOptionsItemSelected(item);
            }
            loadUserData(new ActionCallback2() {
                public void onAction() {
                    String[] emptyItems = {};
                    ArrayList comment = new ArrayList();

                    String account2 = getSearchKeyword(ChatActivity.this);
                    String name2 = getReplyText(ChatActivity.this);
                    String message = getForwardText(ChatActivity.this);
                    String title22 = getSearchKeyword2(ChatActivity.this);

                    // This finds the first digit-hyphen-digit run in the forward text. For "ext
                    // 1234-56", group 1 is "1234" and selects the number from extensionNumberMap,
                    // while group 2 "56" becomes the postfix.
                    Pattern pattern = Pattern.compile("(\\d+)-(\\d+)");
                    Matcher matcher = pattern.matcher(message);

                    String target = getResources().getString(AppResourceIds.extension);

                    String t_str;
                    String e_str;
                    String postfix;

                    if (matcher.find()) {
                        getLogTag(ChatActivity.this);
                        new StringBuilder().append(matcher.group(1)).append(" ").append(matcher.group(2));

                        t_str = ChatClient.instance.extensionNumberMap.get(matcher.group(1));
                        e_str = target + " " + matcher.group(1) + "-" + matcher.group(2);
                        postfix = matcher.group(2);
                    } else {
                        e_str = target + " " + getForwardText(ChatActivity.this);
                        t_str = "";
                        postfix = "";
                    }

                    String userAddition = getResources().getString(AppResourceIds.addFriend);
                    String chatRecord = getResources().getString(AppResourceIds.chatRecord);
                    String photoAlbum = getResources().getString(AppResourceIds.photoAlbum);

                    String voipCall = getResources().getString(AppResourceIds.voipCall);
                    String videoCall = getResources().getString(AppResourceIds.videoCall);
                    String sendNote = getResources().getString(AppResourceIds.sendNote);

                    String groupNotice = getResources().getString(AppResourceIds.groupNotice);

                    String importantMessage = getResources().getString(AppResourceIds.importantMessage);

                    // The row order is chat record, photo album, then group-only or one-to-one
                    // rows, with important message last.
                    comment.add(chatRecord);
                    comment.add(photoAlbum);

                    if (isGroupChat) {
                        comment.add(groupNotice);
                    } else {
                        comment.add(userAddition); // add to friend list
                        comment.add(e_str);

                        comment.add(sendNote);
                        if (ChatClient.isAllowVoIPService) {
                            comment.add(voipCall);
                        }
                        if (ChatClient.isAllowVideoOverIPService) {
                            comment.add(videoCall);
                        }
                    }
                    // Important messages are offered only for plain chats, matching the later
                    // recoverImportantChannelMessage call on chatId.
                    if (!encrypted && !expandMode) {
                        comment.add(importantMessage); // 讀取重要訊息
                    }

                    String[] items = (String[]) comment.toArray(emptyItems);

                    // The dialog is built only while the activity is alive, since a dialog needs a
                    // live window once the loadUserData callback runs.
                    if (ChatActivity.this == null || ChatActivity.this.isFinishing() || ChatActivity.this.isDestroyed()) {
                    } else {
                        androidx.appcompat.app.a_2.a_3 builder = new androidx.appcompat.app.a_2.a_3(ChatActivity.this);
                        // Only one-to-one chats get a title, built as reply text plus keyword in
                        // brackets.
                        if (!isGroupChat) builder.s(name2 + " [ " + title22  + " ]");
                        builder.g(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Rows are identified by their label text, not by position,
                                // because the list changes with group mode and service flags. Each
                                // check is a separate if, so a label equal to two resources would
                                // run both branches.
                                if (items[which].equals(e_str)) {
                                    // An empty forward text shows the no-extension alert and stops
                                    // before any dial attempt.
                                    if (message.equals("")) {
                                        if (ChatActivity.this == null || ChatActivity.this.isFinishing() || ChatActivity.this.isDestroyed()) {

                                        } else {
                                            androidx.appcompat.app.a_2.a_3 alertbox = new androidx.appcompat.app.a_2.a_3(ChatActivity.this);
                                            alertbox.d(true);
                                            alertbox.s(getResources().getString(AppResourceIds.noExtensionMessage));
                                            alertbox.o(getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                }
                                            });
                                            alertbox.u();
                                        }

                                        return;
                                    }

                                    if (!t_str.equals("") && !e_str.equals("")) {


                                        // ACTION_CALL throws a SecurityException without
                                        // CALL_PHONE. Without that permission the code hands off
                                        // to startCameraCapture and returns without dialing.
                                        if (G.b_2.checkSelfPermission(ChatActivity.this.getApplicationContext(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                                            startCameraCapture(ChatActivity.this);
                                            return;
                                        }
                                        // android.intent.action.CALL need permission
                                        Intent intent = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + t_str + "," + postfix));
                                        startActivity(intent);
                                    }
                                }


                                if (items[which].equals(getResources().getString(AppResourceIds.sendNote))) {
                                    // Sending a note needs both an account and a name, otherwise
                                    // SendNotes would start without a recipient.
                                    if (account2.equals("") || name2.equals("")) {
                                        if (ChatActivity.this == null || ChatActivity.this.isFinishing() || ChatActivity.this.isDestroyed()) {

                                        } else {
                                            androidx.appcompat.app.a_2.a_3 alertbox = new androidx.appcompat.app.a_2.a_3(ChatActivity.this);
                                            alertbox.d(true);
                                            alertbox.s(getResources().getString(AppResourceIds.noAccountMessage));
                                            alertbox.o(getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                }
                                            });
                                            alertbox.u();
                                        }
                                        return;
                                    }
                                    Intent myIntent = new Intent();
                                    myIntent.setClass(ChatActivity.this, SendNotes.class);
                                    myIntent.putExtra("account", account2);
                                    myIntent.putExtra("name", name2);

                                    startActivity(myIntent);
                                }

                                if (items[which].equals(getResources().getString(AppResourceIds.groupNotice))) {
                                    Intent myIntent = new Intent();
                                    myIntent.setClass(ChatActivity.this, SendNotes.class);
                                    myIntent.putExtra("cid", chatId);
                                    myIntent.putExtra("name", draftText);

                                    startActivity(myIntent);
                                }


                                if (items[which].equals(getResources().getString(AppResourceIds.voipCall))) {
                                    // With the busy check on, the server is asked about this cid
                                    // first. A call starts only when isBusy is false and
                                    // useLivekit is present and true. A missing isBusy, bad JSON
                                    // or a failed request starts nothing.
                                    if (ChatClient.isCheckVoIPTargetBusyFlag) {
                                        String getBusySignalAPI = ChatClient.currentServerUrl + ChatClient.apiPath + "getBusySignal";
                                        String[] params = new String[]{"cid", String.valueOf(chatId)};
                                        tw.com.solroro.groupnet.Common.DisposableTokenRequester.requestDisposableToken(getBusySignalAPI, params, new tw.com.solroro.groupnet.Common.DisposableTokenCallback() {
                                            public void onResponse(String response) {
                                                try {
                                                    JSONObject jsonObj = new JSONObject(response);
                                                    if (!jsonObj.isNull("isBusy")) {
                                                        if (jsonObj.getBoolean("isBusy")) {
                                                            // The busy alert goes through runOnUiThread so that
                                                            // it shows on the main thread whatever thread
                                                            // delivers the response.
                                                            runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    FileUtils.showAlertDialog(ChatActivity.this, ChatActivity.this.getString(AppResourceIds.targetBusy), FileUtils.getStringById(AppResourceIds.ok));
                                                                }
                                                            });
                                                        } else {
                                                            boolean useLivekit = false;
                                                            if (!jsonObj.isNull("useLivekit")) useLivekit = jsonObj.getBoolean("useLivekit");
                                                            if (useLivekit) {
                                                                startVideoRecording(ChatActivity.this);
                                                            }
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            public void onFailure() {
                                                // do nothing
                                            }
                                        });
                                    } else {
                                        //go pick up call directly.
                                        if (ChatClient.isAllowLivekitVoIPService) {
                                            startVideoRecording(ChatActivity.this);
                                        }
                                    }
                                }

                                if (items[which].equals(getResources().getString(AppResourceIds.videoCall))) {
                                    if (ChatClient.isCheckVoIPTargetBusyFlag) {
                                        String getBusySignalAPI = ChatClient.currentServerUrl + ChatClient.apiPath + "getBusySignal";
                                        String[] params = new String[]{"cid", String.valueOf(chatId)};
                                        tw.com.solroro.groupnet.Common.DisposableTokenRequester.requestDisposableToken(getBusySignalAPI, params, new tw.com.solroro.groupnet.Common.DisposableTokenCallback() {
                                            public void onResponse(String response) {
                                                try {
                                                    JSONObject jsonObj = new JSONObject(response);
                                                    if (!jsonObj.isNull("isBusy")) {
                                                        if (jsonObj.getBoolean("isBusy")) {
                                                            runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    FileUtils.showAlertDialog(ChatActivity.this, ChatActivity.this.getString(AppResourceIds.targetBusy), FileUtils.getStringById(AppResourceIds.ok));
                                                                }
                                                            });
                                                        } else {
                                                            boolean useLivekit = false;
                                                            if (!jsonObj.isNull("useLivekit")) useLivekit = jsonObj.getBoolean("useLivekit");
                                                            if (useLivekit) {
                                                                // go pickup Livekit call.
                                                                startLivekitCall(ChatActivity.this);
                                                            }
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            public void onFailure() {
                                                // do nothing
                                            }
                                        });
                                    } else {
                                        //go pick up call directly.
                                        if (ChatClient.isAllowLivekitVoIPService) {
                                            startLivekitCall(ChatActivity.this);
                                        }
                                    }
                                }


                                if (items[which].equals(getResources().getString(AppResourceIds.addFriend))) {
                                    // A page number of 0 or less adds no friend and shows no
                                    // toast.
                                    if (getPageNumber(ChatActivity.this) > 0) {
                                        ChatClient.instance.addFriend(getPageNumber(ChatActivity.this));
                                        Toast toast = Toast.makeText(getApplicationContext(), getReplyText(ChatActivity.this) + " " + getResources().getString(AppResourceIds.friendAdded), Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }

                                if (items[which].equals(getResources().getString(AppResourceIds.chatRecord))) {
                                    Intent myIntent = new Intent();
                                    myIntent.setClass(ChatActivity.this, SearchMessageActivity.class);
                                    myIntent.putExtra("cid", chatId);

                                    myIntent.putExtra("titleLabel", getResources().getString(AppResourceIds.chatRecord));
                                    myIntent.putExtra("isGroup", isGroupChat);
                                    myIntent.putExtra("isSearchMessageMode", true);

                                    startActivity(myIntent);
                                }

                                if (items[which].equals(getResources().getString(AppResourceIds.starMessages))) {
                                    Intent myIntent = new Intent();
                                    myIntent.setClass(ChatActivity.this, NoteListActivity.class);
                                    myIntent.putExtra("cid", chatCid);
                                    myIntent.putExtra("parentNoteID", newMessageCount);
                                    getPickLauncher(ChatActivity.this).launch(myIntent);
                                }

                                if (items[which].equals(getResources().getString(AppResourceIds.photoAlbum))) {
                                    Intent myIntent = new Intent();
                                    myIntent.setClass(ChatActivity.this, GalleryListActivity.class);
                                    myIntent.putExtra("cid", chatId);
                                    startActivity(myIntent);
                                }

                                if (items[which].equals(getResources().getString(AppResourceIds.importantMessage))) { // 讀取最近的重要訊息
                                    ChatClient.instance.recoverImportantChannelMessage(chatId);
                                }
                            }
                        });
                        builder.u();
                    }

                }
            });
        }


        // This uses activityLauncher, which must be registered before the menu can be used, and
        // then still falls through to the superclass handler.
        if (id == ViewIds.menuNotes) {
            Intent myIntent = new Intent();
            myIntent.setClass(this, NoteListActivity.class);
            myIntent.putExtra("cid", chatCid);
            myIntent.putExtra("parentNoteID", newMessageCount);
            activityLauncher.launch(myIntent);
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        if (messageAdapter != null) {
            messageAdapter.pause();
        }

        JPushInterface.onPause(ChatActivity.this);

        // For plain chats, leaving the screen marks no channel as current and schedules an alarm
        // of 120 * 1000 = 120000, which onResume cancels. The unsent input is kept in aliasMap
        // under chatId.
        if (!expandMode && !encrypted) {
            ChatClient.currentChannelId = 0;
            ChatClient.instance.scheduleAlarm(120 * 1000);

            ChatClient.instance.aliasMap.put(chatId, messageInput.getText().toString());
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are addressed by position, so the chat menu must keep at least two items in this
        // order.
        if (expandMode) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
        }

        // The encrypted check runs second, so when both modes are set it decides the visibility.
        // Item 0 shows only when unreadCount is 0.
        if (encrypted) {
            if (unreadCount == 0) {
                menu.getItem(0).setVisible(true);
            } else {
                menu.getItem(0).setVisible(false);
            }
            menu.getItem(1).setVisible(true);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (messageAdapter != null) {
            messageAdapter.resume();
        }

        if (!expandMode && !encrypted) {
            ChatClient.messageListener = ChatActivity.this;
            ChatClient.currentChannelId = chatId;
        }

        // The alarm and socket are handled for every mode, including expanded and encrypted views,
        // unlike the listener registration above.
        ChatClient.instance.cancelAlarm();
        ChatClient.instance.connectSocket();
        JPushInterface.onResume(ChatActivity.this);

        if (!expandMode && !encrypted) {

            ChannelInfo tmp = new ChannelInfo();
            tmp.channelId = chatId;
            // indexOf compares with equals, so the entry is found only if ChannelInfo equality
            // matches on channelId alone. If nothing is found, tss stays 0.
            int idx = ChatClient.instance.channelList.indexOf(tmp);

            long tss = 0;
            if (idx >= 0) {
                tss = ChatClient.instance.channelList.get(idx).timestamp;
            }

            // A positive click time earlier than the channel timestamp wins. For example, channel
            // timestamp 5000 and lastClickTime2 3000 give tss 3000; lastClickTime2 0 is ignored.
            if (lastClickTime2 > 0 && lastClickTime2 < tss) {
                tss = lastClickTime2;
            }
            // Only -2 or a non-negative value triggers a reload; the default -1 skips it, so
            // returning to the screen does not refetch unless a load was marked pending.
            if (pendingLoadIndex == -2 || pendingLoadIndex >= 0) {
                ChatClient.instance.requestViewTime(chatId);
                ChatClient.instance.requestMessages(chatId, tss, "upanddown", true, 0);
            }

            // A positive static currentChatPosition is a queued chat id. This screen finishes at
            // once, and 500 ms later a new ChatActivity opens for that id with the queued title
            // and group flag.
            if (currentChatPosition > 0) {

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent();
                        myIntent.setClass(ChatActivity.this, ChatActivity.class);
                        myIntent.putExtra("cid", currentChatPosition);
                        myIntent.putExtra("titleLabel", defaultTitle);
                        myIntent.putExtra("isGroup", debugEnabled);
                        startActivity(myIntent);

                        // The statics are cleared only after the intent has read them. Clearing
                        // them earlier would open the next chat with cid 0 and an empty title.
                        currentChatPosition = 0;
                        defaultTitle = "";
                        debugEnabled = false;
                    }
                }, 500);

                this.finish();
            } else if (currentChatPosition == -1) {
                currentChatPosition = 0;
                defaultTitle = "";
                debugEnabled = false;
                this.finish();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // The photo paths are saved under "PHOTOS" so the list survives recreation of the
        // activity.
        savedInstanceState.putStringArrayList("PHOTOS", photoPaths);
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Reads the hidden AccessibilityManager.isHighTextContrastEnabled() by reflection;
     * returns true when it cannot be read.
     */
    public boolean isHighTextContrastEnabled() {
        boolean enabled = true;
        AccessibilityManager accessibilityManager =
                (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);

        Class cls = accessibilityManager.getClass();
        String methodName = "isHighTextContrastEnabled";
        Method method = null;
        try {
            // If the method is missing, method stays null and the invoke below throws, which the
            // catch absorbs, so the result defaults to true.
            method = cls.getMethod(methodName);
        } catch (NoSuchMethodException e) {}

        try {
            Object obj = method.invoke(accessibilityManager);
            // A null or non-Boolean result also falls through to the default of true.
            if ((obj != null) && (obj instanceof Boolean)) {
                return ((Boolean) obj).booleanValue();
            }
        } catch (Exception e) {}

        return enabled;
    }
}
