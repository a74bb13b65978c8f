package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.DownloadView;
import app.core.DrawableIds;
import app.core.FileDownloadTask;
import app.core.FileUtils;
import app.core.LayoutIds;
import app.core.ViewIds;
import app.core.VisibleItemFinder;

import listener.CommentListener;
import listener.GroupItemListener;

import model.AttachmentState;
import model.ChannelInfo;
import model.ChatMessage;
import model.MessageComparator;
import model.Sticker;
import model.StickerCategory;
import model.TagUser;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import screenshot.ScreenshotListener;

import tw.com.solroro.groupnet.AgentWeb.BaseWebActivity;
import tw.com.solroro.groupnet.Common.MaxHeightRecyclerView;
import tw.com.solroro.groupnet.Common.TextSizes;

public class ChatActivity extends AppCompatActivity
        implements GroupItemListener, CommentListener {
    public static boolean hasSentMessage;
    public static int sessionCounter;
    public static String sessionText = "";
    public static boolean sessionFlag;
    /**
     * These titles are read when the class is first loaded, so MyApplication.instance must already
     * be set by then.
     */
    public static String modeTitle = MyApplication.instance.getResources().getString(AppResourceIds.modeTitle);
    public static String deleteTitle = MyApplication.instance.getResources().getString(AppResourceIds.delete);
    public static String optionTitle = MyApplication.instance.getResources().getString(AppResourceIds.optionTitle);
    public static String calendarShareTitle = MyApplication.instance.getResources().getString(AppResourceIds.shareToCalendar);
    public Menu optionsMenu;
    public FrameLayout stickerPreviewFrame;
    public int firstVisiblePosition;
    public ScreenshotListener screenshotListener;
    public RecyclerView stickerSearchList;
    public int lastVisiblePosition;
    public StickerSearchAdapter stickerSearchAdapter;
    public int visibleChildCount;
    public int totalItemCount;
    public RecyclerView announcementList;
    public LinearLayout announcementPanel;
    public TextView announcementHideText;
    public TextView announcementTitle;
    public RelativeLayout announcementToggle;
    public ImageView announcementArrow;
    public LinearLayout connectionBar;
    public TextView connectionText;
    public ChatMessage replyTarget;
    public Button sendButton;
    public LinearLayout sendArea;
    public Button attachButton;
    public Button stickerButton;
    public EditText inputText;
    public TextWatcher inputWatcher;
    public FrameLayout quotePanel;
    public ImageView quoteImage;
    public TextView quoteSender;
    public TextView quoteText;
    public ImageView quoteIcon;
    public ImageView quotePlayIcon;
    public ImageView quoteCloseButton;
    public FrameLayout tagPanel;
    public TextView tagText;
    public ImageView tagClearButton;
    public RelativeLayout titleBar;
    public LinearLayout selectionBar;
    public Button selectionCancelButton;
    public Button selectionConfirmButton;
    public MessageAdapter messageAdapter;
    public StickerAdapter stickerAdapter;
    public StickerCategoryAdapter categoryAdapter;
    public AnnouncementAdapter announcementAdapter;
    public FrameLayout inputArea;
    public String pendingFilePath;
    public DownloadView photoOverlay;
    public RecyclerView messageList;
    public RecyclerView stickerGrid;
    public ChatMessage pendingSticker;
    public RecyclerView categoryList;
    public LinearLayout stickerPanel;
    public ImageView stickerPreview;
    public ActivityResultLauncher activityLauncher;
    public ImageView stickerPreviewClose;
    public VisibleItemFinder positionFinder;
    public int chatId = 0;
    public int chatCid = 0;
    public String titleLabel = "";
    public boolean isGroupChat = false;
    public int noteId = 0;
    public int parentNoteId = 0;
    public boolean viewReady = false;
    public int openNoteId = 0;
    public boolean isSearchMode = false;
    public boolean isNoteMode = false;
    public boolean firstLoad = true;
    public String lastInput = "";
    public Boolean isRefreshing = Boolean.FALSE;
    public String logTag = "ChatActivity";
    public boolean keyboardShown = false;
    public boolean selectionStarted = false;
    public ArrayList taggedUsers = new ArrayList<>();
    public ArrayList photoUrls = new ArrayList<>();
    public int photoIndex = 0;
    public int unreadCount = 0;
    public String albumName = "ACMEIM";
    public String albumPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
            + File.separator + albumName;
    public String cameraPhotoPath = "";
    public long lastLoadTime = 0L;
    public boolean isLoadingMore = false;
    public int highlightPosition = -1;
    public long lastClickTime = 0L;
    public int initialMessageCount = 0;
    public boolean autoScroll = true;
    public boolean deleteMode = false;
    public boolean shareMode = false;
    public boolean calendarMode = false;
    public boolean noteListMode = false;
    public boolean galleryMode = false;
    public boolean markMode = false;
    public int reloadCount = 0;
    public long lastMessageTime = 0L;
    public boolean disableAppUpload = false;
    public boolean allowQuoteMessage = false;
    public boolean allowTagUser = false;
    public boolean allowMultimediaReply = false;
    public ArrayList selectedMessages = new ArrayList<>();
    public ArrayList selectedComments = new ArrayList<>();
    /**
     * The permission launcher is registered while the activity is constructed, before it reaches
     * STARTED, as the result API requires.
     */
    public ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> handlePermissionResult(this, result));

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityChat);
        // Registered in onCreate, before the activity starts. Launches made through it are
        // answered in handleActivityResult.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handleActivityResult(this, result));

        SharedPreferences pref = MyApplication.instance.getSharedPreferences("DATA", 0);
        disableAppUpload = pref.getBoolean("disableAppUploadFeatureFlag", false);
        allowQuoteMessage = pref.getBoolean("allowQuoteMessageFeatureFlag", false);
        allowTagUser = pref.getBoolean("allowTagUserFeatureFlag", false);
        allowMultimediaReply = pref.getBoolean("allowMultimediaReplyFeatureFlag", false);

        // The visibility is stored in ChatClient for other code to read, whatever its value. The
        // watermark is only added when it is above 0.
        if ((ChatClient.watermarkVisibility = pref.getInt("waterMarkVisibility", 0)) > 0) {
            addWatermark();
        }
        if (pref.getBoolean("enableScreenShotLogFlag", false)) {
            screenshotListener = new ScreenshotListener() {
                @Override
                public void onScreenshot(String mid) {
                    // Logs the ids of the messages that were on screen when the screenshot was taken.
                    ArrayList screenShotList = new ArrayList<>();
                    // Only messages whose marked flag is set are collected. The list text is
                    // logged even when empty, as "[]", and ids 5 and 9 are logged as "[5, 9]".
                    if (isSearchMode) {
                        if (ChatClient.instance.searchMessages.containsKey(chatId)) {
                            for (int i = 0; i < ((ArrayList) ChatClient.instance.searchMessages.get(chatId)).size(); i++) {
                                ChatMessage message = (ChatMessage) ((ArrayList) ChatClient.instance.searchMessages.get(chatId)).get(i);
                                if (message.marked) {
                                    screenShotList.add(Long.valueOf(message.messageId));
                                }
                            }
                        }
                        ChatClient.instance.addScreenShotLog(chatId, "Search", screenShotList.toString());
                    } else if (isNoteMode) {
                        if (ChatClient.instance.noteMessages.containsKey(chatId)) {
                            for (int i = 0; i < ((ArrayList) ChatClient.instance.noteMessages.get(chatId)).size(); i++) {
                                ChatMessage message = (ChatMessage) ((ArrayList) ChatClient.instance.noteMessages.get(chatId)).get(i);
                                if (message.marked) {
                                    screenShotList.add(Long.valueOf(message.messageId));
                                }
                            }
                        }
                        if (ChatClient.instance.noteComments.containsKey(chatId)) {
                            for (int i = 0; i < ((ArrayList) ChatClient.instance.noteComments.get(chatId)).size(); i++) {
                                ChatMessage message = (ChatMessage) ((ArrayList) ChatClient.instance.noteComments.get(chatId)).get(i);
                                if (message.marked) {
                                    screenShotList.add(Long.valueOf(message.messageId));
                                }
                            }
                        }
                        ChatClient.instance.addScreenShotLog(chatId, "Note", screenShotList.toString());
                    } else {
                        if (ChatClient.instance.channelMessages.containsKey(chatId)) {
                            for (int i = 0; i < ((ArrayList) ChatClient.instance.channelMessages.get(chatId)).size(); i++) {
                                ChatMessage message = (ChatMessage) ((ArrayList) ChatClient.instance.channelMessages.get(chatId)).get(i);
                                if (message.marked) {
                                    screenShotList.add(Long.valueOf(message.messageId));
                                }
                            }
                        }
                        ChatClient.instance.addScreenShotLog(chatId, "Chat", screenShotList.toString());
                    }
                }
            };
        }

        // getExtras() must not be null for any launch of this screen. A missing key leaves the
        // mode at false instead of reading the default from the bundle.
        if (getIntent().getExtras().get("isSearchMessageMode") != null) {
            isSearchMode = getIntent().getExtras().getBoolean("isSearchMessageMode");
            if (isSearchMode)
                findViewById(ViewIds.inputArea).setVisibility(View.GONE);
        }
        if (getIntent().getExtras().get("isNoteMode") != null) {
            isNoteMode = getIntent().getExtras().getBoolean("isNoteMode");
        }

        if (isSearchMode) {
            chatCid = chatId = getIntent().getExtras().getInt("cid");
            titleLabel = getIntent().getExtras().getString("titleLabel");
            isGroupChat = getIntent().getExtras().getBoolean("isGroup");

            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.channelId = chatId;
            int index = ChatClient.instance.channelList.indexOf(channelInfo);
            if (index >= 0) {
                ChannelInfo found = (ChannelInfo) ChatClient.instance.channelList.get(index);
            }

            // Search results for this channel are cleared each time the screen opens, so earlier
            // searches never show up here.
            if (!ChatClient.instance.searchMessages.containsKey(chatId)) {
                ChatClient.instance.searchMessages.put(chatId, new ArrayList<>());
            } else {
                ((ArrayList) ChatClient.instance.searchMessages.get(chatId)).clear();
            }
        }

        if (isNoteMode) {
            getWindow().setStatusBarColor(Color.parseColor("#5D4037"));
            chatCid = getIntent().getExtras().getInt("realCid");
            // From here on chatId holds the note id. The note's message, comment and
            // pending-comment lists are keyed by it, while chatCid keeps the channel id for
            // channel-level screens.
            noteId = chatId = getIntent().getExtras().getInt("nid");
            parentNoteId = getIntent().getExtras().getInt("parentNoteID");
            titleLabel = getIntent().getExtras().getString("titleLabel");
            isGroupChat = true;

            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.channelId = chatCid;
            int index = ChatClient.instance.channelList.indexOf(channelInfo);
            if (index >= 0) {
                ChannelInfo found = (ChannelInfo) ChatClient.instance.channelList.get(index);
            }

            // The note's messages, comments and pending comments start empty on every open, even
            // when lists for this note already exist.
            if (!ChatClient.instance.noteMessages.containsKey(chatId)) {
                ChatClient.instance.noteMessages.put(chatId, new ArrayList<>());
            } else {
                ((ArrayList) ChatClient.instance.noteMessages.get(chatId)).clear();
            }
            if (!ChatClient.instance.noteComments.containsKey(chatId)) {
                ChatClient.instance.noteComments.put(chatId, new ArrayList<>());
            } else {
                ((ArrayList) ChatClient.instance.noteComments.get(chatId)).clear();
            }
            if (!ChatClient.instance.pendingNoteComments.containsKey(chatId)) {
                ChatClient.instance.pendingNoteComments.put(chatId, new ArrayList<>());
            } else {
                ((ArrayList) ChatClient.instance.pendingNoteComments.get(chatId)).clear();
            }
        }

        titleBar = (RelativeLayout) findViewById(ViewIds.titleBar);
        selectionBar = (LinearLayout) findViewById(ViewIds.selectionBar);

        selectionCancelButton = (Button) findViewById(ViewIds.selectionCancel);
        selectionConfirmButton = (Button) findViewById(ViewIds.selectionConfirm);
        selectionCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSelectionBar(ChatActivity.this).setVisibility(View.GONE);
                getTitleBar(ChatActivity.this).setVisibility(View.VISIBLE);
                getMessageAdapter(ChatActivity.this).clearSelection();
                refreshSelectionState(ChatActivity.this);
                getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
            }
        });

        selectionConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The modes are checked one after another, not as alternatives. An early return on
                // an empty selection also skips every mode check below it.
                if (isDeleteMode(ChatActivity.this)) {
                    if (getSelectedMessages(ChatActivity.this).size() == 0)
                        return;

                    Activity activity = ChatActivity.this;
                    if (activity == null || activity.isFinishing() || activity.isDestroyed())
                        return;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                    builder.setCancelable(true);
                    builder.setTitle(getResources().getString(AppResourceIds.confirmDelete));
                    builder.setPositiveButton(getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getSelectionBar(ChatActivity.this).setVisibility(View.GONE);
                            getTitleBar(ChatActivity.this).setVisibility(View.VISIBLE);
                            getMessageAdapter(ChatActivity.this).clearSelection();
                            for (int i = 0; i < getSelectedMessages(ChatActivity.this).size(); i++) {
                                ChatMessage m = (ChatMessage) getSelectedMessages(ChatActivity.this).get(i);
                                // A message id above 0 means the server has stored the message, so
                                // it lives in the mode's loaded list. Anything else is still
                                // pending and is removed from the pending list. Only these
                                // in-memory lists change here.
                                if (m.messageId > 0L) {
                                    if (isSearchMode)
                                        ((ArrayList) ChatClient.instance.searchMessages.get(chatId)).remove(m);
                                    else if (isNoteMode)
                                        ((ArrayList) ChatClient.instance.noteComments.get(chatId)).remove(m);
                                    else
                                        ((ArrayList) ChatClient.instance.channelMessages.get(chatId)).remove(m);
                                } else {
                                    ((ArrayList) ChatClient.instance.pendingMessages.get(chatId)).remove(m);
                                }
                            }

                            // Every selection mode is switched off together after a delete, not
                            // only delete mode.
                            setDeleteMode(ChatActivity.this, false);
                            setShareMode(ChatActivity.this, false);
                            setCalendarMode(ChatActivity.this, false);
                            setNoteListMode(ChatActivity.this, false);
                            setGalleryMode(ChatActivity.this, false);
                            setMarkMode(ChatActivity.this, false);
                            refreshSelectionState(ChatActivity.this);
                            getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton(getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }

                if (isMarkMode(ChatActivity.this)) {
                    if (getSelectedMessages(ChatActivity.this).size() == 0)
                        return;

                    Context context = ChatActivity.this;
                    FileUtils.showConfirmDialogWithCancel(context, context.getString(AppResourceIds.confirmMark), getString(AppResourceIds.notice), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getSelectionBar(ChatActivity.this).setVisibility(View.GONE);
                            getTitleBar(ChatActivity.this).setVisibility(View.VISIBLE);
                            getMessageAdapter(ChatActivity.this).clearSelection();
                            // Earlier marks are dropped before the new ones are added. The ids are
                            // submitted in the comparator's order, not the order they were tapped.
                            ChatClient.instance.markedMessageIds.clear();

                            Collections.sort(getSelectedMessages(ChatActivity.this), new MessageComparator());
                            for (int i = 0; i < getSelectedMessages(ChatActivity.this).size(); i++) {
                                ChatClient.instance.markedMessageIds.add(Long.valueOf(((ChatMessage) getSelectedMessages(ChatActivity.this).get(i)).messageId));
                            }
                            ChatClient.instance.submitMarkedMessages(chatId, ChatClient.instance.markedMessageIds);

                            refreshSelectionState(ChatActivity.this);
                            getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                        }
                    });
                }

                if (isShareMode(ChatActivity.this)) {
                    if (getSelectedMessages(ChatActivity.this).size() == 0 && getSelectedComments(ChatActivity.this).size() == 0)
                        return;

                    getSelectionBar(ChatActivity.this).setVisibility(View.GONE);
                    getTitleBar(ChatActivity.this).setVisibility(View.VISIBLE);
                    getMessageAdapter(ChatActivity.this).clearSelection();
                    // The four shared lists are cleared first, so the share screen only sees this
                    // selection. Outside note mode the comment lists stay empty.
                    ChatClient.instance.shareMessageIds.clear();
                    ChatClient.instance.shareCommentIds.clear();
                    ChatClient.instance.shareMessages.clear();
                    ChatClient.instance.shareComments.clear();

                    Collections.sort(getSelectedMessages(ChatActivity.this), new MessageComparator());
                    Collections.sort(getSelectedComments(ChatActivity.this), new MessageComparator());
                    if (isNoteMode) {
                        for (int i = 0; i < getSelectedMessages(ChatActivity.this).size(); i++) {
                            ChatClient.instance.shareMessageIds.add(Long.valueOf(((ChatMessage) getSelectedMessages(ChatActivity.this).get(i)).messageId));
                            ChatClient.instance.shareMessages.add((ChatMessage) getSelectedMessages(ChatActivity.this).get(i));
                        }
                        for (int i = 0; i < getSelectedComments(ChatActivity.this).size(); i++) {
                            ChatClient.instance.shareCommentIds.add(Long.valueOf(((ChatMessage) getSelectedComments(ChatActivity.this).get(i)).messageId));
                            ChatClient.instance.shareComments.add((ChatMessage) getSelectedComments(ChatActivity.this).get(i));
                        }
                    } else {
                        for (int i = 0; i < getSelectedMessages(ChatActivity.this).size(); i++) {
                            ChatClient.instance.shareMessageIds.add(Long.valueOf(((ChatMessage) getSelectedMessages(ChatActivity.this).get(i)).messageId));
                            ChatClient.instance.shareMessages.add((ChatMessage) getSelectedMessages(ChatActivity.this).get(i));
                        }
                    }
                    // The share screen gets both ids, because in note mode realCid is the channel
                    // and cid is the note.
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, ShareMessageActivity.class);
                    intent.putExtra("realCid", chatCid);
                    intent.putExtra("cid", chatId);
                    intent.putExtra("isNoteMode", isNoteMode);
                    startActivity(intent);

                    refreshSelectionState(ChatActivity.this);
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                }
                if (isCalendarMode(ChatActivity.this)) {
                    if (getSelectedMessages(ChatActivity.this).size() == 0)
                        return;

                    getSelectionBar(ChatActivity.this).setVisibility(View.GONE);
                    getTitleBar(ChatActivity.this).setVisibility(View.VISIBLE);
                    getMessageAdapter(ChatActivity.this).clearSelection();
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < getSelectedMessages(ChatActivity.this).size(); i++) {
                        list.add(String.valueOf(((ChatMessage) getSelectedMessages(ChatActivity.this).get(i)).messageId));
                    }

                    // Ids are sent as one comma-separated string, for example "12,15,20" for three
                    // selected messages.
                    String mids = TextUtils.join(",", list);
                    OkHttpClient client = new OkHttpClient();
                    FormBody body = new FormBody.Builder()
                            .add("accessToken", ChatClient.accessToken)
                            .add("cid", String.valueOf(chatId))
                            .add("midsString", mids)
                            .build();
                    final Request request = new Request.Builder()
                            .url(ChatClient.currentServerUrl + ChatClient.apiPath + "shareCalendarCreate")
                            .post(body)
                            .build();
                    // Creates the calendar share, then opens its page with a one-time token.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(final Call call, final IOException e) {
                            getLogTag(ChatActivity.this);
                        }

                        @Override
                        public void onResponse(final Call call, final Response response) throws IOException {
                            if (!response.isSuccessful())
                                return;
                            // The body can be read only once, so it is copied to a string before
                            // closing.
                            String responseText = response.body().string();
                            response.body().close();
                            getLogTag(ChatActivity.this);
                            try {
                                JSONObject obj = new JSONObject(responseText);
                                if (!obj.isNull("data")) {
                                    final JSONObject data = obj.getJSONObject("data");
                                    if (!data.isNull("url")) {
                                        final String url = data.getString("url");
                                        OkHttpClient client = new OkHttpClient();
                                        FormBody body2 = new FormBody.Builder()
                                                .add("accessToken", ChatClient.accessToken)
                                                .build();
                                        final Request request2 = new Request.Builder()
                                                .url(ChatClient.currentServerUrl + ChatClient.apiPath + "getDisposableToken")
                                                .post(body2)
                                                .build();
                                        client.newCall(request2).enqueue(new Callback() {
                                            @Override
                                            public void onFailure(final Call call, final IOException e) {
                                                getLogTag(ChatActivity.this);
                                            }

                                            @Override
                                            public void onResponse(final Call call, final Response response) throws IOException {
                                                if (!response.isSuccessful())
                                                    return;
                                                String tokenText = response.body().string();
                                                response.body().close();
                                                getLogTag(ChatActivity.this);
                                                try {
                                                    JSONObject obj = new JSONObject(tokenText);
                                                    if (!obj.isNull("data")) {
                                                        final JSONObject data = obj.getJSONObject("data");
                                                        if (!data.isNull("accessTokenSHA256")) {
                                                            String accessTokenSHA256 = data.getString("accessTokenSHA256");
                                                            Intent intent = new Intent();
                                                            intent.setClass(ChatActivity.this, BaseWebActivity.class);
                                                            intent.putExtra("webURL", url);
                                                            intent.putExtra("webToken", accessTokenSHA256);
                                                            intent.putExtra("title", "");
                                                            startActivity(intent);
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    refreshSelectionState(ChatActivity.this);
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                }
                if (isNoteListMode(ChatActivity.this)) {
                    if (getSelectedMessages(ChatActivity.this).size() == 0 && getSelectedComments(ChatActivity.this).size() == 0)
                        return;

                    getSelectionBar(ChatActivity.this).setVisibility(View.GONE);
                    getTitleBar(ChatActivity.this).setVisibility(View.VISIBLE);
                    getMessageAdapter(ChatActivity.this).clearSelection();
                    ChatClient.instance.noteMessageIds.clear();
                    ChatClient.instance.noteCommentIds.clear();

                    Collections.sort(getSelectedMessages(ChatActivity.this), new MessageComparator());
                    Collections.sort(getSelectedComments(ChatActivity.this), new MessageComparator());

                    for (int i = 0; i < getSelectedMessages(ChatActivity.this).size(); i++) {
                        ChatClient.instance.noteMessageIds.add(Long.valueOf(((ChatMessage) getSelectedMessages(ChatActivity.this).get(i)).messageId));
                    }
                    for (int i = 0; i < getSelectedComments(ChatActivity.this).size(); i++) {
                        ChatClient.instance.noteCommentIds.add(Long.valueOf(((ChatMessage) getSelectedComments(ChatActivity.this).get(i)).messageId));
                    }
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, NoteListActivity.class);
                    intent.putExtra("cid", chatCid);
                    intent.putExtra("parentNoteID", noteId);
                    // Started through the result launcher, so the outcome of moving messages into
                    // a note comes back to handleActivityResult. Outside note mode noteId is 0,
                    // which is passed as the parent.
                    getActivityLauncher(ChatActivity.this).launch(intent);

                    refreshSelectionState(ChatActivity.this);
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                }
                if (isGalleryMode(ChatActivity.this)) {
                    if (getSelectedMessages(ChatActivity.this).size() == 0)
                        return;

                    getSelectionBar(ChatActivity.this).setVisibility(View.GONE);
                    getTitleBar(ChatActivity.this).setVisibility(View.VISIBLE);
                    getMessageAdapter(ChatActivity.this).clearSelection();
                    ChatClient.instance.galleryMessageIds.clear();
                    Collections.sort(getSelectedMessages(ChatActivity.this), new MessageComparator());

                    // In note mode the selection is cleared and the bar closed, but no gallery
                    // list is opened.
                    if (!isNoteMode) {
                        for (int i = 0; i < getSelectedMessages(ChatActivity.this).size(); i++) {
                            ChatClient.instance.galleryMessageIds.add(Long.valueOf(((ChatMessage) getSelectedMessages(ChatActivity.this).get(i)).messageId));
                        }
                        Intent intent = new Intent();
                        intent.setClass(ChatActivity.this, GalleryListActivity.class);
                        intent.putExtra("cid", chatId);
                        startActivity(intent);

                        refreshSelectionState(ChatActivity.this);
                        getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    }
                }
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        quotePanel = (FrameLayout) findViewById(ViewIds.quotePanel);
        quoteImage = (ImageView) findViewById(ViewIds.quoteImage);
        quoteSender = (TextView) findViewById(ViewIds.quoteSender);
        quoteText = (TextView) findViewById(ViewIds.quoteText);
        quoteIcon = (ImageView) findViewById(ViewIds.quoteIcon);
        quotePlayIcon = (ImageView) findViewById(ViewIds.quotePlayIcon);
        quoteCloseButton = (ImageView) findViewById(ViewIds.quoteClose);

        quoteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.subtitleSize);

        quoteCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuoteVisible(ChatActivity.this, Boolean.FALSE);
            }
        });

        tagPanel = (FrameLayout) findViewById(ViewIds.tagPanel);

        tagText = (TextView) findViewById(ViewIds.tagText);
        tagClearButton = (ImageView) findViewById(ViewIds.tagClear);
        tagClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTagUsers(ChatActivity.this);
            }
        });
        tagText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMessageInput(ChatActivity.this).clearFocus();
                final InputMethodManager inputMethodManager = (InputMethodManager) ChatActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getMessageInput(ChatActivity.this).getWindowToken(), 0);

                Intent intent = new Intent();
                intent.setClass(ChatActivity.this, TagUserActivity.class);
                intent.putExtra("cid", chatId);
                intent.putParcelableArrayListExtra("tagusers", getTagUsers(ChatActivity.this));
                startActivityForResult(intent, 151);
            }
        });

        messageList = (RecyclerView) findViewById(ViewIds.messageList);
        messageList.setVisibility(View.INVISIBLE);
        stickerGrid = (RecyclerView) findViewById(ViewIds.stickerGrid);
        categoryList = (RecyclerView) findViewById(ViewIds.categoryList);
        stickerSearchList = (RecyclerView) findViewById(ViewIds.stickerSearchList);
        stickerPanel = (LinearLayout) findViewById(ViewIds.stickerPanel);
        stickerPreview = (ImageView) findViewById(ViewIds.stickerPreview);
        stickerPreviewClose = (ImageView) findViewById(ViewIds.stickerPreviewClose);
        stickerPreviewFrame = (FrameLayout) findViewById(ViewIds.stickerPreviewFrame);

        announcementPanel = (LinearLayout) findViewById(ViewIds.announcementPanel);
        announcementList = (MaxHeightRecyclerView) findViewById(ViewIds.announcementList);
        announcementHideText = (TextView) findViewById(ViewIds.announcementHide);
        announcementTitle = (TextView) findViewById(ViewIds.announcementTitle);
        announcementToggle = (RelativeLayout) findViewById(ViewIds.announcementToggle);
        announcementArrow = (ImageView) findViewById(ViewIds.announcementArrow);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        announcementList.setLayoutManager(layoutManager);

        announcementHideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatClient.instance.hideAnnouncements(chatId);
                getAnnouncementAdapter(ChatActivity.this).notifyDataSetChanged();
            }
        });

        announcementToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAnnouncementAdapter(ChatActivity.this).toggleExpanded();
                getAnnouncementAdapter(ChatActivity.this).notifyDataSetChanged();

                if (getAnnouncementAdapter(ChatActivity.this).isExpanded())
                    announcementArrow.setImageResource(DrawableIds.arrowUp);
                else
                    announcementArrow.setImageResource(DrawableIds.arrowDown);
            }
        });

        connectionText = (TextView) findViewById(ViewIds.connectionText);
        connectionBar = (LinearLayout) findViewById(ViewIds.connectionBar);
        connectionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on the bar are blocked for two seconds so repeated taps cannot start
                // overlapping reconnects.
                getConnectionBar(ChatActivity.this).setClickable(false);
                getConnectionText(ChatActivity.this).setText(getResources().getString(AppResourceIds.connecting));
                ChatClient.instance.reconnect();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getConnectionBar(ChatActivity.this).setClickable(true);
                            }
                        });
                    }
                }, 2000L);
            }
        });

        sendButton = (Button) findViewById(ViewIds.sendButton);
        sendArea = (LinearLayout) findViewById(ViewIds.sendArea);
        attachButton = (Button) findViewById(ViewIds.attachButton);
        stickerButton = (Button) findViewById(ViewIds.stickerButton);
        inputText = (EditText) findViewById(ViewIds.inputText);

        // Runs on every edit of the input, including the programmatic ones below.
        inputWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // A lone "@" in a group chat opens the tag picker.
                if (isTagUserEnabled(ChatActivity.this) && getMessageInput(ChatActivity.this).getText().toString().equals("@") && isGroupChat && !isNoteMode) {
                    // Clearing the text fires this listener again with an empty string, which
                    // clears the sticker suggestions before the tag picker opens.
                    getMessageInput(ChatActivity.this).setText("");
                    getMessageInput(ChatActivity.this).clearFocus();
                    final InputMethodManager inputMethodManager = (InputMethodManager) ChatActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getMessageInput(ChatActivity.this).getWindowToken(), 0);

                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, TagUserActivity.class);
                    intent.putExtra("cid", chatId);
                    startActivityForResult(intent, 151);
                    return;
                }

                // The results list is replaced on every change. Only text of 1 to 6 characters is
                // searched, matching sticker names by case-insensitive substring across all
                // categories, so "sMiL" matches "Smile_01". A sticker listed in two categories
                // shows up twice.
                ChatClient.instance.stickerSearchResults = new ArrayList<>();
                if (s.length() > 0 && s.length() < 7) {
                    for (int i = 0; i < ChatClient.instance.stickerCategories.size(); i++) {
                        StickerCategory category = (StickerCategory) ChatClient.instance.stickerCategories.get(i);
                        for (Sticker sticker : (ArrayList<Sticker>) category.stickers) {
                            if (sticker.name.toUpperCase().contains(s.toString().toUpperCase())) {
                                ChatClient.instance.stickerSearchResults.add(sticker);
                            }
                        }
                    }
                }
                if (ChatClient.instance.stickerSearchResults.size() > 0) {
                    // Any change to the input drops a sticker that was waiting for a confirming
                    // tap.
                    setPendingSticker(ChatActivity.this, null);
                    setHasStickerSuggestions(ChatActivity.this, true);
                    if (!isStickerPanelShown(ChatActivity.this))
                        showStickerSuggestions(ChatActivity.this);
                } else {
                    setPendingSticker(ChatActivity.this, null);
                    setHasStickerSuggestions(ChatActivity.this, false);
                    hideStickerSuggestions(ChatActivity.this);
                }
                if (getStickerSearchAdapter(ChatActivity.this) != null)
                    getStickerSearchAdapter(ChatActivity.this).notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
            }
        };
        inputText.addTextChangedListener(inputWatcher);
        inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
        if (disableAppUpload)
            attachButton.setVisibility(View.INVISIBLE);

        messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Keep the last message in view when the keyboard shrinks the list.
                if (isScrolledToBottom(ChatActivity.this) && bottom < oldBottom) {
                    // Waits 100 ms so the new layout is settled before scrolling.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isSearchMode)
                                        return;

                                    messageList.p1(messageList.getAdapter().getItemCount() - 1);
                                }
                            });
                        }
                    }, 100L);
                }
            }
        });
        inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focusing the input closes the sticker panel, so the keyboard and the panel never
                // show together.
                if (hasFocus) {
                    hideStickerPanel(ChatActivity.this);
                }
            }
        });

        View.OnClickListener sendListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text;
                if (getMessageInput(ChatActivity.this).getText().toString().equals(""))
                    text = "";
                else
                    text = getMessageInput(ChatActivity.this).getText().toString();
                if (text.equals(""))
                    return;
                // Text over the limit is rejected with an alert and stays in the input, so the
                // user can shorten it.
                if (text.length() > getMaxTextLength(ChatActivity.this)) {
                    FileUtils.showAlertDialog(ChatActivity.this, getResources().getString(AppResourceIds.textTooLong), getResources().getString(AppResourceIds.notice));
                    return;
                }
                ChatMessage message = new ChatMessage();
                message.type = ChatMessage.MessageType.Text.getCode();
                message.text = text;
                hasSentMessage = true;
                // Note comments are sent without a reply target. Only normal chats attach the
                // quoted message.
                if (isNoteMode) {
                    ChatMessage msg = ChatClient.instance.addPendingNoteComment(chatId, message);
                    ChatClient.instance.sendNoteComment(chatId, msg);
                } else {
                    applyReply(ChatActivity.this, message, true);
                    ChatMessage msg = ChatClient.instance.addPendingMessage(chatId, message);
                    ChatClient.instance.sendMessage(chatId, msg);
                }
                getMessageInput(ChatActivity.this).setText("");
                // The draft for this chat is cleared together with the input, so reopening the
                // chat does not bring back sent text.
                ChatClient.instance.inputDrafts.put(chatId, "");
            }
        };
        sendButton.setOnClickListener(sendListener);
        sendArea.setOnClickListener(sendListener);

        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View panel = stickerPanel;
                if (panel != null) {
                    if (panel.getVisibility() == View.VISIBLE) {
                        hideStickerPanel(ChatActivity.this);
                    } else {
                        getMessageInput(ChatActivity.this).clearFocus();
                        final InputMethodManager inputMethodManager = (InputMethodManager) ChatActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(getMessageInput(ChatActivity.this).getWindowToken(), 0);

                        // Give the keyboard time to close before the sticker panel opens.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Opening the panel always resets it to the recent stickers tab
                                // and deselects every category.
                                getCategoryAdapter(ChatActivity.this).setRecentSelected(true);
                                for (int i = 0; i < ChatClient.instance.stickerCategories.size(); i++) {
                                    ((StickerCategory) ChatClient.instance.stickerCategories.get(i)).selected = false;
                                }
                                ChatClient.instance.displayedStickers = ChatClient.instance.recentStickers;
                                getCategoryAdapter(ChatActivity.this).notifyDataSetChanged();
                                getStickerAdapter(ChatActivity.this).notifyDataSetChanged();
                                categoryList.p1(0);

                                if (ChatClient.instance.displayedStickers.size() > 0) {
                                    stickerGrid.p1(0);
                                }
                                showStickerPanel(ChatActivity.this);
                            }
                        }, 100L);
                    }
                }
            }
        });

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item order must match the switch cases below. Adding or moving an entry
                // without changing the cases opens the wrong action.
                final String[] items = {
                        getResources().getString(AppResourceIds.takePhoto),
                        getResources().getString(AppResourceIds.fromAlbum),
                        getResources().getString(AppResourceIds.file),
                        getResources().getString(AppResourceIds.privateFile),
                        getResources().getString(AppResourceIds.privateGallery),
                        getResources().getString(AppResourceIds.clear),
                        getResources().getString(AppResourceIds.export)
                };

                Activity activity = ChatActivity.this;
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    takePhoto(ChatActivity.this);
                                    break;
                                case 1:
                                    takeFromAlbum(ChatActivity.this);
                                    break;
                                case 2:
                                    takeFile(ChatActivity.this);
                                    break;
                                case 3:
                                    takePrivateFile(ChatActivity.this);
                                    break;
                                case 4:
                                    takePrivateGallery(ChatActivity.this);
                                    break;
                                case 5:
                                    takeClear(ChatActivity.this);
                                    break;
                                case 6:
                                    takeExport(ChatActivity.this, chatId, isNoteMode);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            }
        });

        // In a normal chat the message list key and the channel id are the same, so chatCid equals
        // chatId. In note mode chatId is the note id and chatCid the real channel id, and requests
        // and intents pick between them on that basis.
        if (!isNoteMode && !isSearchMode) {
            chatCid = chatId = getIntent().getExtras().getInt("cid");
            titleLabel = getIntent().getExtras().getString("titleLabel");
            isGroupChat = getIntent().getExtras().getBoolean("isGroup");

            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.channelId = chatId;
            int index = ChatClient.instance.channelList.indexOf(channelInfo);
            if (index >= 0) {
                ChannelInfo found = (ChannelInfo) ChatClient.instance.channelList.get(index);
            }

            if (getIntent().getExtras().get("nid") != null) {
                openNoteId = getIntent().getExtras().getInt("nid");
            }

            // A saved non-empty draft is put back into the input. Setting it fires the text
            // watcher, so a draft of one to six characters can bring up sticker suggestions.
            if (ChatClient.instance.inputDrafts.containsKey(chatId) && !((String) ChatClient.instance.inputDrafts.get(chatId)).equals("")) {
                inputText.setText((CharSequence) ChatClient.instance.inputDrafts.get(chatId));
            }
        }
        // The chat id is only final after the mode-specific blocks above and the normal-chat block
        // just before this, so the title and the adapters, which copy chatId at construction, must
        // be created here and not earlier.
        refreshTitle();
        announcementAdapter = new AnnouncementAdapter(this, chatId);
        announcementAdapter.setListener(new AnnouncementListener(this));
        announcementList.setAdapter(announcementAdapter);

        messageAdapter = new MessageAdapter(this, isSearchMode, isNoteMode);
        messageAdapter.cid = chatId;
        messageAdapter.isGroup = isGroupChat;
        messageAdapter.setOnItemClickListener(new MessageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Object position) {
                // The message comes from the clicked view's tag, and the position object is an
                // Integer row index, with -1 for the quoted part.
                final ChatMessage message = (ChatMessage) v.getTag();
                int index = (Integer) position;
                // Media URLs are built as server, upload path, "mediafile/", payload, "/",
                // content. The same pattern is used for quoted media with quotedDir and
                // quotedName.
                final String url = ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.payload + "/" + message.content;
                getLogTag(ChatActivity.this);
                new StringBuilder().append("onItemClick : text ").append(message.text);
                LinearLayout panel = stickerPanel;

                if (isDeleteMode(ChatActivity.this)) {
                    // In note mode the note's own rows cannot be picked for deletion, so only
                    // comments, and taps reported with index -1, get selected.
                    if (isNoteMode && index != -1 && index < ((ArrayList) ChatClient.instance.noteMessages.get(chatId)).size())
                        return;

                    message.selected = !message.selected;
                    if (message.selected)
                        getSelectedMessages(ChatActivity.this).add(message);
                    else
                        getSelectedMessages(ChatActivity.this).remove(message);
                    getSelectionTitle(ChatActivity.this).setText(getResources().getString(AppResourceIds.delete) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                if (isMarkMode(ChatActivity.this)) {
                    // Only rows within the size of the note's own message list can be marked.
                    if (index >= ((ArrayList) ChatClient.instance.noteMessages.get(chatId)).size())
                        return;

                    message.selected = !message.selected;
                    if (message.selected)
                        getSelectedMessages(ChatActivity.this).add(message);
                    else
                        getSelectedMessages(ChatActivity.this).remove(message);
                    getSelectionTitle(ChatActivity.this).setText(getResources().getString(AppResourceIds.mark) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                if (isNoteListMode(ChatActivity.this)) {
                    if (isNoteMode)
                        return;

                    // Moving to a note accepts only text, photo, file, audio, video and outer-link
                    // messages. Taps on any other type do nothing.
                    if (message.type != ChatMessage.MessageType.Text.getCode() &&
                            message.type != ChatMessage.MessageType.Photo.getCode() &&
                            message.type != ChatMessage.MessageType.File.getCode() &&
                            message.type != ChatMessage.MessageType.Audio.getCode() &&
                            message.type != ChatMessage.MessageType.Video.getCode() &&
                            message.type != ChatMessage.MessageType.OuterLink.getCode())
                        return;

                    message.selected = !message.selected;
                    if (message.selected)
                        getSelectedMessages(ChatActivity.this).add(message);
                    else
                        getSelectedMessages(ChatActivity.this).remove(message);
                    getSelectionTitle(ChatActivity.this).setText(getResources().getString(AppResourceIds.moveToNote) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                // In gallery mode non-photo taps are swallowed, so they never reach the
                // open-content branches below.
                if (isGalleryMode(ChatActivity.this)) {
                    if (message.type == ChatMessage.MessageType.Photo.getCode()) {
                        message.selected = !message.selected;
                        if (message.selected)
                            getSelectedMessages(ChatActivity.this).add(message);
                        else
                            getSelectedMessages(ChatActivity.this).remove(message);
                        getSelectionTitle(ChatActivity.this).setText(getResources().getString(AppResourceIds.addToGallery) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                        getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    }
                    return;
                }
                if (isShareMode(ChatActivity.this)) {
                    if (message.type != ChatMessage.MessageType.Text.getCode() &&
                            message.type != ChatMessage.MessageType.Photo.getCode() &&
                            message.type != ChatMessage.MessageType.File.getCode() &&
                            message.type != ChatMessage.MessageType.Audio.getCode() &&
                            message.type != ChatMessage.MessageType.Video.getCode() &&
                            message.type != ChatMessage.MessageType.OuterLink.getCode())
                        return;

                    boolean checked = !message.selected;
                    message.selected = checked;
                    if (isNoteMode) {
                        // In a note, the note's own messages and its comments are kept apart.
                        if (index != -1 && index < ((ArrayList) ChatClient.instance.noteMessages.get(chatId)).size()) {
                            if (message.selected)
                                getSelectedMessages(ChatActivity.this).add(message);
                            else
                                getSelectedMessages(ChatActivity.this).remove(message);
                        } else {
                            if (message.selected)
                                getSelectedComments(ChatActivity.this).add(message);
                            else
                                getSelectedComments(ChatActivity.this).remove(message);
                        }
                        getSelectionTitle(ChatActivity.this).setText(getResources().getString(AppResourceIds.share) + " (" + (getSelectedMessages(ChatActivity.this).size() + getSelectedComments(ChatActivity.this).size()) + ")");
                    } else {
                        if (checked)
                            getSelectedMessages(ChatActivity.this).add(message);
                        else
                            getSelectedMessages(ChatActivity.this).remove(message);
                        getSelectionTitle(ChatActivity.this).setText(getResources().getString(AppResourceIds.share) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    }
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                if (isCalendarMode(ChatActivity.this)) {
                    if (message.type != ChatMessage.MessageType.Text.getCode() &&
                            message.type != ChatMessage.MessageType.Photo.getCode() &&
                            message.type != ChatMessage.MessageType.File.getCode() &&
                            message.type != ChatMessage.MessageType.Audio.getCode() &&
                            message.type != ChatMessage.MessageType.Video.getCode() &&
                            message.type != ChatMessage.MessageType.OuterLink.getCode())
                        return;

                    message.selected = !message.selected;
                    if (message.selected)
                        getSelectedMessages(ChatActivity.this).add(message);
                    else
                        getSelectedMessages(ChatActivity.this).remove(message);
                    getSelectionTitle(ChatActivity.this).setText(getResources().getString(AppResourceIds.shareToCalendar) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                // In a normal group chat, tapping a sender's avatar adds that sender to the tag
                // list instead of opening anything.
                if (!isNoteMode && !isSearchMode && v.getId() == ViewIds.senderAvatar && isGroupChat) {
                    TagUser user = new TagUser();
                    user.userId = message.senderId;
                    user.userName = message.senderName;

                    getTagUsers(ChatActivity.this).add(user);
                    showTagUsers(ChatActivity.this, getTagUsers(ChatActivity.this));
                    return;
                }
                boolean failed = message.failed;
                if (failed) {
                    final String[] choices = {getResources().getString(AppResourceIds.resend), getResources().getString(AppResourceIds.delete)};

                    Activity activity = ChatActivity.this;
                    if (activity == null || activity.isFinishing() || activity.isDestroyed())
                        return;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                    builder.setTitle(getResources().getString(AppResourceIds.sendFailed));
                    builder.setItems(choices, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    message.failed = false;
                                    // A video is re-uploaded from its content field. Other media
                                    // use localPath, and only when it is not empty. Text and
                                    // stickers have no file and are sent again as messages.
                                    if (message.type == ChatMessage.MessageType.Video.getCode()) {
                                        FileUtils.uploadChatFile(message.text, message.content, chatId, message, isNoteMode, message.uploadFlag);
                                    } else if (!message.localPath.equals("")) {
                                        FileUtils.uploadChatFile(message.text, message.localPath, chatId, message, isNoteMode, message.uploadFlag);
                                    }
                                    if (message.type == ChatMessage.MessageType.Text.getCode() || message.type == ChatMessage.MessageType.Sticker.getCode()) {
                                        if (isNoteMode) {
                                            ChatClient.instance.sendNoteComment(chatId, message);
                                        } else {
                                            ChatClient.instance.sendMessage(chatId, message);
                                        }
                                    }
                                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                                    break;
                                case 1:
                                    // Deleting a failed message only removes it from the pending
                                    // list, because it was never stored on the server.
                                    if (isNoteMode)
                                        ((ArrayList) ChatClient.instance.pendingNoteComments.get(chatId)).remove(message);
                                    else
                                        ((ArrayList) ChatClient.instance.pendingMessages.get(chatId)).remove(message);
                                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                                    break;
                            }
                        }
                    });
                    builder.show();

                } else if (!failed && message.messageId > 0L && v.getId() == ViewIds.readStatus) {
                    // The read-status screen only exists for sent channel messages, never for note
                    // comments.
                    if (isNoteMode)
                        return;

                    ChatClient.instance.requestViewTime(chatId);
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, UnreadActivity.class);
                    intent.putExtra("cid", chatId);
                    intent.putExtra("timestamp", message.timestamp);
                    intent.putExtra("senderId", message.senderId);
                    intent.putExtra("mid", message.messageId);
                    startActivity(intent);

                } else if (index == -1 && message.quotedMessage.type == ChatMessage.MessageType.Text.getCode()) {
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, FullTextContentActivity.class);
                    intent.putExtra("message", message.quotedMessage.content);
                    startActivity(intent);

                } else if (!message.failed && message.messageId > 0L && message.type == ChatMessage.MessageType.Text.getCode() && message.truncated &&
                        (v.getId() == ViewIds.messageContent || v.getId() == ViewIds.messageBubble || v.getId() == ViewIds.messageText)) {
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, FullTextContentActivity.class);
                    intent.putExtra("message", message.text);
                    startActivity(intent);

                } else if (index == -1 && message.quotedMessage.type == ChatMessage.MessageType.Video.getCode()) {
                    String videoUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.quotedMessage.quotedDir + "/" + message.quotedMessage.quotedName;
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, VideoActivity.class);
                    intent.putExtra("url", videoUrl);
                    intent.putExtra("filename", message.text);
                    startActivity(intent);
                } else if (!message.failed && message.messageId > 0L && message.type == ChatMessage.MessageType.Video.getCode() &&
                        (v.getId() == ViewIds.messageContent || v.getId() == ViewIds.mediaThumbnail || v.getId() == ViewIds.messageBubble)) {
                    String videoUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.payload + "/" + message.content;
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, VideoActivity.class);
                    intent.putExtra("url", videoUrl);
                    intent.putExtra("filename", message.text);
                    startActivity(intent);
                } else if (index == -1 && message.quotedMessage.type == ChatMessage.MessageType.Audio.getCode()) {
                    String audioUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.quotedMessage.quotedDir + "/" + message.quotedMessage.quotedName;
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, AudioActivity.class);
                    intent.putExtra("url", audioUrl);
                    intent.putExtra("filename", message.quotedMessage.content);
                    startActivity(intent);
                } else if (!message.failed && message.messageId > 0L && message.type == ChatMessage.MessageType.Audio.getCode() &&
                        (v.getId() == ViewIds.messageContent || v.getId() == ViewIds.messageBubble)) {
                    String audioUrl = index == -1 ?
                            ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.quotedMessage.quotedDir + "/" + message.quotedMessage.quotedName :
                            ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.payload + "/" + message.content;
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, AudioActivity.class);
                    intent.putExtra("url", audioUrl);
                    intent.putExtra("filename", message.text);
                    startActivity(intent);
                } else if (index == -1 && message.quotedMessage.type == ChatMessage.MessageType.Photo.getCode()) {
                    getPhotoUrls(ChatActivity.this).clear();
                    setPhotoIndex(ChatActivity.this, 0);
                    final String photoUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.quotedMessage.quotedDir + "/" + message.quotedMessage.quotedName;
                    getPhotoUrls(ChatActivity.this).add(photoUrl);
                    setPhotoOverlay(ChatActivity.this, new DownloadView(ChatActivity.this));
                    getPhotoOverlay(ChatActivity.this).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    new ImageViewer.Builder<>(ChatActivity.this, getPhotoUrls(ChatActivity.this))
                            .setStartPosition(getPhotoIndex(ChatActivity.this))
                            .setImageChangeListener(getImageChangeListener(ChatActivity.this))
                            .setOnDismissListener(getDismissListener(ChatActivity.this))
                            .setOverlayView(getPhotoOverlay(ChatActivity.this))
                            .show();
                } else if (!message.failed && message.messageId > 0L && message.type == ChatMessage.MessageType.Photo.getCode() &&
                        (v.getId() == ViewIds.messageContent || v.getId() == ViewIds.mediaThumbnail || v.getId() == ViewIds.messageBubble)) {
                    // Show all photos of the chat, starting at the tapped one.
                    getPhotoUrls(ChatActivity.this).clear();
                    int photoPosition = 0;
                    // Builds the viewer list from every photo row in the current list, in row
                    // order, and starts at the tapped one. With photos at rows 2, 5 and 9, a tap
                    // on row 5 opens at viewer index 1. The tapped photo is matched by message id,
                    // not by row.
                    for (int i = 0; i < getMessageCount(ChatActivity.this); i++) {
                        ChatMessage item = FileUtils.getMessage(chatId, i, isSearchMode, isNoteMode);
                        if (item.type == ChatMessage.MessageType.Photo.getCode()) {
                            final String photoUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + item.payload + "/" + item.content;
                            getPhotoUrls(ChatActivity.this).add(photoUrl);

                            if (item.messageId == message.messageId)
                                setPhotoIndex(ChatActivity.this, photoPosition);
                            photoPosition++;
                        }
                    }
                    setPhotoOverlay(ChatActivity.this, new DownloadView(ChatActivity.this));
                    getPhotoOverlay(ChatActivity.this).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    new ImageViewer.Builder<>(ChatActivity.this, getPhotoUrls(ChatActivity.this))
                            .setStartPosition(getPhotoIndex(ChatActivity.this))
                            .setImageChangeListener(getImageChangeListener(ChatActivity.this))
                            .setOnDismissListener(getDismissListener(ChatActivity.this))
                            .setOverlayView(getPhotoOverlay(ChatActivity.this))
                            .show();

                } else if (index == -1 && message.quotedMessage.type == ChatMessage.MessageType.File.getCode()) {
                    String fileUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.quotedMessage.quotedDir + "/" + message.quotedMessage.quotedName;
                    new FileDownloadTask(ChatActivity.this,
                            fileUrl,
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), downloadFileName(message.quotedMessage.content)).executeOnExecutor(FileDownloadTask.executor);
                    Toast.makeText(ChatActivity.this, getResources().getString(AppResourceIds.downloadStarted), Toast.LENGTH_SHORT).show();

                } else if (!message.failed && message.type == ChatMessage.MessageType.File.getCode()) {
                    // A second tap while downloading only resets the flag.
                    AttachmentState state = message.attachmentState;
                    // A second tap while downloading only clears the flag and starts no new task.
                    // The state object is shared with the running task and the adapter.
                    if (state.downloading) {
                        state.downloading = false;
                        return;
                    }
                    state.downloading = true;

                    new FileDownloadTask(ChatActivity.this,
                            url,
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), downloadFileName(message.text), message.attachmentState, getMessageAdapter(ChatActivity.this)).executeOnExecutor(FileDownloadTask.executor);

                } else if (!message.failed && message.type == ChatMessage.MessageType.OuterLink.getCode()) {
                    String linkText = message.payload;
                    // Links that carry one of the two open-app markers are first offered to the
                    // matching app scheme. If no app handles it, the exception falls back to
                    // opening the link normally.
                    if (linkText.toLowerCase().contains("acmeopenapp=factorycloud".toLowerCase())) {
                        String uri = "acmefactorycloud://" + linkText;
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        try {
                            startActivity(i);
                        } catch (Exception e) {
                            openLink(ChatActivity.this, linkText);
                        }
                    } else if (linkText.toLowerCase().contains("acmeopenapp=mobileacme".toLowerCase())) {
                        String uri = "acmemobileacme://" + linkText;
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        try {
                            startActivity(i);
                        } catch (Exception e) {
                            openLink(ChatActivity.this, linkText);
                        }
                    } else {
                        openLink(ChatActivity.this, linkText);
                    }
                } else if (!message.failed && message.type == ChatMessage.MessageType.Note.getCode()) {
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, CommonChatActivity.class);
                    // The payload of a note or gallery message must hold an integer id. Otherwise
                    // parseInt throws.
                    intent.putExtra("nid", Integer.parseInt(message.payload));
                    intent.putExtra("isNoteMode", true);
                    intent.putExtra("parentNoteID", -1);
                    intent.putExtra("realCid", chatCid);
                    getActivityLauncher(ChatActivity.this).launch(intent);

                } else if (!message.failed && message.type == ChatMessage.MessageType.Gallery.getCode()) {
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, GalleryActivity.class);
                    intent.putExtra("gid", Integer.parseInt(message.payload));
                    startActivity(intent);

                } else if (!message.failed) {
                    ChatMessage.MessageType.DynamicForm.getCode();
                }
            }
        });
        // This second row-click handler gets the adapter position directly, so the note and
        // comment split uses that position, with no -1 case. Unlike the adapter handler, it lets
        // stickers be moved to a note, and in note mode it splits notes from comments instead of
        // ignoring the tap.
        messageList.j(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ChatMessage message = FileUtils.getMessage(chatId, position, isSearchMode, isNoteMode);
                if (message == null)
                    return;

                getLogTag(ChatActivity.this);
                new StringBuilder().append("onItemClick : text ").append(message.text);
                LinearLayout panel = stickerPanel;

                if (isDeleteMode(ChatActivity.this)) {
                    if (isNoteMode && position < ((ArrayList) ChatClient.instance.noteMessages.get(chatId)).size())
                        return;

                    message.selected = !message.selected;
                    if (message.selected)
                        getSelectedMessages(ChatActivity.this).add(message);
                    else
                        getSelectedMessages(ChatActivity.this).remove(message);
                    getSelectionTitle(ChatActivity.this).setText(getResources().getString(AppResourceIds.delete) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                if (isMarkMode(ChatActivity.this)) {
                    if (position >= ((ArrayList) ChatClient.instance.noteMessages.get(chatId)).size())
                        return;

                    message.selected = !message.selected;
                    if (message.selected)
                        getSelectedMessages(ChatActivity.this).add(message);
                    else
                        getSelectedMessages(ChatActivity.this).remove(message);
                    getSelectionTitle(ChatActivity.this).setText(getResources().getString(AppResourceIds.mark) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                if (isNoteListMode(ChatActivity.this)) {
                    if (message.type != ChatMessage.MessageType.Text.getCode() &&
                            message.type != ChatMessage.MessageType.Photo.getCode() &&
                            message.type != ChatMessage.MessageType.File.getCode() &&
                            message.type != ChatMessage.MessageType.Audio.getCode() &&
                            message.type != ChatMessage.MessageType.Video.getCode() &&
                            message.type != ChatMessage.MessageType.Sticker.getCode() &&
                            message.type != ChatMessage.MessageType.OuterLink.getCode())
                        return;

                    boolean checked = !message.selected;
                    message.selected = checked;
                    if (isNoteMode) {
                        if (position < ((ArrayList) ChatClient.instance.noteMessages.get(chatId)).size()) {
                            if (message.selected)
                                getSelectedMessages(ChatActivity.this).add(message);
                            else
                                getSelectedMessages(ChatActivity.this).remove(message);
                        } else {
                            if (message.selected)
                                getSelectedComments(ChatActivity.this).add(message);
                            else
                                getSelectedComments(ChatActivity.this).remove(message);
                        }
                    } else {
                        if (checked)
                            getSelectedMessages(ChatActivity.this).add(message);
                        else
                            getSelectedMessages(ChatActivity.this).remove(message);
                    }
                    getSelectionTitle(ChatActivity.this).setText(getResources().getString(AppResourceIds.moveToNote) + " (" + (getSelectedMessages(ChatActivity.this).size() + getSelectedComments(ChatActivity.this).size()) + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                if (isGalleryMode(ChatActivity.this)) {
                    if (message.type == ChatMessage.MessageType.Photo.getCode()) {
                        message.selected = !message.selected;
                        if (message.selected)
                            getSelectedMessages(ChatActivity.this).add(message);
                        else
                            getSelectedMessages(ChatActivity.this).remove(message);
                        getSelectionTitle(ChatActivity.this).setText(getResources().getString(AppResourceIds.addToGallery) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                        getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    }
                    return;
                }
                if (isShareMode(ChatActivity.this)) {
                    if (message.type != ChatMessage.MessageType.Text.getCode() &&
                            message.type != ChatMessage.MessageType.Photo.getCode() &&
                            message.type != ChatMessage.MessageType.File.getCode() &&
                            message.type != ChatMessage.MessageType.Audio.getCode() &&
                            message.type != ChatMessage.MessageType.Video.getCode() &&
                            message.type != ChatMessage.MessageType.OuterLink.getCode())
                        return;

                    boolean checked = !message.selected;
                    message.selected = checked;
                    if (isNoteMode) {
                        if (position < ((ArrayList) ChatClient.instance.noteMessages.get(chatId)).size()) {
                            if (message.selected)
                                getSelectedMessages(ChatActivity.this).add(message);
                            else
                                getSelectedMessages(ChatActivity.this).remove(message);
                        } else {
                            if (message.selected)
                                getSelectedComments(ChatActivity.this).add(message);
                            else
                                getSelectedComments(ChatActivity.this).remove(message);
                        }
                        getSelectionTitle(ChatActivity.this).setText(getResources().getString(AppResourceIds.share) + " (" + (getSelectedMessages(ChatActivity.this).size() + getSelectedComments(ChatActivity.this).size()) + ")");
                    } else {
                        if (checked)
                            getSelectedMessages(ChatActivity.this).add(message);
                        else
                            getSelectedMessages(ChatActivity.this).remove(message);
                        getSelectionTitle(ChatActivity.this).setText(getResources().getString(AppResourceIds.share) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    }
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                if (isCalendarMode(ChatActivity.this)) {
                    if (message.type != ChatMessage.MessageType.Text.getCode() &&
                            message.type != ChatMessage.MessageType.Photo.getCode() &&
                            message.type != ChatMessage.MessageType.File.getCode() &&
                            message.type != ChatMessage.MessageType.Audio.getCode() &&
                            message.type != ChatMessage.MessageType.Video.getCode() &&
                            message.type != ChatMessage.MessageType.OuterLink.getCode())
                        return;

                    message.selected = !message.selected;
                    if (message.selected)
                        getSelectedMessages(ChatActivity.this).add(message);
                    else
                        getSelectedMessages(ChatActivity.this).remove(message);
                    getSelectionTitle(ChatActivity.this).setText(getResources().getString(AppResourceIds.shareToCalendar) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                }
            }
        }));
        messageList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView list, final int newState) {
                super.onScrollStateChanged(list, newState);
                // Positions are recomputed only when the scroll state changes, not on every
                // scrolled pixel, so they reflect where a fling or drag ended.
                positionFinder = VisibleItemFinder.of(list);

                visibleChildCount = list.getChildCount();
                totalItemCount = positionFinder.getItemCount();
                firstVisiblePosition = positionFinder.findFirstVisiblePosition();
                lastVisiblePosition = positionFinder.findLastVisiblePosition();
                getLogTag(ChatActivity.this);
                new StringBuilder().append("First visible ").append(firstVisiblePosition);
                getLogTag(ChatActivity.this);
                new StringBuilder().append("total visible ").append(totalItemCount);
                getLogTag(ChatActivity.this);
                new StringBuilder().append("last visible ").append(lastVisiblePosition);
                // Load older messages at the top, at most once every two seconds.
                if (firstVisiblePosition == 0 && messageList.getVisibility() == View.VISIBLE) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // Repeated scroll-state changes at the top start at most one older-page load
                    // per two seconds. A change at 1500 ms after the last load is ignored. One at
                    // 2100 ms loads the next page and restarts the window.
                    if (currentTimeMillis - lastLoadTime > 2000L) {
                        lastLoadTime = System.currentTimeMillis();
                        loadOlderMessages(ChatActivity.this);
                    }
                }

                // This counts as the bottom only when the last row is visible. With 50 rows, a
                // last visible position of 49 gives 51 > 50, which is true. A last visible
                // position of 48 gives 50 > 50, which is false. The layout listener above reads
                // this flag to decide whether to follow new content.
                if (lastVisiblePosition + 2 > totalItemCount) {
                    setScrolledToBottom(ChatActivity.this, true);
                } else {
                    setScrolledToBottom(ChatActivity.this, false);
                }
            }

            @Override
            public void onScrolled(final RecyclerView list, final int dx, final int dy) {
                super.onScrolled(list, dx, dy);
            }
        });

        messageAdapter.setOnItemLongClickListener(new MessageAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, Object position) {
                int index = (Integer) position;
                // The message menu opens only when no selection mode is active. Returning false
                // leaves the long press unconsumed.
                if (!isDeleteMode(ChatActivity.this) && !isMarkMode(ChatActivity.this)
                        && !isGalleryMode(ChatActivity.this) && !isShareMode(ChatActivity.this)
                        && !isCalendarMode(ChatActivity.this) && !isNoteListMode(ChatActivity.this)) {
                    showMessageMenu(ChatActivity.this, v, index);
                }
                return false;
            }
        });

        inputArea = (FrameLayout) findViewById(ViewIds.inputArea);

        stickerAdapter = new StickerAdapter(this);
        stickerGrid.setAdapter(stickerAdapter);
        // The sticker grid shows four columns. The category and suggestion strips below are single
        // horizontal rows.
        GridLayoutManager gridManager = new GridLayoutManager(this, 4);
        stickerAdapter.setListener(new StickerAdapter.OnStickerClickListener() {
            @Override
            public void onStickerClick(int position) {
                getLogTag(ChatActivity.this);
                String.valueOf(position);

                ChatMessage content = new ChatMessage();
                // The position indexes whatever list is currently displayed, either the recent
                // stickers or the selected category.
                content.content = ((Sticker) ChatClient.instance.displayedStickers.get(position)).fileName;
                content.type = ChatMessage.MessageType.Sticker.getCode();

                // The first tap previews a sticker, a second tap on the same one sends it.
                if (getPendingSticker(ChatActivity.this) == null) {
                    setPendingSticker(ChatActivity.this, content);
                } else if (getPendingSticker(ChatActivity.this).content == content.content) {
                    ChatMessage latest;
                    if (isNoteMode) {
                        hasSentMessage = true;
                        latest = ChatClient.instance.addPendingNoteComment(chatId, content);
                        ChatClient.instance.sendNoteComment(chatId, latest);
                    } else {
                        hasSentMessage = true;
                        if (isMultimediaReplyAllowed(ChatActivity.this))
                            applyReply(ChatActivity.this, content, true);

                        latest = ChatClient.instance.addPendingMessage(chatId, content);
                        ChatClient.instance.sendMessage(chatId, latest);
                    }
                    // After sending, the preview is cleared, the panel is hidden and the pending
                    // messages are reset.
                    setPendingSticker(ChatActivity.this, null);
                    hideStickerPanel(ChatActivity.this);
                    ChatClient.instance.resetPendingMessages();
                    return;
                } else {
                    setPendingSticker(ChatActivity.this, content);
                }

                // Bundled stickers come from drawables, others are loaded from the server.
                String drawableName = content.content.replace(".png", "");
                int resId = getApplicationContext().getResources().getIdentifier(drawableName, "drawable", getApplicationContext().getPackageName());
                if (resId != 0) {
                    stickerPreview.setImageResource(resId);
                } else {
                    final String stickerUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "sticker/" + content.content;
                    Picasso.get().load(stickerUrl).into(stickerPreview);
                }
                stickerPreview.setVisibility(View.VISIBLE);
                stickerPreviewClose.setVisibility(View.VISIBLE);
                stickerPreviewFrame.setVisibility(View.VISIBLE);
            }
        });
        stickerGrid.setLayoutManager(gridManager);

        categoryAdapter = new StickerCategoryAdapter(this);
        categoryList.setAdapter(categoryAdapter);
        GridLayoutManager categoryManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        categoryAdapter.setListener(new StickerCategoryAdapter.OnCategoryClickListener() {
            @Override
            public void onCategoryClick(View view, int position) {
                getLogTag(ChatActivity.this);
                String.valueOf(position);

                getCategoryAdapter(ChatActivity.this).setRecentSelected(false);
                for (int i = 0; i < ChatClient.instance.stickerCategories.size(); i++) {
                    ((StickerCategory) ChatClient.instance.stickerCategories.get(i)).selected = false;
                }
                // Position 0 is the recent stickers tab, the categories follow it.
                if (position == 0) {
                    ChatClient.instance.displayedStickers = ChatClient.instance.recentStickers;
                    getCategoryAdapter(ChatActivity.this).setRecentSelected(true);
                } else {
                    // Category list indices are one behind adapter positions, so adapter position
                    // 3 shows category 2.
                    StickerCategory category = (StickerCategory) ChatClient.instance.stickerCategories.get(position - 1);
                    category.selected = true;
                    ChatClient.instance.displayedStickers = category.stickers;
                }
                getCategoryAdapter(ChatActivity.this).notifyDataSetChanged();
                getStickerAdapter(ChatActivity.this).notifyDataSetChanged();
            }
        });
        categoryList.setLayoutManager(categoryManager);

        stickerSearchAdapter = new StickerSearchAdapter(this);
        stickerSearchList.setAdapter(stickerSearchAdapter);
        GridLayoutManager searchManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        stickerSearchAdapter.setListener(new StickerSearchAdapter.OnSearchStickerClickListener() {
            @Override
            public void onSearchStickerClick(int position) {
                getLogTag(ChatActivity.this);
                String.valueOf(position);
                Sticker sticker = (Sticker) ChatClient.instance.stickerSearchResults.get(position);

                ChatMessage content = new ChatMessage();
                content.content = sticker.fileName;
                content.type = ChatMessage.MessageType.Sticker.getCode();

                // The first tap previews the sticker and hides the suggestion strip behind the
                // preview.
                if (getPendingSticker(ChatActivity.this) == null) {
                    setPendingSticker(ChatActivity.this, content);
                    String drawableName = content.content.replace(".png", "");
                    int resId = getApplicationContext().getResources().getIdentifier(drawableName, "drawable", getApplicationContext().getPackageName());
                    if (resId != 0) {
                        stickerPreview.setImageResource(resId);
                    } else {
                        final String stickerUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "sticker/" + content.content;
                        Picasso.get().load(stickerUrl).into(stickerPreview);
                    }
                    stickerPreview.setVisibility(View.VISIBLE);
                    stickerPreviewClose.setVisibility(View.VISIBLE);
                    stickerPreviewFrame.setVisibility(View.VISIBLE);
                    stickerSearchList.setVisibility(View.INVISIBLE);

                } else if (getPendingSticker(ChatActivity.this).content == content.content) {
                    ChatMessage latest;
                    if (isNoteMode) {
                        hasSentMessage = true;
                        latest = ChatClient.instance.addPendingNoteComment(chatId, content);
                        ChatClient.instance.sendNoteComment(chatId, latest);
                    } else {
                        hasSentMessage = true;
                        if (isMultimediaReplyAllowed(ChatActivity.this))
                            applyReply(ChatActivity.this, content, true);

                        latest = ChatClient.instance.addPendingMessage(chatId, content);
                        ChatClient.instance.sendMessage(chatId, latest);
                    }
                    // The typed search text is cleared once a suggested sticker is sent.
                    getMessageInput(ChatActivity.this).setText("");
                    setPendingSticker(ChatActivity.this, null);
                    hideStickerSuggestions(ChatActivity.this);
                } else {
                    setPendingSticker(ChatActivity.this, null);
                }
            }
        });
        stickerSearchList.setLayoutManager(searchManager);

        stickerPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getPendingSticker(ChatActivity.this) != null) {
                    ChatMessage latest;
                    if (isNoteMode) {
                        hasSentMessage = true;
                        latest = ChatClient.instance.addPendingNoteComment(chatId, getPendingSticker(ChatActivity.this));
                        ChatClient.instance.sendNoteComment(chatId, latest);
                    } else {
                        hasSentMessage = true;
                        if (isMultimediaReplyAllowed(ChatActivity.this))
                            applyReply(ChatActivity.this, getPendingSticker(ChatActivity.this), true);

                        latest = ChatClient.instance.addPendingMessage(chatId, getPendingSticker(ChatActivity.this));
                        ChatClient.instance.sendMessage(chatId, latest);
                    }
                    hideStickerPanel(ChatActivity.this);
                    setPendingSticker(ChatActivity.this, null);
                    // When the sticker came from typed suggestions, the search text is cleared
                    // after sending.
                    if (hasStickerSuggestions(ChatActivity.this))
                        getMessageInput(ChatActivity.this).setText("");
                    ChatClient.instance.resetPendingMessages();
                }
            }
        });
        stickerPreviewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelStickerPreview(ChatActivity.this);
            }
        });

        // The message list stays invisible until content is loaded, so the older-page trigger,
        // which checks visibility, does not fire on an empty list.
        messageList.setAdapter(messageAdapter);
        LinearLayoutManager listManager = new LinearLayoutManager(this);
        messageList.setLayoutManager(listManager);

        if (photoUrls.size() > 0) {
            photoOverlay = new DownloadView(this);
            new ImageViewer.Builder<>(this, photoUrls)
                    .setStartPosition(photoIndex)
                    .setImageChangeListener(createImageChangeListener())
                    .setOnDismissListener(createDismissListener())
                    .setOverlayView(photoOverlay)
                    .show();
        }

        if (!isSearchMode && !isNoteMode) {
            // These static session values are reset only when a normal chat opens, not in search
            // or note mode.
            sessionCounter = 0;
            sessionText = "";
            sessionFlag = false;
            if (bundle != null) {
                // After a restore the viewer URLs come from the saved bundle. A fresh open empties
                // them and resets the start index to 0.
                photoUrls = bundle.getStringArrayList("PHOTOS");
            } else {
                photoUrls.clear();
                photoIndex = 0;
            }
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Opening any normal chat clears every notification the app has posted, not only this
            // channel's.
            notificationManager.cancelAll();

            // Only a normal chat registers this activity for message and comment callbacks. Search
            // and note screens opened on top do not replace it.
            ChatClient.messageListener = this;
            ChatClient.commentListener = this;

            reloadCount = 0;
            int cid = ChatClient.currentChannelId = chatId;
            // Pending (unsent) messages for the channel are kept if a list already exists, so they
            // survive reopening the chat. The loaded message list is always emptied and refilled
            // by the "latest" request that follows.
            if (!ChatClient.instance.pendingMessages.containsKey(cid))
                ChatClient.instance.pendingMessages.put(chatId, new ArrayList<>());
            if (!ChatClient.instance.channelMessages.containsKey(chatId))
                ChatClient.instance.channelMessages.put(chatId, new ArrayList<>());
            else
                ((ArrayList) ChatClient.instance.channelMessages.get(chatId)).clear();

            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.channelId = chatId;
            int index = ChatClient.instance.channelList.indexOf(channelInfo);
            // A channel that is not in the channel list starts with a last message time of 0.
            lastMessageTime = index >= 0 ? ((ChannelInfo) ChatClient.instance.channelList.get(index)).lastMessageTime : 0L;

            // The channel list was just created or cleared above, so this count is 0 when
            // requestMessages is sent.
            initialMessageCount = ((ArrayList) ChatClient.instance.channelMessages.get(chatId)).size();
            ChatClient.instance.requestViewTime(chatId);
            ChatClient.instance.requestMessages(chatId, 0L, "latest", true, 0);
            // Open the note that was passed along with the chat.
            if (openNoteId > 0) {
                ChatClient.instance.noteMessageIds.clear();
                ChatClient.instance.noteCommentIds.clear();
                Intent intent = new Intent();
                intent.setClass(this, CommonChatActivity.class);
                intent.putExtra("nid", openNoteId);
                intent.putExtra("isNoteMode", true);
                intent.putExtra("parentNoteID", -1);
                intent.putExtra("realCid", chatCid);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Show the reconnect bar when nothing has loaded after seven seconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!hasLoadedMessages(ChatActivity.this)) {
                        getConnectionText(ChatActivity.this).setText(getResources().getString(AppResourceIds.disconnected));
                        getConnectionBar(ChatActivity.this).setVisibility(View.VISIBLE);
                        ChatClient.instance.reconnect();
                    } else {
                        getConnectionBar(ChatActivity.this).setVisibility(View.INVISIBLE);
                    }
                }
            }, 7000L);
        }
    }

    /**
     * Keeps only the last path segment, so a name from the server cannot point outside the
     * Downloads folder: "a/b/report.pdf" becomes "report.pdf". A bare "." or ".." would still name
     * a directory, so it becomes "_" or "__". A null name passes through as null.
     */
    private static String downloadFileName(String name) {
        if (name == null)
            return null;
        String base = new File(name).getName();
        if (base.equals(".") || base.equals(".."))
            return base.replace('.', '_');
        return base;
    }
}
