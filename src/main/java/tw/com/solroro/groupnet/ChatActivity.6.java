package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.FileUtils;
import model.ChatMessage2;
import model.ChatMessage2.MessageType;
import model.TaggedUser;
import listener.CommentListener;
import listener.GroupItemListener;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tw.com.solroro.groupnet.AgentWeb.BaseWebActivity;

public class ChatActivity extends AppCompatActivity implements GroupItemListener, CommentListener {
    /**
     * Read once when the class loads, so MyApplication.instance must already be set by then. A
     * later locale change is not picked up.
     */
    public static String extension = MyApplication.instance.getResources().getString(AppResourceIds.extensionLabel);
    public static String labelCopyLink = MyApplication.instance.getResources().getString(AppResourceIds.copyLinkLabel);

    public int pageIndex;
    public TextView subtitleView;
    public RecyclerView fileRecycler;
    public TextView clearFilterLabel;
    public LinearLayout bottomBar;
    public FrameLayout bottomContainer;
    public StickerSearchAdapter adapter;
    public TextView countView;
    public Button sendButton2;
    public int chatId = 0;
    public int unreadCount = 0;
    public boolean expandMode = false;
    public boolean encrypted = false;
    public ChatMessage2 forwardItem;
    public boolean canDeleteNote = false;
    public boolean autoScroll = true;
    public boolean isLocked = false;
    public boolean actionPanelVisible = false;
    public LinearLayout attachPanel;

    public boolean allowNote = false;
    public static ChatMessage2 cloudMessage;
    public ArrayList arrayList = new ArrayList<>();
    public int counter = 0;
    public int pendingAction = 0;
    public boolean capturing = false;
    public boolean isLoading = false;
    public boolean allowQuoteMessage = false;

    // Asks the server whether the given member manages this chat (or note) and reports back on the main thread.
    public final void checkManagerRole(ActionCallback callback, long messageId) {
        OkHttpClient tagClient = new OkHttpClient();
        String apiPath = ChatClient.apiPath;
        String apiUrl = "isGroupManager";
        FormBody requestBody;
        // With encrypted set, the chat id is sent as "nid" to isNoteManager; otherwise it goes as
        // "cid" to isGroupManager. Both send the same token and message id.
        if (encrypted) {
            requestBody = new FormBody.Builder()
                    .add("accessToken", ChatClient.accessToken).add("nid", String.valueOf(chatId)).add("mid", String.valueOf(messageId)).build();
            apiUrl = "isNoteManager";
        } else {
            requestBody = new FormBody.Builder().add("accessToken", ChatClient.accessToken).add("cid", String.valueOf(chatId)).add("mid", String.valueOf(messageId)).build();
        }
        Request request = new Request.Builder().url(ChatClient.currentServerUrl + apiPath + apiUrl).post(requestBody).build();
        // Handler() binds to the looper of the thread calling this method, so the callbacks run
        // there and not on OkHttp's worker thread.
        Handler h = new Handler();
        Runnable cancelCallback = new Runnable() {
            @Override
            public void run() {
                callback.onCancel();
            }
        };
        Handler h2 = new Handler();
        Runnable completeCallback = new Runnable() {
            @Override
            public void run() {
                callback.onComplete();
            }
        };

        // On a network failure, a non-2xx status or unparsable JSON, neither onCancel nor
        // onComplete is ever called.
        tagClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ChatActivity.getLogTag(ChatActivity.this);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    return;
                }

                String re = response.body().string();
                response.body().close();
                ChatActivity.getLogTag(ChatActivity.this);

                try {
                    JSONObject messageObj = new JSONObject(re);
                    // A true isManager posts onCancel. A false or missing isManager posts
                    // onComplete.
                    if (!messageObj.isNull("isManager")) {
                        boolean isManager = messageObj.getBoolean("isManager");
                        if (isManager) {
                            h.post(cancelCallback);
                        } else {
                            h2.post(completeCallback);
                        }
                    } else {
                        h2.post(completeCallback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Runs the action that asked for the permissions, or explains why it cannot run.
    public final void onPermissionResult(Map<String, Boolean> results) {
        // These only test whether each key is present; whether it was granted is checked below.
        boolean hasMedia = results.containsKey("android.permission.READ_EXTERNAL_STORAGE");
        boolean hasFilePermission = results.containsKey("android.permission.WRITE_EXTERNAL_STORAGE");

        // && binds tighter than ||. This passes when both storage keys are present and READ is
        // granted (WRITE may be denied), or when no entry in the map is false. An empty map
        // therefore passes.
        if (hasMedia && hasFilePermission && results.get("android.permission.READ_EXTERNAL_STORAGE") ||
                !results.containsValue(false)) {

            // pendingAction picks the deferred action to resume. Codes not listed here do nothing.
            switch (pendingAction) {
                case 15:
                    downloadMedia(forwardItem);
                    break;
                case 2:
                    captureImage();
                    break;
                case 5:
                    chooseFile();
                    break;
                case 7:
                    launchVideoPicker();
                    break;
                case 8:
                    showSettingsDialog();
                    break;
                case 9:
                    pickImageFromGallery();
                    break;
                case 10:
                    launchVideoCapture();
                    break;
            }
        } else {
            String message;
            switch (pendingAction) {
                case 15:
                case 5:
                    message = getResources().getString(AppResourceIds.storagePermissionDenied);
                    break;
                case 2:
                case 10:
                    message = getResources().getString(AppResourceIds.cameraPermissionDenied);
                    break;
                case 7:
                case 8:
                case 9:
                    message = getResources().getString(AppResourceIds.mediaPermissionDenied);
                    break;
                // An unlisted pendingAction still opens the dialog, with an empty message.
                default:
                    message = "";
                    break;
            }
            FileUtils.showConfirmDialogWithCancel(this, message,
                    getResources().getString(AppResourceIds.permissionDialogButton), new ChatActivityConfirmListener(this));
        }
    }

    public final void onActivityResult2(androidx.activity.result.ActivityResult result) {
        // -1 is Activity.RESULT_OK.
        if (result.getResultCode() == -1) {
            Intent intentw = result.getData();
            if (intentw != null) {
                boolean shouldDismiss = intentw.getBooleanExtra("dismissSearchMessageView", false);
                if (shouldDismiss) {
                    Intent resultIntent = new Intent();
                    // Passes the dismiss flag on to this activity's own caller, so the search view
                    // closes all the way up the stack.
                    resultIntent.putExtra("dismissSearchMessageView", true);
                    setResult(RESULT_OK, resultIntent);

                    // Expand and encrypted modes finish at once; the plain chat defers its
                    // handling by 500 ms.
                    if (expandMode || encrypted) {
                        finish();
                    } else {
                        FileUtils.postDelayed2(new ChatActivityDelayedTask(this), 500);
                    }
                }
            }
        }
    }

    public final void loadEarlierMessages() {
        long timestamp = 0;
        // Only a plain, non-expanded chat pages backwards. An empty cached list sends no request.
        if (!encrypted) {
            if (!expandMode) {
                boolean hasData = ((ArrayList) ChatClient.instance.channelMessages.get(chatId)).size() > 0;
                if (hasData) {
                    // Index 0 holds the oldest cached message, so its timestamp anchors the "up"
                    // request for older history.
                    timestamp = ((ChatMessage2) ((ArrayList) ChatClient.instance.channelMessages.get(chatId)).get(0)).timestamp;
                    ChatClient.instance.requestMessages(chatId, timestamp, "up", true, 0);
                    // Set only after a request has actually been sent.
                    capturing = true;
                }
            }
        }
    }

    public final void onItemLongClick(View parentView, int position) {
        new StringBuilder().append("onLongClick position : ").append(position);
        ChatMessage2 message = FileUtils.getMessage(chatId, position, expandMode, encrypted);
        if (message != null) {
            String[] menuItems = buildMenuItems(message.type, position);
            if (menuItems.length != 0) {
                // Messages with id 0 or still pending get no menu, even when items exist.
                if (message.id != 0 && !message.pending) {
                    // Showing a dialog on a finishing or destroyed activity fails, so the menu is
                    // skipped then.
                    if (!this.isFinishing() && !this.isDestroyed()) {
                        androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
                        alertBuilder.setItems(menuItems, new MessageMenuListener(this, menuItems, message, position));
                        alertBuilder.show();
                    }
                }
            }
        }
    }

    /**
     * The order of the adds below is the order of the menu entries. The labels are passed to
     * MessageMenuListener along with the message.
     */
    public final String[] buildMenuItems(int type, int position) {
        List<String> menuItems = new ArrayList<>();

        // Deleted messages get an empty array, so a long click on them shows no menu.
        if (type == MessageType.DeletedMessage.getCode()) {
            return menuItems.toArray(new String[0]);
        }

        if (expandMode) {
            menuItems.add(MessageAction.EXPAND_MESSAGE.getValue());
        }

        if (type == MessageType.Text.getCode()) {
            menuItems.add(MessageAction.COPY.getValue());
        }

        if (type == MessageType.Text.getCode() || type == MessageType.Photo.getCode() ||
                type == MessageType.Audio.getCode() || type == MessageType.File.getCode() ||
                type == MessageType.Video.getCode() || type == MessageType.OuterLink.getCode()) {
            menuItems.add(MessageAction.SHARETO.getValue());
        }

        // Reply needs allowQuoteMessage and is never offered in encrypted mode.
        if (allowQuoteMessage && (type == MessageType.Text.getCode() || type == MessageType.Photo.getCode() ||
                type == MessageType.Audio.getCode() || type == MessageType.File.getCode() ||
                type == MessageType.Video.getCode() || type == MessageType.Sticker.getCode()) && !encrypted) {
            menuItems.add(MessageAction.REPLY.getValue());
        }

        if (type == MessageType.Text.getCode() || type == MessageType.Photo.getCode() ||
                type == MessageType.Audio.getCode() || type == MessageType.File.getCode() ||
                type == MessageType.Video.getCode()) {
            menuItems.add(MessageAction.SHARECALENDAR.getValue());
        }

        if (!encrypted) {
            if (type == MessageType.Text.getCode() || type == MessageType.Photo.getCode() ||
                    type == MessageType.Audio.getCode() || type == MessageType.File.getCode() ||
                    type == MessageType.Video.getCode() || type == MessageType.Sticker.getCode() ||
                    type == MessageType.OuterLink.getCode()) {
                menuItems.add(MessageAction.NOTE.getValue());
            }

            if (type == MessageType.Photo.getCode()) {
                menuItems.add(MessageAction.GALLERY.getValue());
            }
        } else if (unreadCount == 0) {
            if (type == MessageType.Text.getCode() || type == MessageType.Photo.getCode() ||
                    type == MessageType.Audio.getCode() || type == MessageType.File.getCode() ||
                    type == MessageType.Video.getCode() || type == MessageType.Sticker.getCode() ||
                    type == MessageType.OuterLink.getCode()) {
                menuItems.add(MessageAction.NOTE.getValue());
            }
        }

        if (type == MessageType.Photo.getCode() || type == MessageType.Audio.getCode() ||
                type == MessageType.File.getCode() || type == MessageType.Video.getCode()) {
            menuItems.add(MessageAction.SAVETOCLOUD.getValue());
            menuItems.add(MessageAction.DOWNLOAD.getValue());
        }

        // In encrypted mode, positions at or past the end of groupMessages get the terminate
        // entry. Earlier positions get delete-note only when canDeleteNote is set.
        if (!encrypted || position >= ((ArrayList) ChatClient.instance.groupMessages.get(chatId)).size()) {
            if (type != MessageType.SystemMessage.getCode() &&
                    type != MessageType.DynamicForm.getCode() && type != MessageType.OuterLink.getCode()) {
                menuItems.add(MessageAction.TERMINATE_MESSAGE.getValue());
            }
        } else if (canDeleteNote) {
            menuItems.add(MessageAction.DELETE_NOTE_MESSAGE.getValue());
        }

        if ((type == MessageType.Text.getCode() || type == MessageType.Photo.getCode() ||
                type == MessageType.Audio.getCode() || type == MessageType.File.getCode() ||
                type == MessageType.Video.getCode()) && !encrypted && !expandMode) {
            menuItems.add(MessageAction.SET_AS_IMPORTANT_MESSAGE.getValue());
        }

        // Looked up again by position only to add the jump to a quoted message when quote.id is
        // positive.
        ChatMessage2 message = FileUtils.getMessage(chatId, position, expandMode, encrypted);
        if (message != null && message.quote.id > 0L) {
            menuItems.add(MessageAction.GOTO_ORIGINAL_MESSAGE.getValue());
        }

        return menuItems.toArray(new String[0]);
    }

    public final void openCloudFile(int channelId, boolean noteMode) {
        Intent intent = new Intent();
        Class activityClass = CloudFileActivity.class;
        intent.setClass(this, activityClass);
        intent.putExtra("cid", channelId);
        intent.putExtra("isNoteMode", noteMode);

        // The message is handed to CloudFileActivity through the static cloudMessage, not through
        // the intent. It stays set after that activity returns.
        ChatMessage2 msg = new ChatMessage2();
        applyMediaItem(msg, false);

        cloudMessage = msg;
        // 152 is the request code that result handling must match.
        startActivityForResult(intent, 152);
    }

    public final void openWebWithToken(String url) {
        OkHttpClient httpClient = new OkHttpClient();
        // The long-lived access token goes only to the server. The web page receives the
        // accessTokenSHA256 returned by getDisposableToken.
        FormBody formData = new FormBody.Builder().add("accessToken", ChatClient.accessToken).build();
        String apiPath = ChatClient.apiPath;
        String apiUrl = "getDisposableToken";
        Request request = new Request.Builder().url(ChatClient.currentServerUrl + apiPath + apiUrl).post(formData).build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ChatActivity.getLogTag(ChatActivity.this);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    return;
                }

                String re = response.body().string();
                response.body().close();

                ChatActivity.getLogTag(ChatActivity.this);
                try {
                    JSONObject responseObj = new JSONObject(re);
                    JSONObject dataObj;
                    String accessTokenSHA256;
                    if (!responseObj.isNull("data")) {
                        dataObj = responseObj.getJSONObject("data");
                        if (!dataObj.isNull("accessTokenSHA256")) {
                            accessTokenSHA256 = dataObj.getString("accessTokenSHA256");
                            Intent intent = new Intent();
                            intent.setClass(ChatActivity.this, BaseWebActivity.class);
                            intent.putExtra("webURL", url);
                            intent.putExtra("webToken", accessTokenSHA256);
                            intent.putExtra("title", ChatActivity.this.getResources().getString(AppResourceIds.webPageTitle));
                            ChatActivity.this.startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public final void updateMemberNames(ArrayList members) {
        int memberSize = members.size();
        String names = "";
        // Only the first name gets "@". For example, names "Ann" and "Bo" give "@Ann,Bo".
        if (memberSize > 0) {
            for (int i = 0; i < members.size(); i++) {
                if (i == 0) {
                    names = "@" + ((TaggedUser) members.get(i)).name;
                } else {
                    names = names + "," + ((TaggedUser) members.get(i)).name;
                }
            }
            countView.setText(names);
            showSearchPanel();
        } else {
            // An empty list clears the text and calls clearPendingFiles instead of
            // showSearchPanel.
            countView.setText("");
            clearPendingFiles();
        }
    }

    public interface ActionCallback {
        void onComplete();

        void onCancel();
    }

    public enum MessageAction {
        /**
         * Each label is resolved once when the enum initializes.
         */
        COPY(getLabelSend()),
        DELETE(getDeleteLabel()),
        SHARETO(getTitleText()),
        SAVETOCLOUD(getLabelCopy()),
        DOWNLOAD(getLabelSave()),
        NOTE(getNoteLabel()),
        GALLERY(getGalleryLabel()),
        /**
         * The trailing space keeps this label from equalling DELETE's, so the two entries produce
         * different strings.
         */
        DELETE_SYSTEM_MESSAGE(getDeleteLabel() + " "),
        TERMINATE_MESSAGE(getTerminateLabel()),
        DELETE_NOTE_MESSAGE(getDeleteNoteLabel()),
        SHARECALENDAR(getShareCalendarLabel()),
        EXPAND_MESSAGE(getExpandLabel()),
        GOTO_ORIGINAL_MESSAGE(getGotoOriginalLabel()),
        SET_AS_IMPORTANT_MESSAGE(getLabelForward()),
        REPLY(getLabelReply());

        public final String label;

        MessageAction(String label) {
            this.label = label;
        }

        /**
         * Lists the constants in declaration order. A new constant must also be added here.
         */
        public static MessageAction[] allActions() {
            return new MessageAction[]{COPY, DELETE, SHARETO, SAVETOCLOUD, DOWNLOAD, NOTE, GALLERY, DELETE_SYSTEM_MESSAGE, TERMINATE_MESSAGE, DELETE_NOTE_MESSAGE, SHARECALENDAR, EXPAND_MESSAGE, GOTO_ORIGINAL_MESSAGE, SET_AS_IMPORTANT_MESSAGE, REPLY};
        }

        public String getValue() {
            return label;
        }
    }

    public interface ActionCallback2 {
        void onAction();
    }
}
