package tw.com.solroro.groupnet;
import app.core.AppResourceIds;
import app.core.ChatClient;
import core.ChatSession;
import app.core.FileUtils;
import app.core.FilePathUtils;
import listeners.CommentListener;
import listeners.GroupItemListener;
import model.ChatMessage2;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.stfalcon.frescoimageviewer.ImageViewer;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import tw.com.solroro.groupnet.Common.DisposableTokenCallback;
import tw.com.solroro.groupnet.Common.DisposableTokenRequester;
import tw.com.solroro.groupnet.Common.LivekitTokenData;

public class ChatActivity extends AppCompatActivity implements GroupItemListener, CommentListener{

    public static boolean hasSentMessage;
    public static int currentChatPosition;
    public static String defaultTitle = "";
    public static boolean isActive;
    public static ChatMessage2 pendingCloudMessage;

    /**
     * These are read when the class loads, so MyApplication.instance must exist before
     * ChatActivity is first touched.
     */
    public static String connectingText = MyApplication.instance.getResources().getString(AppResourceIds.connectingText);
    public static String callText = MyApplication.instance.getResources().getString(AppResourceIds.callText);
    public static String labelCopy = MyApplication.instance.getResources().getString(AppResourceIds.labelCopy);
    public static String accountName = MyApplication.instance.getResources().getString(AppResourceIds.accountName);
    public static String callerName = MyApplication.instance.getResources().getString(AppResourceIds.callerName);
    public static String copyLabel = MyApplication.instance.getResources().getString(AppResourceIds.copyLabel);
    public static String callerImage = MyApplication.instance.getResources().getString(AppResourceIds.callerImage);
    public static String avatarUrl = MyApplication.instance.getResources().getString(AppResourceIds.avatarUrl);
    public static String extension = MyApplication.instance.getResources().getString(AppResourceIds.extension);

    public FrameLayout attachmentFrame;
    public RecyclerView mediaRecyclerView;
    public LinearLayout actionBar;
    public FrameLayout bottomContainer;
    public Button sendButton;
    public Button recordButton;
    public String lastImagePath;
    public String lastSender;
    public RecyclerView messageRecyclerView;
    public LinearLayout bottomPanel;
    public ImageView avatarView2;
    public ActivityResultLauncher<Intent> activityLauncher;
    public ImageView doneIcon;
    public ChatSession chatSession;

    public int chatId = 0;
    public int chatCid = 0;
    public boolean isGroupChat = false;
    public int newMessageCount  = 0;
    public int unreadCount  = 0;
    public boolean groupChat = false;
    public boolean expandMode = false;
    public boolean encrypted = false;
    public boolean autoScroll = true;
    public int qbUserId = 0;
    public boolean actionPanelVisible = false;
    public boolean imageSelected = false;
    public ArrayList itemList = new ArrayList<>();
    public int counter = 0;
    public int pendingAction = 0;
    public String captureFilePath = "";
    public boolean capturing = false;
    public int pendingLoadIndex = -1;
    public boolean fileSelected = false;
    public boolean canShare = false;
    public boolean allowNote = false;
    public int headerOffset = 0;
    public long lastMessageTime = 0;
    public boolean allowMultimediaReply = false;

    public interface ActionCallback2 {
        void onAction();
    }

    @Override
    public void refreshConversation() {
        // Only the chat the client marks as current is refreshed.
        if (ChatClient.currentChannelId != chatId) return;
        ChatClient chatClient = ChatClient.instance;
        chatClient.requestViewTime(chatId);
        // With no known message time the newest page is loaded. Otherwise messages above and below
        // that time are loaded, using headerOffset.
        if (lastMessageTime == 0) {
            chatClient.requestMessages(chatId, 0, "latest", true, 0);
        } else {
            chatClient.requestMessages(chatId, lastMessageTime, "upanddown", true, headerOffset);
        }
        // Full initial data is requested only until the client reports it loaded. After that only
        // the recent part is fetched.
        if (!ChatClient.initialDataLoaded) {
            chatClient.requestInitialData();
        } else {
            chatClient.requestRecentInitialData();
        }
    }

    public final void startLivekitCall() {
        // A token request with no extra arguments. The caller joins with user1Token and user2Token
        // goes to the other side in the notification. Any result other than "SUCCESS" ends the
        // call attempt silently.
        DisposableTokenRequester.requestDisposableToken(ChatClient.currentServerUrl + ChatClient.apiPath + "getLivekitToken", new String[0], new DisposableTokenCallback() {
            @Override
            public void onResponse(String responseBody) {
                LivekitTokenData liveKitToken = new Gson().fromJson(responseBody, LivekitTokenData.class);
                if (!liveKitToken.result.equals("SUCCESS")) return;
                Intent intent = new Intent();
                intent.setClass(ChatActivity.this, PhoneCallActivityKotlin.class);
                intent.putExtra("voipCid",chatId);
                intent.putExtra("myToken",liveKitToken.data.user1Token);
                intent.putExtra("livekitServerURL", liveKitToken.data.livekitServerURL);

                intent.putExtra("isVideoCall", false);
                intent.putExtra("callerName", ChatActivity.getReplyText(ChatActivity.this));
                intent.putExtra("callerImage", ChatActivity.getPastedText(ChatActivity.this));
                intent.putExtra("isCaller", true);

                // The call screen is started before the other party is notified.
                startActivity(intent);
                ChatClient.instance.sendLivekitVoipNotification(chatId, liveKitToken.data.user2Token, liveKitToken.data.livekitServerURL, false);
            }

            @Override
            public void onFailure() {
            }
        });

    }

    public void onCommentSelected(Long mid) {
    }

    public final ImageViewer.OnDismissListener createDismissListener() {
        return new ImageViewer.OnDismissListener() {
            @Override public void onDismiss() {
                // Closing the viewer empties the queue shared with the image list.
                getQueuedItems(ChatActivity.this).clear();
                String.valueOf(getQueuedItems(ChatActivity.this).size());
            }
        };
    }

    public final ImageViewer.OnImageChangeListener createImageChangeListener()
    {
        return new ImageViewer.OnImageChangeListener() {

            @Override public void onImageChange(int position)
            {
                String.valueOf(position);
                setUploadCount(ChatActivity.this, position);
                String path = (String) getQueuedItems(ChatActivity.this).get(position);
                getDialogHelper(ChatActivity.this).setShareText(path);
                // Shows a one-based counter: position 0 of 3 images reads "1 / 3".
                getDialogHelper(ChatActivity.this).setDescription(String.valueOf(position+ 1) + " / " + String.valueOf(getQueuedItems(ChatActivity.this).size()));
                // The save name is the current time in milliseconds, so each page change gives a
                // new name.
                getDialogHelper(ChatActivity.this).setFilename(String.valueOf(System.currentTimeMillis()) +  ".jpg");
            }
        };
    }

    // Number of messages in the list that is currently shown for this chat.
    public final int getMessageCount() {
        ChatClient chatClient = ChatClient.instance;
        // Expand mode wins over encrypted mode. The encrypted count adds messages not yet sent to
        // those already in the list. A chat with no list in channelMessages counts as 0.
        if (expandMode) {
            return chatClient.expandModeMessages.get(chatId).size();
        }
        if (encrypted) {
            return chatClient.encryptedMessages.get(chatId).size() + chatClient.encryptedPendingMessages.get(chatId).size();
        }
        if (chatClient.channelMessages.containsKey(chatId)) {
            return chatClient.channelMessages.get(chatId).size();
        }
        return 0;
    }

    @Override
    public void onNotify(String type, String key, String value) {
    }

    /**
     * The callback runs only when the request succeeds with an HTTP success code and valid JSON.
     * On a network failure, an error status or a JSON error it is never called.
     */
    public final void loadUserData(final ChatActivity.ActionCallback2 callback)
    {
        String accessToken = ChatClient.accessToken;

        OkHttpClient client = new OkHttpClient();

        FormBody.Builder parameterBuilder =
                new FormBody.Builder()
                        .add("accessToken", accessToken)
                        .add("cid", String.valueOf(chatId));

        FormBody parameters = parameterBuilder.build();

        Request request =
                new Request.Builder()
                        .url(ChatClient.currentServerUrl + ChatClient.apiPath + "getUserData")
                        .post(parameters)
                        .build();

        // Handler() binds to the looper of the thread calling this method. The callback therefore
        // runs there, and the caller must be on a looper thread.
        final Handler toastHandler = new Handler();

        Runnable runnableCode003 = new Runnable() {
            @Override
            public void run() {
                callback.onAction();
            }
        };

        final Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {

                getLogTag(ChatActivity.this);
            }

            @Override
            public void onResponse(final Call call,
                                  final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    return;
                }
                // The body can be read only once, so it is kept as a string before closing.
                final String responseBody = response.body().string();
                response.body().close();

                getLogTag(ChatActivity.this);

                try
                {
                    JSONObject messageData = new JSONObject(responseBody);

                    // Each field is applied only when present and not JSON null, so a partial
                    // reply leaves the other values unchanged.
                    if (messageData.isNull("aid") == false)
                    {
                        setPageNumber(ChatActivity.this, messageData.getInt("aid"));
                    }

                    if (messageData.isNull("account") == false)
                    {
                        setSearchKeyword(ChatActivity.this, messageData.getString("account"));
                    }

                    if (messageData.isNull("name") == false)
                    {
                        setReplyText(ChatActivity.this, messageData.getString("name"));
                    }

                    if (messageData.isNull("avatar") == false)
                    {
                        setPastedText(ChatActivity.this, messageData.getString("avatar"));
                    }

                    if (messageData.isNull("extension") == false)
                    {
                        setForwardText(ChatActivity.this, messageData.getString("extension"));
                    }

                    if (messageData.isNull("position") == false)
                    {
                        setSearchKeyword2(ChatActivity.this, messageData.getString("position"));
                    }

                    if (messageData.isNull("qbUserID") == false)
                    {
                        qbUserId = messageData.getInt("qbUserID");
                    }

                    if (messageData.isNull("enableNotes") == false)
                    {
                        setSelectAllFlag(ChatActivity.this, messageData.getBoolean("enableNotes"));
                    }

                    toastHandler.post(runnableCode003);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void showStatusMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getStatusTextView(ChatActivity.this).setText(getResources().getString(AppResourceIds.statusMessage));
            }
        });
    }

    public void onMessageSelected(Long mid) {

        // Outside expand mode the message opens in a new search-mode screen with empty keyword,
        // dates and types. In expand mode the client searches in place.
        if(expandMode == false)
        {
            Intent intent = new Intent();
            intent.setClass(ChatActivity.this, CommonChatActivity.class);
            intent.putExtra("cid", chatCid);
            intent.putExtra("titleLabel", getResources().getString(AppResourceIds.searchResultTitle));
            intent.putExtra("isGroup", isGroupChat);
            intent.putExtra("isSearchMessageMode", true);

            intent.putExtra("mid", mid);
            intent.putExtra("searchKeyword", "");
            intent.putExtra("date1", "");
            intent.putExtra("date2", "");
            intent.putExtra("types", new ArrayList<String>());
            activityLauncher.launch(intent);
        }
        else
        {
            ChatClient.instance.searchMessage(chatCid, "", "", "", new ArrayList<String>(), new ArrayList<String>(), mid);
        }

    }

    public final void handleGalleryResult(Intent data) {
        Uri imageUri = data.getData();
        String scheme = imageUri.getScheme();
        // A content URI may have no file path, so it is copied to a temp file first. If the copy
        // fails nothing is uploaded.
        if ("content".equalsIgnoreCase(scheme)) {
            try {
                lastSender = FileUtils.copyUriToTempFile(imageUri, ChatActivity.this.getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

        } else {
            lastSender = FilePathUtils.getPath(ChatActivity.this, imageUri);
        }

        new StringBuilder().append("Path ").append(lastSender);

        String mediaPath = lastSender;

        // The suffix test is case-sensitive, so ".MP4" goes down the image path.
        if (mediaPath.endsWith(".mp4") || mediaPath.endsWith(".mov") )
        {
            compressVideo(imageUri);
        }
        else
        {
            ChatMessage2 cloudMsg = new ChatMessage2();

            // Without multimedia reply, null is passed so the upload carries no reply data.
            if (allowMultimediaReply) {

                applyMediaItem(cloudMsg, true);

            }
            else
            {
                cloudMsg = null;

            }

            FileUtils.prepareAndUploadFile(chatId, mediaPath, cloudMsg, encrypted ,false);

            try {
                getContentResolver().openInputStream(imageUri);

                lastSender = imageUri.getPath();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onMessagesLoaded(int cid, final boolean direction, final boolean jumpToEnd) {

        // Loads for any other chat are ignored, so one shared client can serve several screens.
        if (cid != chatId) return;

        groupChat = true;

        actionBar.setVisibility(View.INVISIBLE);

        if (hasSentMessage ||  direction ||  (pendingLoadIndex >= 0)) {
            capturing = false;
        }

        if (messageRecyclerView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatClient clientInstance = ChatClient.instance;

                    // Holding the client's lock keeps the message list from changing between
                    // counting, refreshing the adapter and scrolling. Other code that edits the
                    // list under the same lock waits for this block.
                    synchronized (clientInstance)
                    {
                        int originalCount = ChatClient.previousMessageCount;
                        int updatedCount = clientInstance.channelMessages.get(chatId).size();

                        messageRecyclerView.getAdapter().notifyDataSetChanged();

                        if(jumpToEnd == false) {

                            // INVISIBLE marks a list not yet positioned. It is made VISIBLE below
                            // after the first scroll, so this branch runs only once per display.
                            if (messageRecyclerView.getVisibility() == View.INVISIBLE) {

                                // First display: jump to the first flagged message, else to the bottom.
                                int targetIndex = -1;
                                for (int index = 0; index < clientInstance.channelMessages.get(chatId).size(); index++)
                                {
                                    if (clientInstance.channelMessages
                                            .get(chatId)
                                            .get(index).isNewMessageMarker) {
                                        targetIndex = index;
                                        break;
                                    }
                                }

                                // The flagged index comes from the client's list, so it is checked
                                // against the adapter count before scrolling.
                                if (targetIndex >= 0 && targetIndex < messageRecyclerView.getAdapter().getItemCount()) {

                                    LinearLayoutManager layoutManager = (LinearLayoutManager) messageRecyclerView.getLayoutManager();
                                    layoutManager.scrollToPositionWithOffset(targetIndex, 100);

                                } else {

                                    messageRecyclerView.p1(messageRecyclerView.getAdapter().getItemCount() - 1);
                                }

                            } else if (direction && isFirstLoad(ChatActivity.this)) {
                                messageRecyclerView.p1(messageRecyclerView.getAdapter().getItemCount() - 1);

                            } else {

                                if (hasSentMessage) {
                                    hasSentMessage = false;
                                    messageRecyclerView.p1(messageRecyclerView.getAdapter().getItemCount() - 1);

                                }
                                else
                                {
                                    int newMessages;
                                    if (isCapturing(ChatActivity.this) && updatedCount > 0
                                            && (newMessages = updatedCount - originalCount) > 0) {
                                        // Older messages were prepended: keep the previous first item in view.
                                        setCapturing(ChatActivity.this, false);
                                        LinearLayoutManager layoutManager = (LinearLayoutManager) messageRecyclerView.getLayoutManager();
                                        // Older messages were prepended, so the former first item
                                        // now sits at index newMessages. If 20 were shown and 50
                                        // are loaded now, index 30 is scrolled near the top, 100
                                        // px down.
                                        layoutManager.scrollToPositionWithOffset(newMessages, 100);
                                    }
                                    else if (getSelectedIndex(ChatActivity.this) >= 0) {
                                        if (messageRecyclerView.getAdapter().getItemCount() > 0) {
                                            // The saved index is moved by the growth of the list
                                            // since the pending count was taken. With a selected
                                            // index of 5, 40 messages now and a pending count of
                                            // 30, the target is 15.
                                            int targetIndex = getSelectedIndex(ChatActivity.this) + (updatedCount - getPendingCount(ChatActivity.this));

                                            if (targetIndex < messageRecyclerView.getAdapter().getItemCount()) {
                                                LinearLayoutManager layoutManager = (LinearLayoutManager) messageRecyclerView.getLayoutManager();
                                                layoutManager.scrollToPositionWithOffset(getSelectedIndex(ChatActivity.this) + (updatedCount - getPendingCount(ChatActivity.this)), 100);
                                                // -2 marks the saved position as used, so later
                                                // loads neither jump back to it nor take the -1
                                                // scroll-to-bottom path.
                                                setSelectedIndex(ChatActivity.this, -2);
                                            }
                                        }

                                    } else if (getSelectedIndex(ChatActivity.this) == -1) {
                                        messageRecyclerView.p1(messageRecyclerView.getAdapter().getItemCount() - 1);
                                        setSelectedIndex(ChatActivity.this, -2);
                                    }
                                }

                            }

                            messageRecyclerView.setVisibility(View.VISIBLE);

                        }
                        else
                        {

                            hasSentMessage = false;
                            setCapturing(ChatActivity.this, false);

                        }
                    }
                }
            });

        }

        // These flags are cleared once the refresh has been posted, so the next load starts from
        // the plain case.
        pendingLoadIndex = -2;
        hasSentMessage = false;
        capturing = false;

    }

    public final void handleFileResult(Intent data) {
        String rootPath = MyApplication.cachePath;
        Uri fileUri = data.getData();
        String fileName = toLocalFileName(FileUtils.getFileName(fileUri));
        File tempFile = new File(rootPath + File.separator + fileName);
        FileUtils.copyUriToFile(ChatActivity.this.getApplicationContext(), fileUri, tempFile);
        String mediaPath = FilePathUtils.getPath(ChatActivity.this, Uri.fromFile(tempFile));
        lastImagePath = mediaPath;
        fileUri = Uri.fromFile(tempFile);
        compressVideo(fileUri);

    }

    /**
     * Only the last path segment is kept, so a provider's name cannot place the copy outside the
     * cache folder. Empty, "." and ".." become the current time in milliseconds. A null name
     * becomes "null".
     */
    private static String toLocalFileName(String name) {
        String baseName = new File(String.valueOf(name)).getName();
        if (baseName.isEmpty() || baseName.equals(".") || baseName.equals("..")) {
            return String.valueOf(System.currentTimeMillis());
        }
        return baseName;
    }

    public final void openPhotoViewer(String captureFilePath) {

        Uri imageUri = Uri.fromFile(new File(captureFilePath));

        Intent intent = new Intent();
        intent.setClass(ChatActivity.this, PhotoActivity.class);
        intent.putExtra("imageUri", imageUri.toString());
        // 999 is the request code for the photo preview screen.
        startActivityForResult(intent, 999);

    }

    @Override
    public void onCallTimeout() {

    }

    public final void hideMediaPanels() {
        mediaRecyclerView.setVisibility(View.INVISIBLE);
        attachmentFrame.setVisibility(View.INVISIBLE);
        avatarView2.setVisibility(View.INVISIBLE);
        doneIcon.setVisibility(View.INVISIBLE);
        bottomPanel.setVisibility(View.INVISIBLE);

        // INVISIBLE still takes up layout space, so the height is also set to 0 to collapse the
        // panel.
        ViewGroup.LayoutParams params = bottomPanel.getLayoutParams();
        params.height = FileUtils.dpToPx(0);
        bottomPanel.setLayoutParams(params);
    }

    public final void hideAttachmentPanels() {

        avatarView2.setVisibility(View.INVISIBLE);
        doneIcon.setVisibility(View.INVISIBLE);
        attachmentFrame.setVisibility(View.INVISIBLE);
        bottomPanel.setVisibility(View.INVISIBLE);

        ViewGroup.LayoutParams params = bottomPanel.getLayoutParams();
        params.height = FileUtils.dpToPx(0);
        bottomPanel.setLayoutParams(params);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // This result code is checked for every request code, before the request-specific
        // branches.
        if (resultCode == 1999) {

            String path = data.getExtras().getString("path");
            boolean uploadOriginalPhotoFlag = data.getExtras().getBoolean("uploadOriginalPhotoFlag");

            Boolean hasGif = uploadOriginalPhotoFlag;

            ChatMessage2 cloudMsg = new ChatMessage2();

            cloudMsg.uploadOriginalPhoto = hasGif;

            if (allowMultimediaReply)
            {

                applyMediaItem(cloudMsg, true);

            }
            else
            {
                cloudMsg = null;

            }

            FileUtils.prepareAndUploadFile(chatId, path, cloudMsg, encrypted, uploadOriginalPhotoFlag);
        }

        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {

                openPhotoPreview(data);
            }
        }

        if (requestCode == 7) {
            if (resultCode == Activity.RESULT_OK) {
                // Video and image results are handled only after the user confirms the dialog.
                FileUtils.showConfirmDialogWithCancel(this,
                        getString(AppResourceIds.confirmTitle),
                        getString(AppResourceIds.confirmMessage),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleVideoResult(ChatActivity.this, data);
                            }
                        });

            }
        }

        if (requestCode == 4) {

            if (resultCode == Activity.RESULT_OK) {

                FileUtils.showConfirmDialogWithCancel(this,
                        getString(AppResourceIds.confirmTitle),
                        getString(AppResourceIds.confirmMessage),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleImageResult(ChatActivity.this, data);
                            }
                        });

            }
        }

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Camera results depend on captureFilePath being set before the capture started.
                // An empty path ends the handling.
                if(captureFilePath == null || captureFilePath.equals("") ) {
                    return;
                }

                openPhotoViewer(captureFilePath);

            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.g();

                FileUtils.prepareAndUploadFile(chatId, resultUri.getPath(), null, encrypted, false);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.d();
            }
        }

        if (requestCode == 6) {
            if (resultCode == Activity.RESULT_OK) {
                if(captureFilePath == null || captureFilePath.equals("") ) {
                    return;
                }

                Uri videoUri = Uri.fromFile(new File(captureFilePath));
                compressVideo(videoUri);

            }
        }

        if (requestCode == 151) {
            if(data == null)
            {
                return;
            }

            if(data.hasExtra("tagusers") == false)
            {
                return;
            }

            // The returned tagged users replace the whole list, not add to it.
            itemList = data.getParcelableArrayListExtra("tagusers");

            updateMemberNames(itemList);

        }

        if (requestCode == 152)
        {
            if(data == null) return;

            if(data.hasExtra("isCloseReplyAndTagUI") == false) return;

            boolean isCloseReplyAndTagUI = data.getExtras().getBoolean("isCloseReplyAndTagUI");

            // Closing the reply and tag UI also drops the pending cloud message, the selection and
            // any queued files.
            if (isCloseReplyAndTagUI)
            {

                pendingCloudMessage = null;

                resetSelection(true);
                clearPendingFiles();
            }

        }

    }

}
