package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.DownloadView;
import app.core.FileDownloadTask;
import app.core.FileUtils;
import app.core.VisibleItemFinder;
import app.core.ViewIds;
import events.CommentListener;
import events.GroupItemListener;
import model.ChatMessage2;
import model.TaggedUser;
import picker.PickerConfig;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import tw.com.solroro.groupnet.Common.DisposableTokenCallback;
import tw.com.solroro.groupnet.Common.DisposableTokenRequester;
import tw.com.solroro.groupnet.Common.LivekitTokenData;

public class ChatActivity extends AppCompatActivity implements GroupItemListener, CommentListener {

    /**
     * These statics are read from MyApplication.instance when the class is first loaded, so that
     * instance must already be set by then. Later changes to the resources are not picked up.
     */
    public static String accountName = MyApplication.instance.getResources().getString(AppResourceIds.accountNameText);
    public static String callerName = MyApplication.instance.getResources().getString(AppResourceIds.callerNameText);
    public static String callerImage = MyApplication.instance.getResources().getString(AppResourceIds.callerImageText);
    public static String labelCopyLink = MyApplication.instance.getResources().getString(AppResourceIds.copyLinkText);
    public static String labelPhoto = MyApplication.instance.getResources().getString(AppResourceIds.photoText);
    public Menu optionsMenu;
    public FrameLayout attachmentFrame;
    public RecyclerView mediaRecyclerView;
    public StickerSearchAdapter adapter;
    public RecyclerView fileRecycler;
    public LinearLayout attachPanel;
    public TextView subtitleView;
    public LinearLayout actionBar;
    public ChatMessage2 currentItem;
    public EditText messageInput;
    public FrameLayout actionPanel;
    public FrameLayout bottomContainer;
    public RelativeLayout headerLayout;
    public Button sendButton2;
    public MessageAdapter mediaAdapter;
    public StickerCategoryAdapter fileHandler;
    public ChatMessageAdapter messageList;
    public ChatMessage2 pendingItem;
    public DownloadView listener;
    public RecyclerView messageRecyclerView;
    public ChatMessage2 forwardItem;
    public LinearLayout bottomPanel;
    public ImageView avatarView2;
    public ImageView doneIcon;
    public VisibleItemFinder chatManager;

    public int maxLength = 10000;

    public int chatId = 0;
    public String draftText = "";
    public int newMessageCount = 0;
    public int unreadCount = 0;
    public boolean groupChat = false;
    public boolean expandMode = false;
    public boolean encrypted = false;
    public String lastPath = "";
    public Boolean isLoading2 = false;
    public long lastMessageId = 0;
    public boolean isLocked = false;
    public boolean actionPanelVisible = false;
    public boolean allowNote = false;
    public ArrayList itemList = new ArrayList();
    public int counter = 0;
    public int pendingAction = 0;
    public String folderName = "FPCIM";
    /**
     * This is computed once per activity instance. launchVideoCapture replaces it with the cache
     * path, and the new value stays for any later use.
     */
    public String saveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + folderName;
    public String captureFilePath = "";
    public boolean active = true;
    public boolean audioSelected = false;
    public boolean imageSelected = false;
    public boolean downloading = false;
    public boolean fileSelected = false;
    public boolean isLoading = false;
    public boolean canShare = false;
    public ArrayList attachments = new ArrayList();
    public ArrayList completedUploads = new ArrayList();
    /**
     * Request codes: 4 is used by chooseFile, FILE_CAMERA by launchVideoCapture and FILE_VIDEO by
     * launchVideoPicker.
     */
    private static final int FILE_CAMERA = 6;
    private static final int FILE_VIDEO = 7;

    /**
     * Builds the quote and the mentions of an outgoing message from the current reply and tag
     * state. When isList is true, that state is cleared afterwards.
     */
    public final void applyMediaItem(ChatMessage2 item, boolean isList) {
        // A quote is added only when lastMessageId > 0. In that case pendingItem must be non-null,
        // because its fields are read. resetSelection clears both together.
        item.quoteId = lastMessageId;
        if (item.quoteId > 0) {
            item.quote.senderAccount = pendingItem.senderAccount;
            item.quote.senderId = pendingItem.senderId;
            // senderDisplay is overwritten only when the avatar map has a non-empty entry for the
            // sender. Otherwise it keeps whatever value the quote already held.
            if (ChatClient.instance.avatarMap.containsKey(Integer.valueOf(pendingItem.senderId)) && !ChatClient.instance.avatarMap.get(pendingItem.senderId).equals("")) {
                item.quote.senderDisplay = ChatClient.instance.avatarMap.get(pendingItem.senderId);
            }
            item.quote.content = pendingItem.content;
            item.quote.senderName = pendingItem.senderName;
            item.quote.fileName = pendingItem.fileName;
            item.quote.mediaGroupId = pendingItem.mediaGroupId;
            item.quote.mediaFileId = pendingItem.mediaFileId;
            item.quote.sentTime = pendingItem.sentTime;
            item.quote.messageType = pendingItem.messageType;
        }
        // 填入提及資訊
        if (itemList.size() > 0) {
            item.mentionIds = new ArrayList();
            item.mentionedUsers = new ArrayList<>();
            // Tagged users Ann and Bob give mentionText "@Ann,Bob". Only the first name gets the
            // "@" prefix.
            String mentions = "";
            for (int i = 0; i < itemList.size(); i++) {
                item.mentionIds.add(((TaggedUser) itemList.get(i)).userId);
                if (i==0) {
                    mentions = mentions + "@" + ((TaggedUser) itemList.get(i)).userName;
                } else {
                    mentions = mentions + "," + ((TaggedUser) itemList.get(i)).userName;
                }
                // Each tag is copied field by field into a new TaggedUser. The message therefore
                // keeps its own objects after clearPendingFiles empties itemList.
                TaggedUser taggedUser = new TaggedUser();
                taggedUser.role = ((TaggedUser) itemList.get(i)).role;
                taggedUser.userId = ((TaggedUser) itemList.get(i)).userId;
                taggedUser.userName = ((TaggedUser) itemList.get(i)).userName;
                taggedUser.avatarUrl = ((TaggedUser) itemList.get(i)).avatarUrl;
                taggedUser.account = ((TaggedUser) itemList.get(i)).account;
                item.mentionedUsers.add(taggedUser);
            }
            item.mentionText = mentions;
        }
        // This must run after the quote and mentions are copied, because resetSelection drops
        // pendingItem and clearPendingFiles empties itemList.
        if ( isList ) {
            resetSelection(true);
            clearPendingFiles();
        }
    }

    public final void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(AppResourceIds.chooseFileTitle)), 4);
    }

    public final void downloadMedia(ChatMessage2 item) {
        // For mediaGroupId 12 and mediaFileId 3, the URL ends in "mediafile/12/3".
        String fileUrl = ChatClient.currentServerUrl+ChatClient.uploadPath+"mediafile/" + item.mediaGroupId + "/" + item.mediaFileId;
        // The flag is set before the task starts, so the item already counts as started while the
        // download runs.
        item.download.started = true;
        new FileDownloadTask(this, fileUrl, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), item.fileName, true, item.download, mediaAdapter).executeOnExecutor(FileDownloadTask.executor);
    }

    public static void refreshView(ChatActivity activity) {
        activity.hideAttachmentPanels();
    }

    public static Boolean setSelectAllFlag(ChatActivity activity, Boolean value) {
        activity.isLoading2 = value;
        return value;
    }

    public static void applyMediaSelection(ChatActivity activity, ChatMessage2 item, boolean isGroup) {
        activity.applyMediaItem(item, isGroup);
    }

    public static boolean isFirstLoad (ChatActivity activity) {
        return activity.active;
    }

    public static String getSearchKeyword2(ChatActivity activity) {
        return activity.lastPath;
    }

    public static boolean setFirstLoad (ChatActivity activity, boolean value) {
        activity.active = value;

        return value;
    }

    public static String setSearchKeyword2(ChatActivity activity, String value) {
        activity.lastPath = value;

        return value;
    }

    public static void handlePermissionResult(ChatActivity activity, Map<String, Boolean> result) {
        activity.onPermissionResult(result);
    }

    public static void startCameraCapture(ChatActivity activity) {
        activity.requestCallPermissions();
    }

    public static void refreshInput(ChatActivity activity) {
        activity.updateInputState();
    }

    public static void startVideoCall(ChatActivity activity) {
        activity.requestLivekitToken();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity. NO_HISTORY and
     * EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and out of recents.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    public static String getTitleText() {
        return accountName;
    }

    public static StickerCategoryAdapter getSelectedItem(ChatActivity activity) {
        return activity.fileHandler;
    }

    public static StickerSearchAdapter getMessageAdapter(ChatActivity activity) {
        return activity.adapter;
    }

    public final void requestVideoCapture() {
        // Each request method records its action code before the permission check. The choice
        // stays recorded even when the check fails and the method returns early.
        pendingAction = 2;
        if(!checkMediaPermissions()) {
            return;
        }
        launchVideoCapture();
    }

    public final void requestFilePick() {
        pendingAction = 5;
        if(!checkMediaPermissions()) {
            return;
        }
        chooseFile();
    }

    public final void showRecorderDialog() {
        pendingAction = 8;
        if(!checkMediaPermissions()) {
            return;
        }
        showSettingsDialog();
    }

    public final void requestVideoPick() {
        pendingAction = 7;
        if(!checkMediaPermissions()) {
            return;
        }
        launchVideoPicker();
    }

    public final void saveToCloud(String keyword) {
        // The keyword is sent under the "uuid" key. A failure is dropped without any message to
        // the user.
        DisposableTokenRequester.requestDisposableToken(ChatClient.currentServerUrl+ChatClient.uploadPath+"app/saveToCloud", new String[]{"uuid", String.valueOf(keyword)}, new DisposableTokenCallback() {
            @Override
            public void onFailure() {

            }

            @Override
            public void onResponse(String data) {
                // The toast is posted with runOnUiThread, so it reaches the main thread whichever
                // thread delivers the response.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(AppResourceIds.savedToCloudMessage), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onViewReady() {
    }

    public final void launchVideoCapture() {
        this.saveDirectory = MyApplication.cachePath;
        Intent openCameraIntent = new Intent("android.media.action.VIDEO_CAPTURE");
        // If no app can handle video capture, nothing happens and the user gets no feedback.
        if (openCameraIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // An IOException leaves photoFile null, and then no capture is started.
                photoFile = FileUtils.createVideoFile(this.saveDirectory);
            } catch (IOException e) {
            }
            if (photoFile != null) {
                // The path is kept in a field because the capture result does not return it. The
                // camera writes to the "output" URI instead.
                this.captureFilePath = photoFile.getAbsolutePath();
                // The authority string must match the FileProvider declared for this app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, "tw.com.solroro.groupnet.provider", new File(this.captureFilePath));
                openCameraIntent.putExtra("output", photoURI);
                startActivityForResult(openCameraIntent, FILE_CAMERA);
            }
        }
    }

    /**
     * index is used as the same per-chat key as chatId in clearSelections, not as a list position.
     */
    public final void removeItem(int index, ChatMessage2 item) {
        (ChatClient.instance.channelMessages.get(index)).remove(item);
        mediaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUploadProgress(int chatId, boolean sent, Long usage, int percent) {
        // Events for other chats are ignored. The same guard is used in onSelectionCountChanged.
        if (chatId != this.chatId) {
            return;
        }
        this.groupChat = true;
        this.actionBar.setVisibility(View.INVISIBLE);
        ChatClient.instance.requestMessages(this.chatId, usage, "up", true, percent);
    }

    @Override
    public void onSelectionCountChanged(int chatId) {
        if (chatId != this.chatId) {
            return;
        }
        if (this.messageList != null) {
            // The view updates are posted to the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatActivity.getPickerHandler(ChatActivity.this).notifyDataSetChanged();
                    fileRecycler.invalidate();
                    // An empty history list hides the panel and leaves the count text unchanged.
                    if (((ArrayList) ChatClient.instance.historyMessages.get(chatId)).size() == 0) {
                        attachPanel.setVisibility(View.INVISIBLE);
                        return;
                    }
                    subtitleView.setText(String.valueOf(((ArrayList) ChatClient.instance.historyMessages.get(chatId)).size()));
                    attachPanel.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public final void showSettingsDialog() {
        PickerConfig config = new PickerConfig();

        config.setCameraEnabled(false);
        config.setVideoEnabled(false);

        // 設定最多可以挑選的數量
        config.setMaxCount(30);

        // UI客製
        config.setTitle(getResources().getString(AppResourceIds.pickerTitle));

        // 開啟多選
        config.setMultiSelect(true);

        // 開啟裁切
        config.setCropEnabled(true);

        fileUploader.launch(config);
    }

    public final void launchVideoPicker() {
        Intent videoPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        videoPickIntent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        startActivityForResult(videoPickIntent, FILE_VIDEO);
    }

    /**
     * Collapses bottomPanel to 0 dp. setLayoutParams is needed for the new height to take effect.
     */
    public final void showListLayout() {
        this.attachmentFrame.setVisibility(View.VISIBLE);
        this.mediaRecyclerView.setVisibility(View.VISIBLE);
        this.avatarView2.setVisibility(View.INVISIBLE);
        this.doneIcon.setVisibility(View.INVISIBLE);
        this.bottomPanel.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams params = this.bottomPanel.getLayoutParams();
        params.height = FileUtils.dpToPx(0);
        this.bottomPanel.setLayoutParams(params);
    }

    /**
     * Clears isLocked and opens bottomPanel at 300 dp. hideAllPanels relies on isLocked to pick
     * its branch.
     */
    public final void showEmptyLayout() {
        this.isLocked = false;
        this.avatarView2.setVisibility(View.INVISIBLE);
        this.doneIcon.setVisibility(View.INVISIBLE);
        this.attachmentFrame.setVisibility(View.INVISIBLE);
        this.mediaRecyclerView.setVisibility(View.INVISIBLE);
        this.bottomPanel.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = this.bottomPanel.getLayoutParams();
        params.height = FileUtils.dpToPx(300);
        this.bottomPanel.setLayoutParams(params);
    }

    public final void requestLivekitToken() {
        // Any result other than "SUCCESS" is ignored, and a request failure is silent.
        DisposableTokenRequester.requestDisposableToken(ChatClient.currentServerUrl + ChatClient.apiPath + "getLivekitToken", new String[0], new DisposableTokenCallback() {
            @Override
            public void onResponse(String str) {
                LivekitTokenData data = (LivekitTokenData) new Gson().fromJson(str, LivekitTokenData.class);
                if (!data.result.equals("SUCCESS")) {
                    return;
                }
                Intent intent = new Intent();
                // The call screen gets user1Token for this device. After it starts, user2Token is
                // sent to the other side in the VoIP notification.
                intent.setClass(ChatActivity.this, PhoneCallActivityKotlin.class);
                intent.putExtra("voipCid", chatId);
                intent.putExtra("myToken", data.data.user1Token);
                intent.putExtra("livekitServerURL", data.data.livekitServerURL);
                intent.putExtra("isCaller", true);
                intent.putExtra("callerName", getReplyText(ChatActivity.this));
                intent.putExtra("callerImage", getPastedText(ChatActivity.this));
                intent.putExtra("isVideoCall", true);
                startActivity(intent);
                ChatClient.instance.sendLivekitVoipNotification(chatId, data.data.user2Token, data.data.livekitServerURL, true);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    public final void hideAllPanels() {
        currentItem = null;
        if (isLocked) {
            avatarView2.setVisibility(View.INVISIBLE);
            doneIcon.setVisibility(View.INVISIBLE);
            bottomPanel.setVisibility(View.INVISIBLE);
            mediaRecyclerView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = bottomPanel.getLayoutParams();
            params.height = FileUtils.dpToPx(0);
            bottomPanel.setLayoutParams(params);
        } else {
            attachmentFrame.setVisibility(View.INVISIBLE);
            avatarView2.setVisibility(View.INVISIBLE);
            doneIcon.setVisibility(View.INVISIBLE);
        }
    }

    // Adds a rotated, enlarged text layer over the container as a watermark
    public final void addWatermark() {
        // No watermark is added when isHighTextContrastEnabled() is true.
        if (this.isHighTextContrastEnabled()) {
            return;
        }
        final FrameLayout fl = findViewById(ViewIds.watermarkContainer);
        final LinearLayout wm = new LinearLayout(this);
        // -1 is MATCH_PARENT and orientation 1 is VERTICAL.
        wm.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        wm.setOrientation(1);
        final TextView tv = new TextView(this);
        tv.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        // With the layer not clickable and onTouch returning false, touches are not consumed and
        // reach the views beneath the watermark.
        wm.setClickable(false);
        wm.setFocusable(false);
        tv.setTextColor(Color.argb(ChatClient.watermarkAlpha, 0, 0, 0));
        tv.setTextSize(30);
        tv.setText(ChatClient.accountSeed);
        wm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                return false;
            }
        });
        wm.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the layout pass it triggers does not run
                // it again. It runs once.
                wm.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = wm.getMeasuredWidth();
                int height = wm.getMeasuredHeight();
                wm.setRotation(-30.0f);
                ViewGroup.LayoutParams layoutParams = wm.getLayoutParams();
                new StringBuilder().append(width).append(" ").append(height);
                // The layer is tripled and shifted back by one width and one height, so after the
                // -30° rotation it still covers the container. For example, a 1080×1920 layer
                // becomes 3240×5760, offset by -1080 and -1920.
                layoutParams.width = width * 3;
                layoutParams.height = height * 3;
                (wm).setTranslationX(-width);
                (wm).setTranslationY(-height);
                (wm).requestLayout();
            }
        });
        wm.addView(tv);
        fl.addView(wm);
        fl.requestLayout();
    }

    public final void refreshTitle() {
        setTitle(draftText);
    }

    /**
     * Which lists are unselected depends on the mode. expandMode uses noteMessages, encrypted uses
     * groupMessages and groupComments, and any other mode uses channelMessages and
     * pendingMessages. Each list must exist for chatId.
     */
    public final void clearSelections() {
        this.attachments.clear();
        this.completedUploads.clear();
        audioSelected = false;
        imageSelected = false;
        canShare = false;
        downloading = false;
        fileSelected = false;
        isLoading = false;
        if (expandMode) {
            findViewById(ViewIds.searchMessageView).setVisibility(View.GONE);
            for (int i = 0; i < ChatClient.instance.noteMessages.get(chatId).size(); i++) {
                ChatClient.instance.noteMessages.get(chatId).get(i).selected = false;
            }
        } else if (encrypted) {
            for (int i = 0; i < ChatClient.instance.groupMessages.get(chatId).size(); i++) {
                ChatClient.instance.groupMessages.get(chatId).get(i).selected = false;
            }
            for (int i = 0; i < ChatClient.instance.groupComments.get(chatId).size(); i++) {
                ChatClient.instance.groupComments.get(chatId).get(i).selected = false;
            }
        } else {
            for (int i = 0; i < ChatClient.instance.channelMessages.get(chatId).size(); i++) {
                ChatClient.instance.channelMessages.get(chatId).get(i).selected = false;
            }
            for (int i = 0; i < ChatClient.instance.pendingMessages.get(chatId).size(); i++) {
                ChatClient.instance.pendingMessages.get(chatId).get(i).selected = false;
            }
        }
    }

    public final void compressVideo(Uri uri) {
        // This one-element array is shared with FileSendListener, so both refer to the same slot.
        final ChatMessage2[] pendingMessage = new ChatMessage2[1];
        // The output gets a random name plus ".mp4" in the app-specific external files directory,
        // so names do not collide between calls.
        String savePath = UUID.randomUUID().toString();
        String folderAbsolutePaths = getExternalFilesDir(null).getAbsolutePath();
        q1.a_2 mAppSpecificStorageStrategy = new q1.a_2(folderAbsolutePaths);
        q1.b_2 mAppSpecificStorageConfiguration = new q1.b_2(o1.d_2.LOW, false, 5, false, q1.d_2.a(1080.0D, false), Arrays.asList(savePath + ".mp4"));
        List<Uri> uriList = Arrays.asList(uri);
        boolean keepOriginal = false;
        o1.c_2.g(getApplicationContext(), uriList, keepOriginal, mAppSpecificStorageStrategy, mAppSpecificStorageConfiguration, new FileSendListener(this, pendingMessage, uri));
    }

    public final void closeSearch() {
        // Does nothing outside expandMode. Inside it, the method returns -1 (RESULT_OK) with
        // "dismissSearchMessageView" and finishes the activity.
        if (expandMode) {
            messageInput.clearFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            findViewById(ViewIds.searchMessageView).setVisibility(View.GONE);
            Intent intent = new Intent();
            intent.putExtra("dismissSearchMessageView", true);
            setResult(-1, intent);
            finish();
        }
    }

    public final void showActionPanel() {
        this.actionPanel.setVisibility(View.VISIBLE);
        this.actionPanelVisible = true;
    }

    public final void resetSelection(Boolean isDefault) {
        // A lastMessageId of 0 stops applyMediaItem from adding a quote.
        this.lastMessageId = 0L;
        this.pendingItem = null;
        this.actionPanel.setVisibility(View.GONE);
        this.actionPanelVisible = false;
        if (this.expandMode) {
            // When isDefault is true in expandMode, closeSearch runs and finishes the activity.
            // When it is false, only the keyboard and the search view are hidden.
            if (!isDefault.booleanValue()) {
                this.messageInput.clearFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.messageInput.getWindowToken(), 0);
                findViewById(ViewIds.searchMessageView).setVisibility(View.GONE);
            } else {
                closeSearch();
            }
        }
    }

    public final void showSearchPanel() {
        this.bottomContainer.setVisibility(View.VISIBLE);
        this.allowNote = true;
        this.messageInput.requestFocus();
        // The 100 ms delay lets the focus request take effect before the keyboard is asked for.
        // Flag 1 is SHOW_IMPLICIT.
        this.messageInput.postDelayed(new Runnable() {
            @Override
            public final void run() {
                InputMethodManager systemService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                systemService.showSoftInput(getMessageInput(ChatActivity.this), 1);
            }
        }, 100L);
    }

    public final void clearPendingFiles() {
        // Dropping itemList removes every pending mention.
        this.itemList.clear();
        this.bottomContainer.setVisibility(View.GONE);
        this.allowNote = false;
    }

    public void scrollToBottom() {
        // With no items, the position passed is -1.
        this.messageRecyclerView.p1(this.messageRecyclerView.getAdapter().getItemCount() - 1);
    }

    public static int getRequestLimit(ChatActivity activity) {
        return activity.maxLength;
    }
}
