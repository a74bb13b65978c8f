/*
 * Runs one chat screen in one of three modes chosen from intent extras: a plain channel chat, a
 * message-search view (expandMode) and a note thread (encrypted). Each mode reads its own lists
 * inside the shared ChatClient singleton, keyed by chat id. ChatClient calls back through the
 * listener methods (onMessagesUpdated, onReconnected and the others), which refresh the adapters
 * and decide where the list scrolls; typed text, stickers and files go out through ChatClient send
 * calls, FileUtils uploads and OkHttp requests. Attachments pass a permission gate keyed by
 * pendingAction, then a picker or camera, and are then uploaded; videos are first compressed, with
 * FileSendListener doing the upload. Long-press menus come from buildMenuItems and are handled by
 * MessageMenuListener, which switches the screen into one of six selection modes that the confirm
 * button later acts on.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.DownloadView;
import app.core.FileUtils;
import app.core.VisibleItemFinder;
import app.picker.ImagePickerIntentsKt;
import app.picker.ImagePickerLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import kotlin.jvm.functions.Function1;
import listener.CommentListener;
import listener.GroupItemListener;
import com.nguyenhoanglam.imagepicker.model.Image;
import model.ChatMessage2;
import androidx.core.app.ActivityCompat;
import kotlin.Unit;
import androidx.core.content.ContextCompat;
import screenshot.ScreenshotListener;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.FileDownloadTask;
import app.core.FilePathUtils;
import app.core.ImageLoaderHolder;
import app.core.LayoutIds;
import app.core.MenuIds;
import app.core.ViewIds;
import adapter.MessageAdapter;
import imageloader.ImageLoader;
import model.ChannelInfo;
import model.ChatMessage2.MessageType;
import model.MessageComparator;
import model.Sticker;
import model.StickerCategory;
import model.TaggedUser;
import model.AttachmentState;
import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.abedelazizshe.lightcompressorlibrary.config.AppSpecificStorageConfiguration;
import com.abedelazizshe.lightcompressorlibrary.config.Configuration;
import com.abedelazizshe.lightcompressorlibrary.config.VideoResizer;
import com.nguyenhoanglam.imagepicker.model.ImagePickerConfig;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import cn.jpush.android.api.JPushInterface;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;
import tw.com.solroro.groupnet.AgentWeb.BaseWebActivity;
import tw.com.solroro.groupnet.Common.CircleTransformation;
import tw.com.solroro.groupnet.Common.DisposableTokenCallback;
import tw.com.solroro.groupnet.Common.DisposableTokenRequester;
import tw.com.solroro.groupnet.Common.LivekitTokenData;
import tw.com.solroro.groupnet.Common.MaxHeightRecyclerView;
import tw.com.solroro.groupnet.Common.RoundedCornersTransformation;
import tw.com.solroro.groupnet.Common.TextSizes;

/**
 * onCreate registers this instance as ChatClient.messageListener and commentListener only in plain
 * chat mode, and onResume re-registers messageListener under the same condition. The long-press
 * menu, the selection bar and the attachment paths all share the flags and lists held in the
 * fields below.
 */
public class ChatActivity extends AppCompatActivity implements GroupItemListener, CommentListener {


    /**
     * Outcome of checkManagerRole. onCancel is posted when the server answers isManager true, and
     * onComplete when it answers false or leaves the field out. Nothing is posted on a network
     * failure, a non-success status or a parse error.
     */
    public interface ActionCallback {
        void onComplete();
        void onCancel();
    }

    /**
     * Together with defaultTitle and currentChatPosition, this describes a chat to switch to.
     * onResume passes it as the isGroup extra of the new ChatActivity and then resets it to false.
     */
    public static boolean debugEnabled;
    public static int currentChatId;
    /**
     * Title passed to the replacement ChatActivity that onResume starts; it is reset to empty once
     * used.
     */
    public static String defaultTitle = "";
    public static boolean isRunning;
    public static ChatMessage2 sharedMessage;
    /**
     * These labels are read from resources when the class is initialized, so
     * MyApplication.instance must already exist before ChatActivity is first loaded. The
     * MessageAction constants copy these strings at that point, and menu choices are later told
     * apart by comparing the strings.
     */
    public static String copyMenuLabel = MyApplication.instance.getResources().getString(AppResourceIds.labelSend);
    public static String deleteMenuLabel = MyApplication.instance.getResources().getString(AppResourceIds.labelCancel);
    public static String noteMenuLabel = MyApplication.instance.getResources().getString(AppResourceIds.labelDelete);
    public static String saveToCloudMenuLabel = MyApplication.instance.getResources().getString(AppResourceIds.labelCopy);
    public static String downloadMenuLabel = MyApplication.instance.getResources().getString(AppResourceIds.labelSave);
    public static String shareLabel = MyApplication.instance.getResources().getString(AppResourceIds.labelShare);
    public static String setAsImportantMenuLabel = MyApplication.instance.getResources().getString(AppResourceIds.labelForward);
    public static String replyMenuLabel = MyApplication.instance.getResources().getString(AppResourceIds.labelReply);
    public static String galleryMenuLabel = MyApplication.instance.getResources().getString(AppResourceIds.labelRetry);
    public static String terminateMenuLabel = MyApplication.instance.getResources().getString(AppResourceIds.labelOpen);
    public static String deleteNoteMenuLabel = MyApplication.instance.getResources().getString(AppResourceIds.labelEdit);
    public static String shareCalendarMenuLabel = MyApplication.instance.getResources().getString(AppResourceIds.labelRemove);
    public static String expandMenuLabel = MyApplication.instance.getResources().getString(AppResourceIds.labelCopyLink);
    public static String gotoOriginalMenuLabel = MyApplication.instance.getResources().getString(AppResourceIds.labelPhoto);
    /**
     * Kept from onCreateOptionsMenu; onPrepareOptionsMenu works on the menu passed to it instead.
     */
    public Menu optionsMenu;
    /**
     * Bound to the sticker preview frame. It is shown together with stickerPreview and doneIcon
     * while a sticker waits for its confirming tap.
     */
    public FrameLayout attachmentFrame;
    /**
     * Refreshed with lastVisiblePosition on every scroll state change. A value of 0 while the list
     * is visible asks for older messages, at most once every two seconds.
     */
    public int firstVisiblePosition;
    public ScreenshotListener screenshotListener;
    /**
     * Kept so onPause can unregister the same callback that onResume registered; it is null
     * whenever nothing is registered.
     */
    private Activity.ScreenCaptureCallback screenCaptureCallback;
    /**
     * Starts INVISIBLE in onCreate. onMessagesUpdated treats that state as the first display,
     * scrolls to the first unread or the last message, and then makes the list visible.
     */
    public RecyclerView messageRecyclerView;
    public int lastVisiblePosition;
    public StickerAdapter stickerAdapter;
    public int pageIndex;
    public int lastPosition;
    public RecyclerView memberList;
    /**
     * Shown in place of titleBar while one of the selection modes is active; the cancel and
     * confirm buttons hide it again.
     */
    public LinearLayout selectionBar;
    public TextView headerLabel;
    public TextView emptyView;
    public RelativeLayout toolbarLayout;
    public ImageView backIcon;
    /**
     * Bound to the sticker panel. Code opens and closes it by setting its height to 300 dp or 0 dp
     * as well as its visibility, so a change to one should be paired with the other.
     */
    public LinearLayout bottomPanel;
    public TextView clearFilterLabel;
    /**
     * Sticker waiting to be sent. The first tap on a sticker stores it and shows the preview. A
     * second tap on the same sticker, or a tap on the preview, sends it. hideAllPanels and every
     * send path set it back to null.
     */
    public ChatMessage2 pendingSticker;
    public Button sendButton;
    public LinearLayout actionBarView;
    public Button attachButton;
    public Button sendButton2;
    public EditText messageInput;
    public TextWatcher inputTextWatcher;
    public FrameLayout imageViewerContainer;
    public ImageView avatarView;
    public TextView nameView;
    /**
     * Bound to the announcement title view; onImportantMessagesLoaded writes the number of
     * important messages into it.
     */
    public TextView subtitleView;  // 暱稱 | 成員
    /**
     * Bound to the quote icon. The REPLY action loads the quoted sender's circular avatar into it,
     * or the default avatar when none is known.
     */
    public ImageView leftIcon;
    /**
     * Bound to the quote play icon. The REPLY action shows it only when the quoted message is a
     * video.
     */
    public ImageView cameraIcon;
    public ImageView closeIcon;
    /**
     * Bound to the quote panel. While actionPanelVisible is true, typed text still fills the
     * sticker suggestions, but showListLayout is not called to open the strip.
     */
    public FrameLayout actionPanel;
    /**
     * Bound to the tag text view. It shows the mention line built by updateMemberNames and opens
     * TagUserActivity with the current tagUsers when tapped.
     */
    public TextView countView;
    public ImageView closeIcon2;
    public RelativeLayout filterPanel;
    /**
     * Bound to the announcement panel. onImportantMessagesLoaded hides it when this chat has no
     * important messages and shows it otherwise.
     */
    public LinearLayout attachPanel;
    public Button callStatusButton;
    public Button actionButton;
    public StickerSearchAdapter adapter;
    public MessageAdapter messageAdapter;
    public StickerCategoryAdapter categoryAdapter;
    public ChatMessageAdapter announcementAdapter;
    /**
     * Bound to the tag panel. showSearchPanel shows it and clearPendingFiles hides it.
     */
    public FrameLayout bottomContainer;
    /**
     * Local path of the last picked gallery item or file, filled in handleGalleryResult. After a
     * non-video upload it is replaced with the uri's own path.
     */
    public String lastSender;
    public String chatName;
    /**
     * Message being quoted. The REPLY action sets it together with lastMessageId, applyMediaItem
     * copies its fields into the outgoing quote, and resetSelection clears both.
     */
    public ChatMessage2 pendingItem;
    /**
     * Overlay for the image viewer, created anew each time a viewer opens. The image change
     * listener updates its share text, page counter and file name.
     */
    public DownloadView photoOverlay;
    public RecyclerView announcementList;
    public RecyclerView mediaRecyclerView;
    /**
     * Message to download once storage permission is granted. onPermissionResult hands it to
     * downloadMedia when pendingAction is 15.
     */
    public ChatMessage2 forwardItem;
    public RecyclerView messageList2;
    public LinearLayout filesPanel;
    public ImageView stickerPreview;
    /**
     * Registered in onCreate. Results of screens started through it arrive in
     * handleActivityResult, which reacts only to the dismissSearchMessageView flag.
     */
    public ActivityResultLauncher activityLauncher;
    public ImageView doneIcon;
    public VisibleItemFinder positionFinder;
    /**
     * Largest number of characters the send button accepts. A longer text shows an alert and is
     * not sent; for example, 10001 characters are refused.
     */
    public int maxLength = 10000;
    /**
     * Key into every ChatClient map for this screen. In note mode it holds the nid extra while
     * chatCid holds the realCid extra; in the other two modes both hold the cid extra.
     */
    public int chatId = 0;
    public int chatCid = 0;
    public String titleLabel = "";
    public boolean isGroupChat = false;
    /**
     * Passed as the parentNoteID extra whenever NoteListActivity is opened from the options menu.
     */
    public int newMessageCount = 0;
    /**
     * Read only in note mode: with 0, options menu item 0 is shown and the long-press menu offers
     * NOTE; any other value hides both.
     */
    public int unreadCount = 0;
    /**
     * Set to true by the first message update for this chat. The seven-second timer in onCreate
     * reads it through getGroupChat to decide whether to show the reconnect bar.
     */
    public boolean groupChat = false;
    public int mediaCount = 0;
    /**
     * Search-result mode, taken from the isSearchMessageMode extra. It hides the input area, makes
     * the list read noteMessages, and makes closeSearch finish the screen.
     */
    public boolean expandMode = false;
    /**
     * Note mode, taken from the isNoteMode extra. The list then shows groupMessages followed by
     * comments, and text is sent with sendNoteComment instead of sendMessage.
     */
    public boolean encrypted = false;
    /**
     * Lets the long-press menu offer DELETE_NOTE_MESSAGE on the note's own messages while in note
     * mode.
     */
    public boolean canDeleteNote = false;
    public boolean recording = false;
    public boolean autoScroll = true;
    /**
     * Peer details filled by loadUserData from the getUserData response. A field that is missing
     * or null in the response leaves the previous value untouched, so the empty defaults can
     * remain.
     */
    public int peerAid = 0;
    public String peerAccount = "";
    public String peerName = "";
    public String peerExtension = "";
    public String peerPosition = "";
    public String peerAvatar = "";
    public Boolean peerNotesEnabled = Boolean.FALSE;
    public String logTag = "ChatActivity";
    public int qbUserId = 0;
    /**
     * Mid of the message being quoted, 0 when there is none. applyMediaItem copies it into
     * quoteMid and fills the quote only when it is positive.
     */
    public long lastMessageId = 0L;
    /**
     * True while the suggestion strip for typed text is in use. hideAllPanels picks its branch by
     * it, and showStickerPanel clears it.
     */
    public boolean showingStickerSuggestions = false;
    public boolean actionPanelVisible = false;
    /**
     * True while the mention panel is open; set by showSearchPanel and cleared by
     * clearPendingFiles.
     */
    public boolean allowNote = false;
    /**
     * Users to mention in the next message. It is replaced by the list TagUserActivity returns,
     * grown by taps on sender avatars, copied by applyMediaItem and emptied by clearPendingFiles.
     */
    public ArrayList tagUsers = new ArrayList<>();
    /**
     * Urls shown by the open image viewer. Saved under PHOTOS in onSaveInstanceState, restored in
     * onCreate, and cleared when the viewer is dismissed.
     */
    public ArrayList photoUrls = new ArrayList<>();
    public int photoIndex = 0;
    /**
     * Set right before checkMediaPermissions, because both the permission set requested and the
     * action onPermissionResult resumes are chosen by this value; 15 marks a download.
     */
    public int pendingAction = 0; // 2=拍照, 5/15=媒體, 7/8/9=圖片, 10=相機
    public String folderName = "ChatImages";
    /**
     * Default album path built at construction. captureImage and launchVideoCapture overwrite it
     * with MyApplication.cachePath before creating their output file.
     */
    public String saveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
            + File.separator + folderName;
    /**
     * Read back in onActivityResult for request codes 1 and 6, because the capture app writes into
     * the file passed as EXTRA_OUTPUT rather than returning the image itself.
     */
    public String captureFilePath = ""; // 相機拍照的輸出檔案路徑
    public long lastClickTime = 0L;
    /**
     * True while an older page is loading. loadEarlierMessages sets it so onMessagesUpdated can
     * keep the previously first message in view; several paths clear it afterwards.
     */
    public boolean capturing = false;
    /**
     * -1 until the first update has been handled, then -2; a value of 0 or more is a list index to
     * restore. onMessagesUpdated scrolls by it, and onResume reloads only when it is -2 or at
     * least 0, which skips the first resume right after onCreate.
     */
    public int pendingLoadIndex = -1;
    /**
     * When positive and earlier than the channel's last time, onResume reloads messages around
     * this time instead of around the channel's time.
     */
    public long lastClickTime2 = 0L;
    /**
     * Size of this chat's channel list when loading started. onMessagesUpdated adds the growth
     * since then to pendingLoadIndex, so the restored item still lines up after new items arrive.
     */
    public int messageCountBeforeLoad = 0;
    /**
     * Returned by isFirstLoad. While true, an update flagged as a downward load scrolls the list
     * to the bottom.
     */
    public boolean active = true;
    public boolean isTagPickerOpen = false;
    public boolean loadingOlder = false;
    public boolean loadingNewer = false;
    public boolean reachedTop = false;
    /**
     * True only while the last item is visible, as computed by the scroll listener. The layout
     * listener then keeps the last message in view when the list gets shorter.
     */
    public boolean reachedBottom = false;
    public boolean scrolling = false;
    public boolean keyboardVisible = false;
    public int retryCount = 0;
    /**
     * The channel's last time when the screen opened. onReconnected reloads messages around it, or
     * asks for the latest page when it is 0.
     */
    public long lastMessageTime = 0L;
    /**
     * Feature flags read from the DATA preferences in onCreate, each false when unset;
     * disableAppUpload hides the attach button.
     */
    public boolean disableAppUpload = false;
    public boolean allowQuoteMessage = false;
    public boolean allowTagUser = false;
    public boolean allowMultimediaReply = false;
    /**
     * Messages picked in the current selection mode. In note mode the note's own messages go here
     * and comments go to selectedComments; clearSelections empties both.
     */
    public ArrayList selectedMessages = new ArrayList<>();
    public ArrayList selectedComments = new ArrayList<>();
    /**
     * Requests the permission array passed to launch and hands the grant map to onPermissionResult
     * through handlePermissionResult. As a field initializer it is registered during construction,
     * before the activity starts, which the result API requires.
     */
    public ActivityResultLauncher imagePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), given0 -> handlePermissionResult(this, (Map) given0));
    /**
     * Multi-image picker opened by openMultiImagePicker. Its callback runs once with every chosen
     * image and uploads them one after another.
     */
    public ImagePickerLauncher imagePicker = ImagePickerIntentsKt.createLauncher(this
            , () -> this
            , new Function1() {
                public Unit onImagesSelected(ArrayList items) {
                    // Every picked image is first copied into this cache directory, so the upload
                    // reads a local file rather than the picker's uri.
                    String relayDir = MyApplication.cachePath;

                    // 逐張匯入
                    for (int i = 0; i < items.size(); i++) {
                        Image it = (Image) items.get(i);

                        String displayName = FileUtils.getFileName(it.getUri());

                        // Only the last path element of the display name is kept. For example
                        // 'a/b.png' becomes b.png inside the cache directory, and a null name
                        // becomes the file name 'null'.
                        File cacheFile = new File(relayDir+File.separator+new File(String.valueOf(displayName)).getName());
                        // An image whose canonical location is not directly inside the cache
                        // directory is skipped, so the copy below never writes outside that
                        // directory.
                        if (!isDirectChild(relayDir, cacheFile)) {
                            continue;
                        }

                        // Copies the picked content into the cache file before it is uploaded.
                        FileUtils.copyUriToFile(getApplicationContext(),it.getUri(),cacheFile);

                        ChatMessage2 customObject = new ChatMessage2();
                        // Passing false copies the quote and mentions without clearing them, so
                        // every image in the batch carries the same reply; the reply state is
                        // cleared once after the loop.
                        if (allowMultimediaReply){
                            applyMediaSelection(ChatActivity.this, customObject, false);
                        }else{
                            // With multimedia replies turned off a null message is passed, so the
                            // upload carries no quote or mentions.
                            customObject=null;
                        }

                        // Uploads the cached copy to this chat, as a note comment when encrypted
                        // is set; the original-photo flag stays false for picker images.
                        FileUtils.prepareAndUploadFile(chatId, cacheFile.getAbsolutePath(),customObject,encrypted,false);
                    }
                    // Clears the reply and mention state once for the whole batch, after every
                    // image has used it.
                    if (allowMultimediaReply) {
                        clearPendingFiles();
                        resetSelection(true);
                    }
                    return Unit.INSTANCE;
                }

                @Override
                public Object invoke(Object items) {
                    // Kotlin Function1 entry point; it casts the argument to a list and forwards
                    // to onImagesSelected.
                    return onImagesSelected((ArrayList) items);
                }
            });

    /**
     * Bridge from the result launcher registered in onCreate to handleActivityResult.
     */
    public static void onActivityResultCallback(ChatActivity activity, ActivityResult result) {
        activity.handleActivityResult(result);
    }

    /**
     * The static get and set helpers from here on let callbacks and the static nested listener
     * classes reach the activity's fields; each setter returns the value it stored.
     */
    public static MessageAdapter getMediaAdapter(ChatActivity activity) {
        return activity.messageAdapter;
    }

    public static long setLastMessageId(ChatActivity activity, long lastMessageId) {
        activity.lastMessageId = lastMessageId;
        return lastMessageId;
    }

    public static ChatMessageAdapter getAnnouncementAdapter(ChatActivity activity) {
        return activity.announcementAdapter;
    }

    public static void callCloseSearch(ChatActivity activity) {
        activity.closeSearch();
    }

    public static ChatMessage2 setPendingItem(ChatActivity activity, ChatMessage2 pendingItem) {
        activity.pendingItem = pendingItem;
        return pendingItem;
    }

    /**
     * Resolves both paths canonically and compares the file's parent with the directory. An
     * IOException during resolution counts as outside, so the caller skips that file.
     */
    private static boolean isDirectChild(String dir, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(new File(dir + File.separator).getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Asks for both call permissions under request code 12. The dial path returns right after this
     * request, so the user has to choose the extension entry again once the permission is granted.
     */
    private void requestCallPermissions() {
        String[] perms = new String[]{
                "android.permission.CALL_PHONE",
                "android.permission.CALL_PRIVILEGED"
        };
        ActivityCompat.requestPermissions(this, perms, 12);
    }

    public static String getCopyLabel() {
        return copyMenuLabel;
    }

    public static void callStartCapture(ChatActivity activity) {
        activity.startCapture();
    }

    public static TextView getNameView(ChatActivity activity) {
        return activity.nameView;
    }

    public static String getShareCalendarLabel() {
        return shareCalendarMenuLabel;
    }

    public static String getDownloadLabel() {
        return downloadMenuLabel;
    }

    public static TextView getSubtitleView(ChatActivity activity) {
        return activity.subtitleView;
    }

    public static String getExpandLabel() {
        return expandMenuLabel;
    }

    public static void callStartImagePick(ChatActivity activity) {
        activity.startImagePick();
    }

    public static ImageView getAvatarView(ChatActivity activity) {
        return activity.avatarView;
    }

    public static String getGotoOriginalLabel() {
        return gotoOriginalMenuLabel;
    }

    public static void callOpenVideoPicker(ChatActivity activity) {
        activity.requestVideoPick();
    }

    public static String getGalleryLabel() {
        return galleryMenuLabel;
    }

    public static String getSetAsImportantLabel() {
        return setAsImportantMenuLabel;
    }

    public static void callShowStickerPanel(ChatActivity activity) {
        activity.showStickerPanel();
    }

    public static ImageView getCameraIcon(ChatActivity activity) {
        return activity.cameraIcon;
    }

    public static String getReplyLabel() {
        return replyMenuLabel;
    }

    public static void callRequestVideoCapture(ChatActivity activity) {
        activity.requestVideoCapture();
    }

    public static ImageView getLeftIcon(ChatActivity activity) {
        return activity.leftIcon;
    }

    public static LinearLayout getAttachPanel(ChatActivity activity) {
        return activity.attachPanel;
    }

    public static void callOpenFilePicker(ChatActivity activity) {
        activity.requestFilePick();
    }

    public static void callHideMediaPanels(ChatActivity activity) {
        activity.hideMediaPanels();
    }

    public static RelativeLayout getFilterPanel(ChatActivity activity) {
        return activity.filterPanel;
    }

    public static void callOpenCloudFile(ChatActivity activity, int channelId, boolean noteMode) {
        activity.openCloudFile(channelId, noteMode);
    }

    public static void callSaveToCloud(ChatActivity activity, String text) {
        activity.saveToCloud(text);
    }

    public static StickerSearchAdapter getStickerSearchAdapter(ChatActivity activity) {
        return activity.adapter;
    }

    public static Button getActionButton(ChatActivity activity) {
        return activity.actionButton;
    }

    public static void callRemoveItem(ChatActivity activity, int position, ChatMessage2 message) {
        activity.removeItem(position, message);
    }

    public static void callLoadMessages(ChatActivity activity) {
        activity.loadEarlierMessages();
    }

    public static void callUpdateMemberNames(ChatActivity activity, ArrayList list) {
        activity.updateMemberNames(list);
    }

    public static int setPendingAction(ChatActivity activity, int pendingAction) {
        activity.pendingAction = pendingAction;
        return pendingAction;
    }

    public static boolean isLoadingOlder(ChatActivity activity) {
        return activity.loadingOlder;
    }

    public static ArrayList getPhotoUrls(ChatActivity activity) {
        return activity.photoUrls;
    }

    public static ChatMessage2 setForwardItem(ChatActivity activity, ChatMessage2 forwardItem) {
        activity.forwardItem = forwardItem;
        return forwardItem;
    }

    public static boolean setLoadingOlder(ChatActivity activity, boolean value) {
        activity.loadingOlder = value;
        return value;
    }

    public static int getPhotoIndex(ChatActivity activity) {
        return activity.photoIndex;
    }

    public static boolean callCheckMediaPermissions(ChatActivity activity) {
        return activity.checkMediaPermissions();
    }

    public static String getDeleteLabel() {
        return deleteMenuLabel;
    }

    public static int setPhotoIndex(ChatActivity activity, int index) {
        activity.photoIndex = index;
        return index;
    }

    public static void callDownloadMedia(ChatActivity activity, ChatMessage2 message) {
        activity.downloadMedia(message);
    }

    public static ArrayList getSelectedMessages(ChatActivity activity) {
        return activity.selectedMessages;
    }

    public static String getTerminateLabel() {
        return terminateMenuLabel;
    }

    public static void callCheckManagerRole(ChatActivity activity, ActionCallback callback, long messageId) {
        activity.checkManagerRole(callback, messageId);
    }

    /**
     * Opens the system image picker limited to local images under request code 3; onActivityResult
     * sends the picked uri to openPhotoPreview.
     */
    private void pickImageFromGallery() {
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        gallery.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(gallery, 3);
    }

    public static boolean isLoadingNewer(ChatActivity activity) {
        return activity.loadingNewer;
    }

    public static DownloadView getPhotoOverlay(ChatActivity activity) {
        return activity.photoOverlay;
    }

    public static boolean setLoadingNewer(ChatActivity activity, boolean value) {
        activity.loadingNewer = value;
        return value;
    }

    public static DownloadView setPhotoOverlay(ChatActivity activity, DownloadView overlay) {
        activity.photoOverlay = overlay;
        return overlay;
    }

    /**
     * Creates an image file in the cache directory and asks a camera app to write into it under
     * request code 1. Nothing happens when no camera app resolves or the file cannot be created.
     */
    private void captureImage() {
        saveDirectory = MyApplication.cachePath;
        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (it.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = FileUtils.createImageFile(saveDirectory);
            } catch (IOException ignored) {
            }
            if (photoFile != null) {
                captureFilePath = photoFile.getAbsolutePath();
                // A FileProvider content uri lets the camera app write into the app's cache file;
                // the authority must match the provider declared for the app.
                Uri photoURI = FileProvider.getUriForFile(this, "tw.com.solroro.groupnet.provider", new File(captureFilePath));
                it.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(it, 1);
            }
        }
    }

    public static boolean isKeyboardVisible(ChatActivity activity) {
        return activity.keyboardVisible;
    }

    public static ImageViewer.OnDismissListener getDismissListener(ChatActivity activity) {
        return activity.createDismissListener();
    }

    public static boolean setKeyboardVisible(ChatActivity activity, boolean value) {
        activity.keyboardVisible = value;
        return value;
    }

    public static ImageViewer.OnImageChangeListener getImageChangeListener(ChatActivity activity) {
        return activity.createImageChangeListener();
    }

    // === Permission request entry points ===
    private void startCapture() {
        // Camera path: with permission already held the camera opens at once, otherwise
        // onPermissionResult opens it after the grant.
        pendingAction = 2;
        if (checkMediaPermissions()) captureImage();
    }

    public static boolean isReachedTop(ChatActivity activity) {
        return activity.reachedTop;
    }

    public static int callGetMessageCount(ChatActivity activity) {
        return activity.getMessageCount();
    }

    private void startImagePick() {
        // Gallery path; code 9 asks for image and video read permission on API 33 and above and
        // for the storage pair on older systems.
        pendingAction = 9;
        if (checkMediaPermissions()) pickImageFromGallery();
    }

    public static boolean setReachedTop(ChatActivity activity, boolean value) {
        activity.reachedTop = value;
        return value;
    }

    public static void openLink(ChatActivity activity, String keyword) {
        activity.openWebWithToken(keyword);
    }

    public static boolean isScrolledToBottom(ChatActivity activity) {
        return activity.reachedBottom;
    }

    public static void callRequestMultiImagePick(ChatActivity activity) {
        activity.requestMultiImagePick();
    }

    public static boolean setScrolledToBottom(ChatActivity activity, boolean value) {
        activity.reachedBottom = value;
        return value;
    }

    public static void callShowItemMenu(ChatActivity activity, View view, int position) {
        activity.onItemLongClick(view, position);
    }

    public static boolean isScrolling(ChatActivity activity) {
        return activity.scrolling;
    }

    public static boolean isMultimediaReplyAllowed(ChatActivity activity) {
        return activity.allowMultimediaReply;
    }

    public static boolean setScrolling(ChatActivity activity, boolean value) {
        activity.scrolling = value;
        return value;
    }

    public static void callScrollToBottom(ChatActivity activity) {
        activity.scrollToBottom();
    }

    public static ArrayList getSelectedComments(ChatActivity activity) {
        return activity.selectedComments;
    }

    public static boolean getGroupChat(ChatActivity activity) {
        return activity.groupChat;
    }

    public static String getDeleteNoteLabel() {
        return deleteNoteMenuLabel;
    }

    public static ActivityResultLauncher getActivityLauncher(ChatActivity activity) {
        return activity.activityLauncher;
    }

    public static boolean isCapturing(ChatActivity activity) {
        return activity.capturing;
    }

    public static void callResetSelection(ChatActivity activity, Boolean value) {
        activity.resetSelection(value);
    }

    public static boolean setCapturing(ChatActivity activity, boolean value) {
        activity.capturing = value;
        return value;
    }

    public static String getNoteLabel() {
        return noteMenuLabel;
    }

    public static int getPendingLoadIndex(ChatActivity activity) {
        return activity.pendingLoadIndex;
    }

    public static void callClearPendingFiles(ChatActivity activity) {
        activity.clearPendingFiles();
    }

    public static int setPendingLoadIndex(ChatActivity activity, int index) {
        activity.pendingLoadIndex = index;
        return index;
    }

    public static EditText getMessageInput(ChatActivity activity) {
        return activity.messageInput;
    }

    public static int getMessageCountBeforeLoad(ChatActivity activity) {
        return activity.messageCountBeforeLoad;
    }

    public static ArrayList getTagUsers(ChatActivity activity) {
        return activity.tagUsers;
    }

    public static void callHandleMediaResult(ChatActivity activity, Intent intent) {
        activity.handleGalleryResult(intent);
    }

    public static LinearLayout getBottomPanel(ChatActivity activity) {
        return activity.bottomPanel;
    }

    public static void callHandleFileResult(ChatActivity activity, Intent intent) {
        activity.handleFileResult(intent);
    }

    /**
     * Passes the picked image uri to PhotoActivity under request code 999; both data and its uri
     * must be non-null.
     */
    private void openPhotoPreview(Intent data) {
                Uri uri = data.getData();
                Intent it = new Intent();
                it.setClass(this, PhotoActivity.class);
                it.putExtra("imageUri", uri.toString());
                startActivityForResult(it, 999);
    }

    public static TextView getClearFilterLabel(ChatActivity activity) {
        return activity.clearFilterLabel;
    }

    public static int getPeerAid(ChatActivity activity) {
        return activity.peerAid;
    }

    public static boolean isAllowTagUser(ChatActivity activity) {
        return activity.allowTagUser;
    }

    public static int setPeerAid(ChatActivity activity, int peerAid) {
        activity.peerAid = peerAid;
        return peerAid;
    }

    public static ChatMessage2 getPendingSticker(ChatActivity activity) {
        return activity.pendingSticker;
    }

    public static String getPeerAccount(ChatActivity activity) {
        return activity.peerAccount;
    }

    /**
     * Returns true only when the action may run now. Otherwise it either requests the permissions,
     * with the action resumed later in onPermissionResult, or returns false for an action code
     * that has no permission set.
     */
    private boolean checkMediaPermissions() {
        // 決定「哪一組權限」
        String[] perms = null;
        // Codes 5 and 15 ask for images, audio and video on API 33 and above; codes 7, 8 and 9 ask
        // for images and video; older systems use the storage read and write pair. Codes 2 and 10
        // ask for the camera.
        switch (pendingAction) {
            case 2: perms = new String[]{ Manifest.permission.CAMERA }; break;
            // Android 13+ 用 READ_MEDIA_IMAGES / AUDIO / VIDEO；舊版用 READ_EXTERNAL_STORAGE
            case 5:
                if (Build.VERSION.SDK_INT >= 33)
                    perms = new String[]{ Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO };
                else perms = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                break;
            case 15:
                if (Build.VERSION.SDK_INT >= 33)
                    perms = new String[]{ Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO };
                else perms = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                break;
            case 7:
            case 8:
            case 9:
                if (Build.VERSION.SDK_INT >= 33)
                    perms = new String[]{ Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO };
                else perms = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                break;
            case 10: perms = new String[]{ Manifest.permission.CAMERA }; break;
            default: /* 其他不需要 */ break;
        }
        // Unknown action codes end here: the caller does nothing and no request is made.
        if (perms == null) return false;
        // 檢查缺少哪些
        if (!hasAllPermissions(perms)) {
            String[] need = perms;
            // The whole set is requested again, not only the missing entries, and the grant map
            // later reaches onPermissionResult.
            imagePickerLauncher.launch(need);
            return false;
        }
        return true;
    }

    public static ChatMessage2 setPendingSticker(ChatActivity activity, ChatMessage2 item) {
        activity.pendingSticker = item;
        return item;
    }

    public static String setPeerAccount(ChatActivity activity, String peerAccount) {
        activity.peerAccount = peerAccount;
        return peerAccount;
    }

    // 逐一權限檢查；舊版寫入權限未授予時略過，不視為缺少
    private boolean hasAllPermissions(String[] perms) {
        if (perms == null) return false;
        // Each permission is checked in turn, and the first missing one other than the storage
        // write permission ends the check with false. For example, on an older system with read
        // granted and write denied, the loop finishes and returns true.
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        !p.endsWith("WRITE_EXTERNAL_STORAGE")) {
                    return false;
                }
            } else {
            }
        }
        return true;
    }

    public static boolean hasStickerSuggestions(ChatActivity activity) {
        return activity.showingStickerSuggestions;
    }

    public static String getPeerName(ChatActivity activity) {
        return activity.peerName;
    }

    public static boolean setHasStickerSuggestions(ChatActivity activity, boolean value) {
        activity.showingStickerSuggestions = value;
        return value;
    }

    public static String setPeerName(ChatActivity activity, String peerName) {
        activity.peerName = peerName;
        return peerName;
    }

    public static boolean isActionPanelVisible(ChatActivity activity) {
        return activity.actionPanelVisible;
    }

    public static String getPeerAvatar(ChatActivity activity) {
        return activity.peerAvatar;
    }

    public static void callUpdateTitle(ChatActivity activity) {
        activity.refreshTitle();
    }

    public static String setPeerAvatar(ChatActivity activity, String peerAvatar) {
        activity.peerAvatar = peerAvatar;
        return peerAvatar;
    }

    public static String getSaveToCloudLabel() {
        return saveToCloudMenuLabel;
    }

    public static String getPeerExtension(ChatActivity activity) {
        return activity.peerExtension;
    }

    public static void callShowActionPanel(ChatActivity activity) {
        activity.showActionPanel();
    }

    public static String setPeerExtension(ChatActivity activity, String peerExtension) {
        activity.peerExtension = peerExtension;
        return peerExtension;
    }

    public static LinearLayout getConnectionBar(ChatActivity activity) {
        return activity.connectionBar;
    }

    public static TextView getConnectionText(ChatActivity activity) {
        return activity.connectionText;
    }

    public static StickerAdapter getStickerAdapter(ChatActivity activity) {
        return activity.stickerAdapter;
    }

    public static LinearLayout getSelectionBar(ChatActivity activity) {
        return activity.selectionBar;
    }

    public static RelativeLayout getTitleBar(ChatActivity activity) {
        return activity.titleBar;
    }

    public static Button getSelectionConfirmButton(ChatActivity activity) {
        return activity.selectionConfirmButton;
    }

    public static TextView getQuoteText(ChatActivity activity) {
        return activity.quoteText;
    }

    public static ImageView getQuoteImage(ChatActivity activity) {
        return activity.quoteImage;
    }

    public static boolean isDeleteMode(ChatActivity activity) {
        return activity.deleteMode;
    }

    public static boolean setDeleteMode(ChatActivity activity, boolean value) {
        activity.deleteMode = value;
        return value;
    }

    public static boolean isShareMode(ChatActivity activity) {
        return activity.shareMode;
    }

    public static boolean setShareMode(ChatActivity activity, boolean value) {
        activity.shareMode = value;
        return value;
    }

    public static boolean isCalendarMode(ChatActivity activity) {
        return activity.calendarMode;
    }

    public static boolean setCalendarMode(ChatActivity activity, boolean value) {
        activity.calendarMode = value;
        return value;
    }

    public static boolean isNoteListMode(ChatActivity activity) {
        return activity.noteListMode;
    }

    public static boolean setNoteListMode(ChatActivity activity, boolean value) {
        activity.noteListMode = value;
        return value;
    }

    public static boolean isGalleryMode(ChatActivity activity) {
        return activity.galleryMode;
    }

    public static boolean setGalleryMode(ChatActivity activity, boolean value) {
        activity.galleryMode = value;
        return value;
    }

    public static boolean isDeleteNoteMode(ChatActivity activity) {
        return activity.deleteNoteMode;
    }

    public static boolean setDeleteNoteMode(ChatActivity activity, boolean value) {
        activity.deleteNoteMode = value;
        return value;
    }

    public static String shareToMenuLabel = MyApplication.instance.getResources().getString(AppResourceIds.accountNameText);
    public static String callerName = MyApplication.instance.getResources().getString(AppResourceIds.callerNameText);
    public static String callerImage = MyApplication.instance.getResources().getString(AppResourceIds.callerImageText);
    public static String labelCopyLink = MyApplication.instance.getResources().getString(AppResourceIds.copyLinkText);
    public static String labelPhoto = MyApplication.instance.getResources().getString(AppResourceIds.photoText);
    public LinearLayout connectionBar;
    public RelativeLayout titleBar;
    public boolean deleteMode = false;
    public boolean shareMode = false;
    public boolean noteListMode = false;
    public boolean galleryMode = false;
    public boolean deleteNoteMode = false;
    public boolean calendarMode = false;
    private static final int FILE_CAMERA = 6;
    private static final int FILE_VIDEO = 7;

    /**
     * Fills an outgoing message with the current reply target and mentions. isList set to true
     * clears that state afterwards; false leaves it in place for further messages.
     */
    public final void applyMediaItem(ChatMessage2 item, boolean isList) {
        // The quote fields are copied only when lastMessageId is positive; otherwise quoteMid
        // stays 0 and item.quote is left as it was.
        item.quoteMid = lastMessageId;
        if (item.quoteMid > 0) {
            // pendingItem is set together with lastMessageId by the REPLY action and cleared with
            // it in resetSelection, so it is present whenever quoteMid is positive.
            item.quote.account = pendingItem.account;
            item.quote.aid = pendingItem.aid;
            // The avatar is copied only when ChatClient holds a non-empty entry for the quoted
            // sender's aid; otherwise the quote keeps its own avatar value.
            if (ChatClient.instance.avatarMap.containsKey(Integer.valueOf(pendingItem.aid)) && !ChatClient.instance.avatarMap.get(pendingItem.aid).equals("")) {
                item.quote.avatar = ChatClient.instance.avatarMap.get(pendingItem.aid);
            }
            item.quote.message = pendingItem.message;
            item.quote.name = pendingItem.senderName;
            item.quote.message = pendingItem.message;
            item.quote.extra = pendingItem.extra;
            item.quote.extra2 = pendingItem.extra2;
            item.quote.timestamp = pendingItem.timestamp;
            item.quote.type = pendingItem.type;
        }
        // 填入提及資訊
        if (tagUsers.size() > 0) {
            item.tagAids = new ArrayList();
            item.mentionedUsers = new ArrayList<>();
            String mentions = "";
            // Builds the mention line and the aid list in the same order. For example, tagUsers
            // holding users named N1 and N2 gives '@N1,N2' and their two aids.
            for (int i = 0; i < tagUsers.size(); i++) {
                item.tagAids.add(((TaggedUser) tagUsers.get(i)).aid);
                if (i==0) {
                    mentions = mentions + "@" + ((TaggedUser) tagUsers.get(i)).name;
                } else {
                    mentions = mentions + "," + ((TaggedUser) tagUsers.get(i)).name;
                }
                // Each tag is copied field by field into a new TaggedUser. The message therefore
                // keeps its own objects after clearPendingFiles empties tagUsers.
                TaggedUser taggedUser = new TaggedUser();
                taggedUser.permission = ((TaggedUser) tagUsers.get(i)).permission;
                taggedUser.aid = ((TaggedUser) tagUsers.get(i)).aid;
                taggedUser.name = ((TaggedUser) tagUsers.get(i)).name;
                taggedUser.avatar = ((TaggedUser) tagUsers.get(i)).avatar;
                taggedUser.account = ((TaggedUser) tagUsers.get(i)).account;
                item.mentionedUsers.add(taggedUser);
            }
            item.tagUsers = mentions;
        }
        // This must run after the quote and mentions are copied, because resetSelection drops
        // pendingItem and clearPendingFiles empties tagUsers.
        if ( isList ) {
            resetSelection(true);
            clearPendingFiles();
        }
    }

    /**
     * Opens a chooser for any local file type under request code 4. The result is confirmed in a
     * dialog and then handled by handleGalleryResult.
     */
    public final void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(AppResourceIds.chooseFileTitle)), 4);
    }

    /**
     * Downloads an attachment into the public Downloads folder. The url is the server, the upload
     * path, 'mediafile/', then extra and extra2; the task also gets the attachment state and the
     * adapter so the item can show its progress.
     */
    public final void downloadMedia(ChatMessage2 item) {
        String fileUrl = ChatClient.currentServerUrl+ChatClient.uploadPath+"mediafile/" + item.extra + "/" + item.extra2;
        item.attachmentState.downloading = true;
        // downloadFileName keeps only the last path element of the message text, so a name
        // containing slashes still lands directly in Downloads.
        new FileDownloadTask(this, fileUrl, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), downloadFileName(item.message), true, item.attachmentState, messageAdapter).executeOnExecutor(FileDownloadTask.executor);
    }

    public static void callHideAttachmentPanels(ChatActivity activity) {
        activity.hideAttachmentPanels();
    }

    public static Boolean setPeerNotesEnabled(ChatActivity activity, Boolean value) {
        activity.peerNotesEnabled = value;
        return value;
    }

    public static void applyMediaSelection(ChatActivity activity, ChatMessage2 item, boolean isGroup) {
        activity.applyMediaItem(item, isGroup);
    }

    public static boolean isFirstLoad (ChatActivity activity) {
        return activity.active;
    }

    public static String getPeerPosition(ChatActivity activity) {
        return activity.peerPosition;
    }

    public static boolean setFirstLoad (ChatActivity activity, boolean value) {
        activity.active = value;

        return value;
    }

    public static String setPeerPosition(ChatActivity activity, String value) {
        activity.peerPosition = value;

        return value;
    }

    public static void handlePermissionResult(ChatActivity activity, Map<String, Boolean> result) {
        activity.onPermissionResult(result);
    }

    public static void callRequestCallPermissions(ChatActivity activity) {
        activity.requestCallPermissions();
    }

    public static void callClearSelections(ChatActivity activity) {
        activity.clearSelections();
    }

    public static void callRequestLivekitToken(ChatActivity activity) {
        activity.requestLivekitToken();
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    public static String getShareToLabel() {
        return shareToMenuLabel;
    }

    public static StickerCategoryAdapter getCategoryAdapter(ChatActivity activity) {
        return activity.categoryAdapter;
    }

    public static MessageAdapter getMessageAdapter(ChatActivity activity) {
        return activity.messageAdapter;
    }

    /**
     * Each request method below records its action code first and runs the action at once only
     * when permissions are already held; otherwise onPermissionResult runs the same action by its
     * code after the grant.
     */
    public final void requestVideoCapture() {
        pendingAction = 10;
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

    public final void requestMultiImagePick() {
        pendingAction = 8;
        if(!checkMediaPermissions()) {
            return;
        }
        openMultiImagePicker();
    }

    public final void requestVideoPick() {
        pendingAction = 7;
        if(!checkMediaPermissions()) {
            return;
        }
        launchVideoPicker();
    }

    /**
     * Asks the server to save a file to cloud storage through a one-time token call. The argument
     * is sent as the uuid parameter, and MessageMenuListener passes the message's extra2. A
     * failure is silent; success shows a toast on the main thread.
     */
    public final void saveToCloud(String keyword) {
        DisposableTokenRequester.requestDisposableToken(ChatClient.currentServerUrl+ChatClient.uploadPath+"app/saveToCloud", new String[]{"uuid", String.valueOf(keyword)}, new DisposableTokenCallback() {
            @Override
            public void onFailure() {

            }

            @Override
            public void onResponse(String data) {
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
    public void onChannelListChanged() {
    }

    /**
     * Video counterpart of captureImage: creates a video file in the cache directory and starts
     * the capture app under FILE_CAMERA, whose result is compressed in onActivityResult.
     */
    public final void launchVideoCapture() {
        this.saveDirectory = MyApplication.cachePath;
        Intent openCameraIntent = new Intent("android.media.action.VIDEO_CAPTURE");
        if (openCameraIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = FileUtils.createVideoFile(this.saveDirectory);
            } catch (IOException e) {
            }
            if (photoFile != null) {
                this.captureFilePath = photoFile.getAbsolutePath();
                Uri photoURI = FileProvider.getUriForFile(this, "tw.com.solroro.groupnet.provider", new File(this.captureFilePath));
                openCameraIntent.putExtra("output", photoURI);
                startActivityForResult(openCameraIntent, FILE_CAMERA);
            }
        }
    }

    /**
     * The first argument is used as the key into channelMessages, not as a list position;
     * MessageMenuListener passes the chat id. The adapter is then refreshed as a whole.
     */
    public final void removeItem(int index, ChatMessage2 item) {
        (ChatClient.instance.channelMessages.get(index)).remove(item);
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMessagesReloaded(int chatId, boolean sent, Long usage, int percent) {
        // Events for other chats are ignored. The same guard is used in onImportantMessagesLoaded.
        if (chatId != this.chatId) {
            return;
        }
        // Marks data as received, so the seven-second timer in onCreate will not show the
        // reconnect bar.
        this.groupChat = true;
        this.connectionBar.setVisibility(View.INVISIBLE);
        // Asks for an older page ('up') starting from the usage value and passes percent through
        // unchanged.
        ChatClient.instance.requestMessages(this.chatId, usage, "up", true, percent);
    }

    @Override
    public void onImportantMessagesLoaded(int chatId) {
        if (chatId != this.chatId) {
            return;
        }
        // The adapter is created in onCreate; an update that arrives before then is ignored.
        if (this.announcementAdapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatActivity.getAnnouncementAdapter(ChatActivity.this).notifyDataSetChanged();
                    announcementList.invalidate();
                    // historyMessages must hold a list for this chat. An empty list hides the
                    // panel; otherwise its size is shown as the title, for example '3' for three
                    // messages.
                    if (ChatClient.instance.historyMessages.get(chatId).size() == 0) {
                        attachPanel.setVisibility(View.INVISIBLE);
                        return;
                    }
                    subtitleView.setText(String.valueOf(ChatClient.instance.historyMessages.get(chatId).size()));
                    attachPanel.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Configures the image picker for up to 30 images with multi-select and cropping, without
     * camera or video; the chosen images reach the imagePicker callback.
     */
    public final void openMultiImagePicker() {
        ImagePickerConfig config = new ImagePickerConfig();

        config.setShowCamera(false);
        config.setVideoEnabled(false);

        // 設定最多可以挑選的數量
        config.setMaxCount(30);

        // UI客製
        config.setTitle(getResources().getString(AppResourceIds.pickerTitle));

        // 開啟多選
        config.setMultiSelect(true);

        // 開啟裁切
        config.setCropEnabled(true);

        imagePicker.launch(config);
    }

    /**
     * Opens the system video picker limited to local videos under FILE_VIDEO. The result is
     * confirmed in a dialog and then passed to handleFileResult.
     */
    public final void launchVideoPicker() {
        Intent videoPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        videoPickIntent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        startActivityForResult(videoPickIntent, FILE_VIDEO);
    }

    /**
     * Shows the sticker suggestion strip while collapsing the sticker panel to 0 dp and hiding the
     * preview.
     */
    public final void showListLayout() {
        this.attachmentFrame.setVisibility(View.VISIBLE);
        this.mediaRecyclerView.setVisibility(View.VISIBLE);
        this.stickerPreview.setVisibility(View.INVISIBLE);
        this.doneIcon.setVisibility(View.INVISIBLE);
        this.bottomPanel.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams params = this.bottomPanel.getLayoutParams();
        params.height = FileUtils.dpToPx(0);
        this.bottomPanel.setLayoutParams(params);
    }

    /**
     * Clears showingStickerSuggestions and opens bottomPanel at 300 dp. hideAllPanels relies on
     * showingStickerSuggestions to pick its branch.
     */
    public final void showStickerPanel() {
        this.showingStickerSuggestions = false;
        this.stickerPreview.setVisibility(View.INVISIBLE);
        this.doneIcon.setVisibility(View.INVISIBLE);
        this.attachmentFrame.setVisibility(View.INVISIBLE);
        this.mediaRecyclerView.setVisibility(View.INVISIBLE);
        this.bottomPanel.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = this.bottomPanel.getLayoutParams();
        params.height = FileUtils.dpToPx(300);
        this.bottomPanel.setLayoutParams(params);
    }

    /**
     * Starts a video call. It fetches call tokens through a one-time token call, opens the call
     * screen as caller with the first token, then notifies the peer with the second. A result
     * other than SUCCESS, or a failed call, leaves everything as it was.
     */
    public final void requestLivekitToken() {
        DisposableTokenRequester.requestDisposableToken(ChatClient.currentServerUrl + ChatClient.apiPath + "getLivekitToken", new String[0], new DisposableTokenCallback() {
            @Override
            public void onResponse(String str) {
                LivekitTokenData data = (LivekitTokenData) new Gson().fromJson(str, LivekitTokenData.class);
                // result must be present in the parsed reply; only the exact text SUCCESS lets the
                // call continue.
                if (!data.result.equals("SUCCESS")) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(ChatActivity.this, PhoneCallActivityKotlin.class);
                intent.putExtra("voipCid", chatId);
                intent.putExtra("myToken", data.data.user1Token);
                intent.putExtra("livekitServerURL", data.data.livekitServerURL);
                intent.putExtra("isCaller", true);
                intent.putExtra("callerName", getPeerName(ChatActivity.this));
                intent.putExtra("callerImage", getPeerAvatar(ChatActivity.this));
                intent.putExtra("isVideoCall", true);
                startActivity(intent);
                // The peer receives user2Token and the same server address; true marks the call as
                // video.
                ChatClient.instance.sendLivekitVoipNotification(chatId, data.data.user2Token, data.data.livekitServerURL, true);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Closes the sticker preview and drops the pending sticker. With suggestions showing, it also
     * collapses the panel and brings the suggestion strip back; otherwise only the preview frame
     * is hidden.
     */
    public final void hideAllPanels() {
        pendingSticker = null;
        if (showingStickerSuggestions) {
            stickerPreview.setVisibility(View.INVISIBLE);
            doneIcon.setVisibility(View.INVISIBLE);
            bottomPanel.setVisibility(View.INVISIBLE);
            mediaRecyclerView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = bottomPanel.getLayoutParams();
            params.height = FileUtils.dpToPx(0);
            bottomPanel.setLayoutParams(params);
        } else {
            attachmentFrame.setVisibility(View.INVISIBLE);
            stickerPreview.setVisibility(View.INVISIBLE);
            doneIcon.setVisibility(View.INVISIBLE);
        }
    }

    // Adds a rotated, enlarged text layer over the container as a watermark
    public final void addWatermark() {
        // No watermark is added when high text contrast is on, or when that setting cannot be
        // read, because the check then returns true.
        if (this.isHighTextContrastEnabled()) {
            return;
        }
        final FrameLayout fl = findViewById(ViewIds.watermarkContainer);
        final LinearLayout wm = new LinearLayout(this);
        wm.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        wm.setOrientation(1);
        final TextView tv = new TextView(this);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        wm.setClickable(false);
        wm.setFocusable(false);
        // Text opacity comes from ChatClient.watermarkAlpha, which onCreate sets from the
        // waterMarkVisibility preference before calling this.
        tv.setTextColor(Color.argb(ChatClient.watermarkAlpha, 0, 0, 0));
        tv.setTextSize(30);
        tv.setText(ChatClient.accountSeed);
        // The layer is neither clickable nor focusable and this listener returns false, so touches
        // reach the views beneath it.
        wm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                return false;
            }
        });
        // Runs once after the first layout: the listener removes itself, then rotates the layer
        // and grows it to three times its measured size.
        wm.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                wm.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = wm.getMeasuredWidth();
                int height = wm.getMeasuredHeight();
                wm.setRotation(-30.0f);
                ViewGroup.LayoutParams layoutParams = wm.getLayoutParams();
                // Tripling the size and shifting back by one width and one height keeps the layer
                // centred on the container. For example, 1080 by 1920 becomes 3240 by 5760
                // starting at -1080, -1920, so the rotated text still covers the corners.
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

    /**
     * Sets the window title to titleLabel, which onCreate reads from the titleLabel extra.
     */
    public final void refreshTitle() {
        setTitle(titleLabel);
    }

    /**
     * Leaves every selection mode and clears the selected flag in the lists the current mode
     * shows: noteMessages in search mode, note messages and loaded comments in note mode, channel
     * and pending messages otherwise. Each of those lists must exist for chatId.
     */
    public final void clearSelections() {
        this.selectedMessages.clear();
        this.selectedComments.clear();
        deleteMode = false;
        shareMode = false;
        calendarMode = false;
        noteListMode = false;
        galleryMode = false;
        deleteNoteMode = false;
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

    /**
     * Compresses a video into a new .mp4 named by a random UUID in the app's external files
     * folder, at low quality and resized to match 1080. FileSendListener builds the pending
     * message when compression starts and uploads the result when it succeeds.
     */
    public final void compressVideo(Uri uri) {
        final ChatMessage2[] pendingMessage = new ChatMessage2[1];
        String savePath = UUID.randomUUID().toString();
        String folderAbsolutePaths = getExternalFilesDir(null).getAbsolutePath();
        AppSpecificStorageConfiguration mAppSpecificStorageStrategy = new AppSpecificStorageConfiguration(folderAbsolutePaths);
        Configuration mAppSpecificStorageConfiguration = new Configuration(VideoQuality.LOW, false, 5, false, VideoResizer.matchSize(1080.0D, false), Arrays.asList(savePath + ".mp4"));
        List<Uri> uriList = Arrays.asList(uri);
        boolean keepOriginal = false;
        // keepOriginal is false, and the list holds only the one uri to compress.
        VideoCompressor.start(getApplicationContext(), uriList, keepOriginal, mAppSpecificStorageStrategy, mAppSpecificStorageConfiguration, new FileSendListener(this, pendingMessage, uri));
    }

    /**
     * Acts only in search mode: hides the keyboard and the search view, returns RESULT_OK with
     * dismissSearchMessageView, and finishes, so the screen that opened it handles the close in
     * handleActivityResult.
     */
    public final void closeSearch() {
        if (expandMode) {
            messageInput.clearFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            findViewById(ViewIds.searchMessageView).setVisibility(View.GONE);
            Intent intent = new Intent();
            intent.putExtra("dismissSearchMessageView", true);
            // -1 is the value of RESULT_OK.
            setResult(-1, intent);
            finish();
        }
    }

    /**
     * Opens the quote panel and records that in actionPanelVisible, which the typing listener
     * checks.
     */
    public final void showActionPanel() {
        this.actionPanel.setVisibility(View.VISIBLE);
        this.actionPanelVisible = true;
    }

    /**
     * Drops the reply target and closes the quote panel. In search mode, false only hides the
     * keyboard and the search view, while true goes through closeSearch and finishes the screen.
     */
    public final void resetSelection(Boolean isDefault) {
        this.lastMessageId = 0L;
        this.pendingItem = null;
        this.actionPanel.setVisibility(View.GONE);
        this.actionPanelVisible = false;
        if (this.expandMode) {
            if (!isDefault.booleanValue()) {
                this.messageInput.clearFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.messageInput.getWindowToken(), 0);
                findViewById(ViewIds.searchMessageView).setVisibility(View.GONE);
            } else {
                closeSearch();
            }
        }
    }

    /**
     * Opens the mention panel and focuses the input; the keyboard is asked for 100 ms later
     * through the input view's queue.
     */
    public final void showSearchPanel() {
        this.bottomContainer.setVisibility(View.VISIBLE);
        this.allowNote = true;
        this.messageInput.requestFocus();
        this.messageInput.postDelayed(new Runnable() {
            @Override
            public final void run() {
                InputMethodManager systemService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                systemService.showSoftInput(getMessageInput(ChatActivity.this), 1);
            }
        }, 100L);
    }

    /**
     * Closes the mention panel and clears allowNote together with the pending mentions.
     */
    public final void clearPendingFiles() {
        // Dropping tagUsers removes every pending mention.
        this.tagUsers.clear();
        this.bottomContainer.setVisibility(View.GONE);
        this.allowNote = false;
    }

    /**
     * Scrolls to the adapter's last index; the adapter must already be attached to the list.
     */
    public void scrollToBottom() {
        this.messageRecyclerView.scrollToPosition(this.messageRecyclerView.getAdapter().getItemCount() - 1);
    }

    public static int getMaxLength(ChatActivity activity) {
        return activity.maxLength;
    }

    /**
     * Set by every send path. The next update then scrolls to the bottom, and onMessagesUpdated
     * clears it.
     */
    public static boolean hasSentMessage;
    /**
     * Read by onResume in plain chat mode: a positive value is the cid of a chat to open in a new
     * ChatActivity, -1 only closes this one, and both cases reset it to 0.
     */
    public static int currentChatPosition;
    public static boolean isActive;
    /**
     * Reply data prepared by openCloudFile for a cloud-file send; cleared when the cloud screen
     * asks to close the reply UI.
     */
    public static ChatMessage2 pendingCloudMessage;

    public static String connectingText = MyApplication.instance.getResources().getString(AppResourceIds.connectingText);
    public static String callText = MyApplication.instance.getResources().getString(AppResourceIds.callText);
    public static String labelCopy = MyApplication.instance.getResources().getString(AppResourceIds.labelCopy);
    public static String copyLabel = MyApplication.instance.getResources().getString(AppResourceIds.copyLabel);
    public static String avatarUrl = MyApplication.instance.getResources().getString(AppResourceIds.avatarUrl);
    public static String extension = MyApplication.instance.getResources().getString(AppResourceIds.extension);
    public Button recordButton;
    public String lastImagePath;
    /**
     * Passed as the last argument of the reload in onReconnected.
     */
    public int headerOffset = 0;

    /**
     * Completion hook for loadUserData, run on the thread whose Handler loadUserData created.
     */
    public interface ActionCallback2 {
        void onAction();
    }

    @Override
    public void onReconnected() {
        // Ignores the event unless this chat is the current channel. onPause and onDestroy set the
        // current channel to 0, so a paused screen skips reconnect reloads.
        if (ChatClient.currentChannelId != chatId) return;
        ChatClient chatClient = ChatClient.instance;
        chatClient.requestViewTime(chatId);
        // With no known last time the latest page is loaded; otherwise messages on both sides of
        // lastMessageTime are requested, with headerOffset passed along.
        if (lastMessageTime == 0) {
            chatClient.requestMessages(chatId, 0, "latest", true, 0);
        } else {
            chatClient.requestMessages(chatId, lastMessageTime, "upanddown", true, headerOffset);
        }
        // Initial data is requested in full until it has loaded once, and through the recent
        // variant afterwards.
        if (!ChatClient.initialDataLoaded) {
            chatClient.requestInitialData();
        } else {
            chatClient.recentInitialDataRequest();
        }
    }

    /**
     * Voice counterpart of requestLivekitToken: the same token call and call screen, with
     * isVideoCall false and false passed in the peer notification.
     */
    public final void startLivekitCall() {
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
                intent.putExtra("callerName", ChatActivity.getPeerName(ChatActivity.this));
                intent.putExtra("callerImage", ChatActivity.getPeerAvatar(ChatActivity.this));
                intent.putExtra("isCaller", true);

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

    /**
     * On dismiss the viewer's url list is emptied, so a later onSaveInstanceState stores no viewer
     * to reopen.
     */
    public final ImageViewer.OnDismissListener createDismissListener() {
        return new ImageViewer.OnDismissListener() {
            @Override public void onDismiss() {
                getPhotoUrls(ChatActivity.this).clear();
                String.valueOf(getPhotoUrls(ChatActivity.this).size());
            }
        };
    }

    /**
     * Keeps photoIndex and the overlay in step with the page shown. For example, the third of five
     * images gives index 2 and the counter '3 / 5'; the save name is the current time in
     * milliseconds with .jpg.
     */
    public final ImageViewer.OnImageChangeListener createImageChangeListener()
    {
        return new ImageViewer.OnImageChangeListener() {

            @Override public void onImageChange(int position)
            {
                String.valueOf(position);
                setPhotoIndex(ChatActivity.this, position);
                String path = (String) getPhotoUrls(ChatActivity.this).get(position);
                getPhotoOverlay(ChatActivity.this).setShareText(path);
                getPhotoOverlay(ChatActivity.this).setDescription(String.valueOf(position+ 1) + " / " + String.valueOf(getPhotoUrls(ChatActivity.this).size()));
                getPhotoOverlay(ChatActivity.this).setFilename(String.valueOf(System.currentTimeMillis()) +  ".jpg");
            }
        };
    }

    // Number of messages in the list that is currently shown for this chat.
    public final int getMessageCount() {
        ChatClient chatClient = ChatClient.instance;
        // Expand mode wins over encrypted mode. The encrypted count adds the loaded comments and
        // the comments not yet sent to the note's messages. A chat with no list in channelMessages
        // counts as 0.
        if (expandMode) {
            return chatClient.noteMessages.get(chatId).size();
        }
        if (encrypted) {
            return chatClient.groupMessages.get(chatId).size() + chatClient.groupComments.get(chatId).size() + chatClient.noteComments.get(chatId).size();
        }
        if (chatClient.channelMessages.containsKey(chatId)) {
            return chatClient.channelMessages.get(chatId).size();
        }
        return 0;
    }

    @Override
    public void onProfileLoaded(String type, String key, String value) {
    }

    /**
     * Fetches the peer's profile for this chat with a form POST and stores each field present. The
     * callback is posted to the Handler created here, so it runs on the caller's looper; a network
     * failure, non-success status or JSON error means it never runs.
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

        // Created on the calling thread, which must have a looper; onOptionsItemSelected calls
        // this on the main thread.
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

            }

            @Override
            public void onResponse(final Call call,
                                  final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                // The body is read fully into a string before it is parsed.
                final String responseBody = response.body().string();
                response.body().close();


                try
                {
                    JSONObject messageData = new JSONObject(responseBody);

                    // Each field is copied only when the response holds a non-null value for it.
                    if (messageData.isNull("aid") == false)
                    {
                        setPeerAid(ChatActivity.this, messageData.getInt("aid"));
                    }

                    if (messageData.isNull("account") == false)
                    {
                        setPeerAccount(ChatActivity.this, messageData.getString("account"));
                    }

                    if (messageData.isNull("name") == false)
                    {
                        setPeerName(ChatActivity.this, messageData.getString("name"));
                    }

                    if (messageData.isNull("avatar") == false)
                    {
                        setPeerAvatar(ChatActivity.this, messageData.getString("avatar"));
                    }

                    if (messageData.isNull("extension") == false)
                    {
                        setPeerExtension(ChatActivity.this, messageData.getString("extension"));
                    }

                    if (messageData.isNull("position") == false)
                    {
                        setPeerPosition(ChatActivity.this, messageData.getString("position"));
                    }

                    if (messageData.isNull("qbUserID") == false)
                    {
                        qbUserId = messageData.getInt("qbUserID");
                    }

                    if (messageData.isNull("enableNotes") == false)
                    {
                        setPeerNotesEnabled(ChatActivity.this, messageData.getBoolean("enableNotes"));
                    }

                    // The callback runs only after every present field has been stored, so it
                    // reads the fresh values.
                    toastHandler.post(runnableCode003);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onConnectError() {
        // Shows the status message in the connection bar's text, through the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getConnectionText(ChatActivity.this).setText(getResources().getString(AppResourceIds.statusMessage));
            }
        });
    }

    /**
     * Opens a message in context. Outside search mode a new search-mode screen is started at that
     * mid through activityLauncher, so its dismiss result returns here; in search mode ChatClient
     * searches this chat for the mid directly with empty filters.
     */
    public void onMessageSelected(Long mid) {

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

    /**
     * Handles a chosen file: content uris are copied to a temporary file, other uris are turned
     * into a path. Paths ending in .mp4 or .mov are compressed from the original uri; everything
     * else is uploaded directly.
     */
    public final void handleGalleryResult(Intent data) {
        Uri imageUri = data.getData();
        String scheme = imageUri.getScheme();
        if ("content".equalsIgnoreCase(scheme)) {
            try {
                lastSender = FileUtils.copyUriToTempFile(imageUri, ChatActivity.this.getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy stops here without any upload.
                return;
            }

        } else {
            lastSender = FilePathUtils.getPath(ChatActivity.this, imageUri);
        }


        String mediaPath = lastSender;

        // The check is case-sensitive, so a name ending in '.MP4' goes down the upload path
        // instead of compression.
        if (mediaPath.endsWith(".mp4") || mediaPath.endsWith(".mov") )
        {
            compressVideo(imageUri);
        }
        else
        {
            ChatMessage2 cloudMsg = new ChatMessage2();

            // With replies enabled the message gets the quote and mentions and clears them;
            // otherwise a null message is uploaded without them.
            if (allowMultimediaReply) {

                applyMediaItem(cloudMsg, true);

            }
            else
            {
                cloudMsg = null;

            }

            FileUtils.prepareAndUploadFile(chatId, mediaPath, cloudMsg, encrypted ,false);

            // Opens the uri once after the upload; if it opens, lastSender is replaced by the
            // uri's path, and an IOException only prints its trace.
            try (InputStream ignored = getContentResolver().openInputStream(imageUri)) {

                lastSender = imageUri.getPath();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onMessagesUpdated(int cid, final boolean direction, final boolean jumpToEnd) {

        // Events for other chats are ignored.
        if (cid != chatId) return;

        // Marks data as received and hides the reconnect bar.
        groupChat = true;

        connectionBar.setVisibility(View.INVISIBLE);

        // A sent message, a downward load or a pending restore index means no older page needs its
        // position kept.
        if (hasSentMessage ||  direction ||  (pendingLoadIndex >= 0)) {
            capturing = false;
        }

        if (messageRecyclerView != null) {
            // The scroll decision runs on the main thread, holding the ChatClient instance as its
            // lock while it reads the list sizes and refreshes the adapter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatClient clientInstance = ChatClient.instance;

                    synchronized (clientInstance)
                    {
                        // ChatClient.previousMessageCount is the size before this update, so its
                        // difference to the current size is the number of items added.
                        int originalCount = ChatClient.previousMessageCount;
                        int updatedCount = clientInstance.channelMessages.get(chatId).size();

                        messageRecyclerView.getAdapter().notifyDataSetChanged();

                        // jumpToEnd skips every scroll decision below and only clears
                        // hasSentMessage and capturing; the list's visibility is left unchanged.
                        if(jumpToEnd == false) {

                            // The list is still INVISIBLE only until its first update has been
                            // shown.
                            if (messageRecyclerView.getVisibility() == View.INVISIBLE) {

                                // First display: jump to the first flagged message, else to the bottom.
                                int targetIndex = -1;
                                for (int index = 0; index < clientInstance.channelMessages.get(chatId).size(); index++)
                                {
                                    if (clientInstance.channelMessages
                                            .get(chatId)
                                            .get(index).isFirstUnread) {
                                        targetIndex = index;
                                        break;
                                    }
                                }

                                // The target must be a valid adapter index; it is placed 100
                                // pixels below the top.
                                if (targetIndex >= 0 && targetIndex < messageRecyclerView.getAdapter().getItemCount()) {

                                    LinearLayoutManager layoutManager = (LinearLayoutManager) messageRecyclerView.getLayoutManager();
                                    layoutManager.scrollToPositionWithOffset(targetIndex, 100);

                                } else {

                                    messageRecyclerView.scrollToPosition(messageRecyclerView.getAdapter().getItemCount() - 1);
                                }

                            } else if (direction && isFirstLoad(ChatActivity.this)) {
                                // A downward load while isFirstLoad holds goes straight to the
                                // bottom.
                                messageRecyclerView.scrollToPosition(messageRecyclerView.getAdapter().getItemCount() - 1);

                            } else {

                                // After the user's own send the list jumps to the newest message
                                // once.
                                if (hasSentMessage) {
                                    hasSentMessage = false;
                                    messageRecyclerView.scrollToPosition(messageRecyclerView.getAdapter().getItemCount() - 1);

                                }
                                else
                                {
                                    int newMessages;
                                    // Example: with 50 items before and 80 after, newMessages is
                                    // 30, and item 30, the old first item, is placed 100 pixels
                                    // below the top.
                                    if (isCapturing(ChatActivity.this) && updatedCount > 0
                                            && (newMessages = updatedCount - originalCount) > 0) {
                                        // Older messages were prepended: keep the previous first item in view.
                                        setCapturing(ChatActivity.this, false);
                                        LinearLayoutManager layoutManager = (LinearLayoutManager) messageRecyclerView.getLayoutManager();
                                        layoutManager.scrollToPositionWithOffset(newMessages, 100);
                                    }
                                    else if (getPendingLoadIndex(ChatActivity.this) >= 0) {
                                        if (messageRecyclerView.getAdapter().getItemCount() > 0) {
                                            // The restore index is shifted by the growth since
                                            // loading started. For example, pendingLoadIndex 10,
                                            // messageCountBeforeLoad 40 and 55 items now give 25.
                                            int targetIndex = getPendingLoadIndex(ChatActivity.this) + (updatedCount - getMessageCountBeforeLoad(ChatActivity.this));

                                            if (targetIndex < messageRecyclerView.getAdapter().getItemCount()) {
                                                LinearLayoutManager layoutManager = (LinearLayoutManager) messageRecyclerView.getLayoutManager();
                                                layoutManager.scrollToPositionWithOffset(getPendingLoadIndex(ChatActivity.this) + (updatedCount - getMessageCountBeforeLoad(ChatActivity.this)), 100);
                                                // -2 marks the restore as done; when the target is
                                                // out of range the value is kept for a later update.
                                                setPendingLoadIndex(ChatActivity.this, -2);
                                            }
                                        }

                                    } else if (getPendingLoadIndex(ChatActivity.this) == -1) {
                                        // -1 means no update has been handled yet, so the first
                                        // one goes to the bottom.
                                        messageRecyclerView.scrollToPosition(messageRecyclerView.getAdapter().getItemCount() - 1);
                                        setPendingLoadIndex(ChatActivity.this, -2);
                                    }
                                }

                            }

                            // From here on the list is visible, so later updates skip the
                            // first-display branch.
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

        // pendingLoadIndex ends at -2 here, so later resumes reload around the last time.
        pendingLoadIndex = -2;
        hasSentMessage = false;
        capturing = false;

    }

    /**
     * Copies a picked video into the cache directory under its own name and compresses the copy;
     * request 7 reaches this after its confirm dialog.
     */
    public final void handleFileResult(Intent data) {
        String rootPath = MyApplication.cachePath;
        Uri fileUri = data.getData();
        // toLocalFileName strips folders and replaces an empty, '.' or '..' name with the current
        // time.
        String fileName = toLocalFileName(FileUtils.getFileName(fileUri));
        File tempFile = new File(rootPath + File.separator + fileName);
        FileUtils.copyUriToFile(ChatActivity.this.getApplicationContext(), fileUri, tempFile);
        // The resolved path is kept in lastImagePath, while compression reads the file uri of the
        // copy.
        String mediaPath = FilePathUtils.getPath(ChatActivity.this, Uri.fromFile(tempFile));
        lastImagePath = mediaPath;
        fileUri = Uri.fromFile(tempFile);
        compressVideo(fileUri);

    }

    /**
     * Keeps only the last path element of the name, and null becomes 'null'. For example
     * 'docs/report.pdf' gives report.pdf, and '..' gives the current time in milliseconds.
     */
    private static String toLocalFileName(String name) {
        String baseName = new File(String.valueOf(name)).getName();
        if (baseName.isEmpty() || baseName.equals(".") || baseName.equals("..")) {
            return String.valueOf(System.currentTimeMillis());
        }
        return baseName;
    }

    /**
     * Sends a captured photo to PhotoActivity under request code 999 for preview before upload.
     */
    public final void openPhotoViewer(String captureFilePath) {

        Uri imageUri = Uri.fromFile(new File(captureFilePath));

        Intent intent = new Intent();
        intent.setClass(ChatActivity.this, PhotoActivity.class);
        intent.putExtra("imageUri", imageUri.toString());
        startActivityForResult(intent, 999);

    }

    @Override
    public void onDataRefreshed() {

    }

    /**
     * Hides the suggestion strip as well as the sticker preview and panel, collapsing the panel to
     * 0 dp.
     */
    public final void hideMediaPanels() {
        mediaRecyclerView.setVisibility(View.INVISIBLE);
        attachmentFrame.setVisibility(View.INVISIBLE);
        stickerPreview.setVisibility(View.INVISIBLE);
        doneIcon.setVisibility(View.INVISIBLE);
        bottomPanel.setVisibility(View.INVISIBLE);

        ViewGroup.LayoutParams params = bottomPanel.getLayoutParams();
        params.height = FileUtils.dpToPx(0);
        bottomPanel.setLayoutParams(params);
    }

    /**
     * Same as hideMediaPanels, except that the suggestion strip keeps its current visibility.
     */
    public final void hideAttachmentPanels() {

        stickerPreview.setVisibility(View.INVISIBLE);
        doneIcon.setVisibility(View.INVISIBLE);
        attachmentFrame.setVisibility(View.INVISIBLE);
        bottomPanel.setVisibility(View.INVISIBLE);

        ViewGroup.LayoutParams params = bottomPanel.getLayoutParams();
        params.height = FileUtils.dpToPx(0);
        bottomPanel.setLayoutParams(params);

    }

    /**
     * Results are handled by separate if blocks, each checking its own request or result code, so
     * one result can pass several checks. A result code of 1999 is handled for any request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1999) {

            // Such a result must carry extras holding path and uploadOriginalPhotoFlag.
            String path = data.getExtras().getString("path");
            boolean uploadOriginalPhotoFlag = data.getExtras().getBoolean("uploadOriginalPhotoFlag");

            Boolean hasGif = uploadOriginalPhotoFlag;

            ChatMessage2 cloudMsg = new ChatMessage2();

            // The flag is also kept on the message, and a resend after a failure passes
            // message.uploadFlag again.
            cloudMsg.uploadFlag = hasGif;

            if (allowMultimediaReply)
            {

                // applyMediaItem with true copies the reply state and then clears it.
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

                // Gallery picks are previewed in PhotoActivity before upload.
                openPhotoPreview(data);
            }
        }

        if (requestCode == 7) {
            if (resultCode == Activity.RESULT_OK) {
                // Video picks are confirmed first; the listener keeps data for handleFileResult.
                FileUtils.showConfirmDialogWithCancel(this,
                        getString(AppResourceIds.confirmTitle),
                        getString(AppResourceIds.confirmMessage),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callHandleFileResult(ChatActivity.this, data);
                            }
                        });

            }
        }

        if (requestCode == 4) {

            if (resultCode == Activity.RESULT_OK) {

                // Files chosen through chooseFile are confirmed first and then passed to
                // handleGalleryResult, which also compresses .mp4 and .mov files.
                FileUtils.showConfirmDialogWithCancel(this,
                        getString(AppResourceIds.confirmTitle),
                        getString(AppResourceIds.confirmMessage),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callHandleMediaResult(ChatActivity.this, data);
                            }
                        });

            }
        }

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The capture app writes into captureFilePath, so an empty path means no file was
                // prepared and nothing is shown.
                if(captureFilePath == null || captureFilePath.equals("") ) {
                    return;
                }

                openPhotoViewer(captureFilePath);

            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A crop result is uploaded from its path without reply data; a crop error is only
            // read.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();

                FileUtils.prepareAndUploadFile(chatId, resultUri.getPath(), null, encrypted, false);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }

        if (requestCode == 6) {
            if (resultCode == Activity.RESULT_OK) {
                if(captureFilePath == null || captureFilePath.equals("") ) {
                    return;
                }

                // The recorded file is compressed from its file uri before upload.
                Uri videoUri = Uri.fromFile(new File(captureFilePath));
                compressVideo(videoUri);

            }
        }

        if (requestCode == 151) {
            // Returns when the tag picker sent nothing back.
            if(data == null)
            {
                return;
            }

            if(data.hasExtra("tagusers") == false)
            {
                return;
            }

            // The returned list replaces tagUsers wholesale; updateMemberNames then opens the
            // mention panel, or clears it when the list is empty.
            tagUsers = data.getParcelableArrayListExtra("tagusers");

            updateMemberNames(tagUsers);

        }

        if (requestCode == 152)
        {
            if(data == null) return;

            if(data.hasExtra("isCloseReplyAndTagUI") == false) return;

            boolean isCloseReplyAndTagUI = data.getExtras().getBoolean("isCloseReplyAndTagUI");

            // The cloud screen can ask to close the reply and mention UI, which also drops the
            // reply data openCloudFile prepared.
            if (isCloseReplyAndTagUI)
            {

                pendingCloudMessage = null;

                resetSelection(true);
                clearPendingFiles();
            }

        }

    }
    /**
     * Reset in onCreate for plain chat mode.
     */
    public static int sessionCounter;
    public static String sessionText = "";
    public static boolean sessionFlag;
    public static String modeTitle = MyApplication.instance.getResources().getString(AppResourceIds.modeTitle);
    public static String deleteTitle = MyApplication.instance.getResources().getString(AppResourceIds.delete);
    public static String optionTitle = MyApplication.instance.getResources().getString(AppResourceIds.optionTitle);
    public static String calendarShareTitle = MyApplication.instance.getResources().getString(AppResourceIds.shareToCalendar);
    /**
     * Child count and item total from the scroll listener; totalItemCount decides reachedBottom.
     */
    public int visibleChildCount;
    public int totalItemCount;
    public TextView announcementHideText;
    public RelativeLayout announcementToggle;
    public ImageView announcementArrow;
    public TextView connectionText;
    public LinearLayout sendArea;
    public Button stickerButton;
    public TextWatcher inputWatcher;
    public ImageView quoteImage;
    public TextView quoteText;
    public ImageView quoteCloseButton;
    public ImageView tagClearButton;
    public Button selectionCancelButton;
    public Button selectionConfirmButton;
    public FrameLayout inputArea;
    public String pendingFilePath;
    public RecyclerView stickerGrid;
    public RecyclerView categoryList;
    /**
     * Note id in note mode; also sent as parentNoteID when moving selected messages into a note.
     */
    public int noteId = 0;
    public int parentNoteId = 0;
    public boolean viewReady = false;
    /**
     * Note id from the nid extra in plain mode; when positive, onCreate opens that note right
     * after the chat starts loading.
     */
    public int openNoteId = 0;
    public String lastInput = "";
    public boolean keyboardShown = false;
    public boolean selectionStarted = false;
    public String albumName = "ACMEIM";
    public String albumPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
            + File.separator + albumName;
    public String cameraPhotoPath = "";
    /**
     * Time of the last older-page request; the scroll listener waits 2000 ms between such
     * requests.
     */
    public long lastLoadTime = 0L;
    public boolean isLoadingMore = false;
    public int highlightPosition = -1;
    public int reloadCount = 0;

    /**
     * Sets up one of three modes from the intent extras, binds views and listeners, and in plain
     * chat mode registers with ChatClient and asks for the latest messages. The extras bundle must
     * be present, because its values are read without a null check.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityChat);
        // Registered in onCreate, before the activity starts. Launches made through it are
        // answered in onActivityResultCallback.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onActivityResultCallback(this, result));

        // Feature flags and logging switches come from the DATA preferences; a missing key gives
        // false or 0.
        SharedPreferences pref = MyApplication.instance.getSharedPreferences("DATA", 0);
        disableAppUpload = pref.getBoolean("disableAppUploadFeatureFlag", false);
        allowQuoteMessage = pref.getBoolean("allowQuoteMessageFeatureFlag", false);
        allowTagUser = pref.getBoolean("allowTagUserFeatureFlag", false);
        allowMultimediaReply = pref.getBoolean("allowMultimediaReplyFeatureFlag", false);

        // The assignment stores the preference in the shared ChatClient.watermarkAlpha, and only a
        // positive value adds the watermark.
        if ((ChatClient.watermarkAlpha = pref.getInt("waterMarkVisibility", 0)) > 0) {
            addWatermark();
        }
        // The screenshot listener exists only with this flag; onResume registers it with the
        // system on API 34 and above.
        if (pref.getBoolean("enableScreenShotLogFlag", false)) {
            screenshotListener = new ScreenshotListener() {
                @Override
                public void onScreenshot(String mid) {
                    // Logs the ids of the messages that were on screen when the screenshot was taken.
                    ArrayList screenShotList = new ArrayList<>();
                    // Only messages whose marked flag is set are logged, taken from the lists the
                    // current mode shows; the log type is Search, Note or Chat.
                    if (expandMode) {
                        if (ChatClient.instance.noteMessages.containsKey(chatId)) {
                            for (int i = 0; i < ChatClient.instance.noteMessages.get(chatId).size(); i++) {
                                ChatMessage2 message = (ChatMessage2) ChatClient.instance.noteMessages.get(chatId).get(i);
                                if (message.marked) {
                                    screenShotList.add(Long.valueOf(message.mid));
                                }
                            }
                        }
                        // The ids are sent as the list's text form, for example '[101, 102]'.
                        ChatClient.instance.addScreenShotLog(chatId, "Search", screenShotList.toString());
                    } else if (encrypted) {
                        if (ChatClient.instance.groupMessages.containsKey(chatId)) {
                            for (int i = 0; i < ChatClient.instance.groupMessages.get(chatId).size(); i++) {
                                ChatMessage2 message = (ChatMessage2) ChatClient.instance.groupMessages.get(chatId).get(i);
                                if (message.marked) {
                                    screenShotList.add(Long.valueOf(message.mid));
                                }
                            }
                        }
                        if (ChatClient.instance.groupComments.containsKey(chatId)) {
                            for (int i = 0; i < ChatClient.instance.groupComments.get(chatId).size(); i++) {
                                ChatMessage2 message = (ChatMessage2) ChatClient.instance.groupComments.get(chatId).get(i);
                                if (message.marked) {
                                    screenShotList.add(Long.valueOf(message.mid));
                                }
                            }
                        }
                        ChatClient.instance.addScreenShotLog(chatId, "Note", screenShotList.toString());
                    } else {
                        if (ChatClient.instance.channelMessages.containsKey(chatId)) {
                            for (int i = 0; i < ChatClient.instance.channelMessages.get(chatId).size(); i++) {
                                ChatMessage2 message = (ChatMessage2) ChatClient.instance.channelMessages.get(chatId).get(i);
                                if (message.marked) {
                                    screenShotList.add(Long.valueOf(message.mid));
                                }
                            }
                        }
                        ChatClient.instance.addScreenShotLog(chatId, "Chat", screenShotList.toString());
                    }
                }
            };
        }

        // Search mode hides the input area, since results are only read.
        if (getIntent().getExtras().get("isSearchMessageMode") != null) {
            expandMode = getIntent().getExtras().getBoolean("isSearchMessageMode");
            if (expandMode)
                findViewById(ViewIds.inputArea).setVisibility(View.GONE);
        }
        if (getIntent().getExtras().get("isNoteMode") != null) {
            encrypted = getIntent().getExtras().getBoolean("isNoteMode");
        }

        // In search mode chatId and chatCid both take the cid extra, and this chat's noteMessages
        // list is created or emptied before results arrive.
        if (expandMode) {
            chatCid = chatId = getIntent().getExtras().getInt("cid");
            titleLabel = getIntent().getExtras().getString("titleLabel");
            isGroupChat = getIntent().getExtras().getBoolean("isGroup");

            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.cid = chatId;
            int index = ChatClient.instance.channelList.indexOf(channelInfo);
            if (index >= 0) {
                ChannelInfo found = (ChannelInfo) ChatClient.instance.channelList.get(index);
            }

            if (!ChatClient.instance.noteMessages.containsKey(chatId)) {
                ChatClient.instance.noteMessages.put(chatId, new ArrayList<>());
            } else {
                ChatClient.instance.noteMessages.get(chatId).clear();
            }
        }

        // In note mode chatId and noteId take the nid extra while chatCid takes the realCid extra,
        // and the note's message, comment and pending-comment lists are created or emptied.
        if (encrypted) {
            // Note screens get their own status bar colour.
            getWindow().setStatusBarColor(Color.parseColor("#5D4037"));
            chatCid = getIntent().getExtras().getInt("realCid");
            noteId = chatId = getIntent().getExtras().getInt("nid");
            parentNoteId = getIntent().getExtras().getInt("parentNoteID");
            titleLabel = getIntent().getExtras().getString("titleLabel");
            isGroupChat = true;

            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.cid = chatCid;
            int index = ChatClient.instance.channelList.indexOf(channelInfo);
            if (index >= 0) {
                ChannelInfo found = (ChannelInfo) ChatClient.instance.channelList.get(index);
            }

            if (!ChatClient.instance.groupMessages.containsKey(chatId)) {
                ChatClient.instance.groupMessages.put(chatId, new ArrayList<>());
            } else {
                ChatClient.instance.groupMessages.get(chatId).clear();
            }
            if (!ChatClient.instance.groupComments.containsKey(chatId)) {
                ChatClient.instance.groupComments.put(chatId, new ArrayList<>());
            } else {
                ChatClient.instance.groupComments.get(chatId).clear();
            }
            if (!ChatClient.instance.noteComments.containsKey(chatId)) {
                ChatClient.instance.noteComments.put(chatId, new ArrayList<>());
            } else {
                ChatClient.instance.noteComments.get(chatId).clear();
            }
        }

        // Selection bar with its cancel and confirm buttons; the confirm action depends on which
        // mode flag is set.
        titleBar = (RelativeLayout) findViewById(ViewIds.titleBar);
        selectionBar = (LinearLayout) findViewById(ViewIds.selectionBar);

        selectionCancelButton = (Button) findViewById(ViewIds.selectionCancel);
        selectionConfirmButton = (Button) findViewById(ViewIds.selectionConfirm);
        selectionCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves selection mode: it swaps the bars back, clears the adapter's and
                // the activity's selections, and redraws.
                getSelectionBar(ChatActivity.this).setVisibility(View.GONE);
                getTitleBar(ChatActivity.this).setVisibility(View.VISIBLE);
                getMessageAdapter(ChatActivity.this).clearSelection();
                callClearSelections(ChatActivity.this);
                getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
            }
        });

        selectionConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode blocks below are separate ifs; the mode setters turn on one flag and
                // off the others, so a single block runs.
                if (isDeleteMode(ChatActivity.this)) {
                    // Nothing happens while the selection is empty.
                    if (getSelectedMessages(ChatActivity.this).size() == 0)
                        return;

                    Activity activity = ChatActivity.this;
                    // A dialog is only shown while the activity is alive.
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
                                ChatMessage2 m = (ChatMessage2) getSelectedMessages(ChatActivity.this).get(i);
                                // Sent messages (mid above 0) are removed from the list the
                                // current mode shows, and unsent ones from pendingMessages; only
                                // the local lists change here.
                                if (m.mid > 0L) {
                                    if (expandMode)
                                        ChatClient.instance.noteMessages.get(chatId).remove(m);
                                    else if (encrypted)
                                        ChatClient.instance.groupComments.get(chatId).remove(m);
                                    else
                                        ChatClient.instance.channelMessages.get(chatId).remove(m);
                                } else {
                                    ChatClient.instance.pendingMessages.get(chatId).remove(m);
                                }
                            }

                            setDeleteMode(ChatActivity.this, false);
                            setShareMode(ChatActivity.this, false);
                            setCalendarMode(ChatActivity.this, false);
                            setNoteListMode(ChatActivity.this, false);
                            setGalleryMode(ChatActivity.this, false);
                            setDeleteNoteMode(ChatActivity.this, false);
                            callClearSelections(ChatActivity.this);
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

                // After confirmation, the sorted mids of the selected note messages go into
                // ChatClient.pinnedList, which is passed to terminateNoteMessage.
                if (isDeleteNoteMode(ChatActivity.this)) {
                    if (getSelectedMessages(ChatActivity.this).size() == 0)
                        return;

                    Context context = ChatActivity.this;
                    FileUtils.showConfirmDialogWithCancel(context, context.getString(AppResourceIds.confirmMark), getString(AppResourceIds.notice), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getSelectionBar(ChatActivity.this).setVisibility(View.GONE);
                            getTitleBar(ChatActivity.this).setVisibility(View.VISIBLE);
                            getMessageAdapter(ChatActivity.this).clearSelection();
                            ChatClient.instance.pinnedList.clear();

                            Collections.sort(getSelectedMessages(ChatActivity.this), new MessageComparator());
                            for (int i = 0; i < getSelectedMessages(ChatActivity.this).size(); i++) {
                                ChatClient.instance.pinnedList.add(Long.valueOf(((ChatMessage2) getSelectedMessages(ChatActivity.this).get(i)).mid));
                            }
                            ChatClient.instance.terminateNoteMessage(chatId, ChatClient.instance.pinnedList);

                            callClearSelections(ChatActivity.this);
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
                    // Share mode hands the selection to ShareMessageActivity through four
                    // ChatClient lists, all cleared first.
                    ChatClient.instance.draftList.clear();
                    ChatClient.instance.mentionList.clear();
                    ChatClient.instance.recentChatList.clear();
                    ChatClient.instance.searchResultList.clear();

                    Collections.sort(getSelectedMessages(ChatActivity.this), new MessageComparator());
                    Collections.sort(getSelectedComments(ChatActivity.this), new MessageComparator());
                    // In note mode messages go to draftList and recentChatList and comments to
                    // mentionList and searchResultList; otherwise only the first pair is filled.
                    if (encrypted) {
                        for (int i = 0; i < getSelectedMessages(ChatActivity.this).size(); i++) {
                            ChatClient.instance.draftList.add(Long.valueOf(((ChatMessage2) getSelectedMessages(ChatActivity.this).get(i)).mid));
                            ChatClient.instance.recentChatList.add((ChatMessage2) getSelectedMessages(ChatActivity.this).get(i));
                        }
                        for (int i = 0; i < getSelectedComments(ChatActivity.this).size(); i++) {
                            ChatClient.instance.mentionList.add(Long.valueOf(((ChatMessage2) getSelectedComments(ChatActivity.this).get(i)).mid));
                            ChatClient.instance.searchResultList.add((ChatMessage2) getSelectedComments(ChatActivity.this).get(i));
                        }
                    } else {
                        for (int i = 0; i < getSelectedMessages(ChatActivity.this).size(); i++) {
                            ChatClient.instance.draftList.add(Long.valueOf(((ChatMessage2) getSelectedMessages(ChatActivity.this).get(i)).mid));
                            ChatClient.instance.recentChatList.add((ChatMessage2) getSelectedMessages(ChatActivity.this).get(i));
                        }
                    }
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, ShareMessageActivity.class);
                    // The share screen gets both the real channel id and chatId, which in note
                    // mode is the note id.
                    intent.putExtra("realCid", chatCid);
                    intent.putExtra("cid", chatId);
                    intent.putExtra("isNoteMode", encrypted);
                    startActivity(intent);

                    callClearSelections(ChatActivity.this);
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                }
                if (isCalendarMode(ChatActivity.this)) {
                    if (getSelectedMessages(ChatActivity.this).size() == 0)
                        return;

                    getSelectionBar(ChatActivity.this).setVisibility(View.GONE);
                    getTitleBar(ChatActivity.this).setVisibility(View.VISIBLE);
                    getMessageAdapter(ChatActivity.this).clearSelection();
                    // Calendar mode collects the selected mids as text joined with commas, for
                    // example '101,102'.
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < getSelectedMessages(ChatActivity.this).size(); i++) {
                        list.add(String.valueOf(((ChatMessage2) getSelectedMessages(ChatActivity.this).get(i)).mid));
                    }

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
                        }

                        @Override
                        public void onResponse(final Call call, final Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                response.close();
                                return;
                            }
                            String responseText = response.body().string();
                            response.body().close();
                            try {
                                JSONObject obj = new JSONObject(responseText);
                                // The response must hold data.url; otherwise nothing opens.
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
                                        // A second request fetches accessTokenSHA256, and the url
                                        // opens in BaseWebActivity with that token and an empty
                                        // title; any failure ends the flow silently.
                                        client.newCall(request2).enqueue(new Callback() {
                                            @Override
                                            public void onFailure(final Call call, final IOException e) {
                                            }

                                            @Override
                                            public void onResponse(final Call call, final Response response) throws IOException {
                                                if (!response.isSuccessful()) {
                                                    response.close();
                                                    return;
                                                }
                                                String tokenText = response.body().string();
                                                response.body().close();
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

                    callClearSelections(ChatActivity.this);
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                }
                if (isNoteListMode(ChatActivity.this)) {
                    if (getSelectedMessages(ChatActivity.this).size() == 0 && getSelectedComments(ChatActivity.this).size() == 0)
                        return;

                    getSelectionBar(ChatActivity.this).setVisibility(View.GONE);
                    getTitleBar(ChatActivity.this).setVisibility(View.VISIBLE);
                    getMessageAdapter(ChatActivity.this).clearSelection();
                    // Note list mode passes message mids in selectedMessageList and comment mids
                    // in forwardList to NoteListActivity.
                    ChatClient.instance.selectedMessageList.clear();
                    ChatClient.instance.forwardList.clear();

                    Collections.sort(getSelectedMessages(ChatActivity.this), new MessageComparator());
                    Collections.sort(getSelectedComments(ChatActivity.this), new MessageComparator());

                    for (int i = 0; i < getSelectedMessages(ChatActivity.this).size(); i++) {
                        ChatClient.instance.selectedMessageList.add(Long.valueOf(((ChatMessage2) getSelectedMessages(ChatActivity.this).get(i)).mid));
                    }
                    for (int i = 0; i < getSelectedComments(ChatActivity.this).size(); i++) {
                        ChatClient.instance.forwardList.add(Long.valueOf(((ChatMessage2) getSelectedComments(ChatActivity.this).get(i)).mid));
                    }
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, NoteListActivity.class);
                    intent.putExtra("cid", chatCid);
                    intent.putExtra("parentNoteID", noteId);
                    // Started through the result launcher, so the outcome of moving messages into
                    // a note comes back to onActivityResultCallback. Outside note mode noteId is 0,
                    // which is passed as the parent.
                    getActivityLauncher(ChatActivity.this).launch(intent);

                    callClearSelections(ChatActivity.this);
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                }
                if (isGalleryMode(ChatActivity.this)) {
                    if (getSelectedMessages(ChatActivity.this).size() == 0)
                        return;

                    getSelectionBar(ChatActivity.this).setVisibility(View.GONE);
                    getTitleBar(ChatActivity.this).setVisibility(View.VISIBLE);
                    getMessageAdapter(ChatActivity.this).clearSelection();
                    ChatClient.instance.blockedList.clear();
                    Collections.sort(getSelectedMessages(ChatActivity.this), new MessageComparator());

                    // Gallery mode acts only outside note mode; in a note the confirm button does
                    // nothing here and the selection stays.
                    if (!encrypted) {
                        for (int i = 0; i < getSelectedMessages(ChatActivity.this).size(); i++) {
                            // The selected photo mids go to ChatClient.blockedList for
                            // GalleryListActivity.
                            ChatClient.instance.blockedList.add(Long.valueOf(((ChatMessage2) getSelectedMessages(ChatActivity.this).get(i)).mid));
                        }
                        Intent intent = new Intent();
                        intent.setClass(ChatActivity.this, GalleryListActivity.class);
                        intent.putExtra("cid", chatId);
                        startActivity(intent);

                        callClearSelections(ChatActivity.this);
                        getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    }
                }
            }
        });

        // The keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Quote panel views: nameView shows the quoted sender, leftIcon the sender's avatar and
        // cameraIcon the play mark.
        actionPanel = (FrameLayout) findViewById(ViewIds.quotePanel);
        quoteImage = (ImageView) findViewById(ViewIds.quoteImage);
        nameView = (TextView) findViewById(ViewIds.quoteSender);
        quoteText = (TextView) findViewById(ViewIds.quoteText);
        leftIcon = (ImageView) findViewById(ViewIds.quoteIcon);
        cameraIcon = (ImageView) findViewById(ViewIds.quotePlayIcon);
        quoteCloseButton = (ImageView) findViewById(ViewIds.quoteClose);

        quoteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.subtitleSize);

        quoteCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the quote passes false, so search mode hides its view without finishing.
                callResetSelection(ChatActivity.this, Boolean.FALSE);
            }
        });

        // Mention panel: countView shows the names and tagClearButton drops them.
        bottomContainer = (FrameLayout) findViewById(ViewIds.tagPanel);

        countView = (TextView) findViewById(ViewIds.tagText);
        tagClearButton = (ImageView) findViewById(ViewIds.tagClear);
        tagClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callClearPendingFiles(ChatActivity.this);
            }
        });
        // Tapping the names hides the keyboard and reopens the tag picker with the current list
        // under request code 151.
        countView.setOnClickListener(new View.OnClickListener() {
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

        // The list stays invisible until the first message update.
        messageRecyclerView = (RecyclerView) findViewById(ViewIds.messageList);
        messageRecyclerView.setVisibility(View.INVISIBLE);
        stickerGrid = (RecyclerView) findViewById(ViewIds.stickerGrid);
        categoryList = (RecyclerView) findViewById(ViewIds.categoryList);
        mediaRecyclerView = (RecyclerView) findViewById(ViewIds.stickerSearchList);
        bottomPanel = (LinearLayout) findViewById(ViewIds.stickerPanel);
        stickerPreview = (ImageView) findViewById(ViewIds.stickerPreview);
        doneIcon = (ImageView) findViewById(ViewIds.stickerPreviewClose);
        attachmentFrame = (FrameLayout) findViewById(ViewIds.stickerPreviewFrame);

        // Important-message panel: attachPanel with its list, hide text, title and expand toggle.
        attachPanel = (LinearLayout) findViewById(ViewIds.announcementPanel);
        announcementList = (MaxHeightRecyclerView) findViewById(ViewIds.announcementList);
        announcementHideText = (TextView) findViewById(ViewIds.announcementHide);
        subtitleView = (TextView) findViewById(ViewIds.announcementTitle);
        announcementToggle = (RelativeLayout) findViewById(ViewIds.announcementToggle);
        announcementArrow = (ImageView) findViewById(ViewIds.announcementArrow);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        announcementList.setLayoutManager(layoutManager);

        // Hide asks ChatClient to hide this chat's important message and redraws the panel.
        announcementHideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatClient.instance.hideImportantChannelMessage(chatId);
                getAnnouncementAdapter(ChatActivity.this).notifyDataSetChanged();
            }
        });

        // The toggle flips the adapter between expanded and collapsed and sets the arrow to match.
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
        // Tapping the bar reconnects the socket; the bar stays unclickable for 2000 ms, so
        // repeated taps within that time do nothing.
        connectionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getConnectionBar(ChatActivity.this).setClickable(false);
                getConnectionText(ChatActivity.this).setText(getResources().getString(AppResourceIds.connecting));
                ChatClient.instance.connectSocket();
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
        messageInput = (EditText) findViewById(ViewIds.inputText);

        // Typing drives two features: a lone '@' opens the tag picker, and any text of 1 to 6
        // characters searches sticker keywords.
        inputWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // A lone "@" in a group chat opens the tag picker.
                if (isAllowTagUser(ChatActivity.this) && getMessageInput(ChatActivity.this).getText().toString().equals("@") && isGroupChat && !encrypted) {
                    // The '@' is removed before the picker opens, so it never reaches the message.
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

                // A new list replaces recentStickerList on every change, so earlier suggestions do
                // not linger.
                ChatClient.instance.recentStickerList = new ArrayList<>();
                // Matching is a case-insensitive contains on each sticker keyword; for example
                // 'ha' matches 'Happy'. Empty text, or text of 7 characters or more, gives no
                // suggestions.
                if (s.length() > 0 && s.length() < 7) {
                    for (int i = 0; i < ChatClient.instance.stickerCategoryList.size(); i++) {
                        StickerCategory category = (StickerCategory) ChatClient.instance.stickerCategoryList.get(i);
                        for (Sticker sticker : (ArrayList<Sticker>) category.stickers) {
                            if (sticker.keyword.toUpperCase().contains(s.toString().toUpperCase())) {
                                ChatClient.instance.recentStickerList.add(sticker);
                            }
                        }
                    }
                }
                if (ChatClient.instance.recentStickerList.size() > 0) {
                    setPendingSticker(ChatActivity.this, null);
                    setHasStickerSuggestions(ChatActivity.this, true);
                    // The strip is not opened while the quote panel is up.
                    if (!isActionPanelVisible(ChatActivity.this))
                        showListLayout();
                } else {
                    setPendingSticker(ChatActivity.this, null);
                    setHasStickerSuggestions(ChatActivity.this, false);
                    callHideMediaPanels(ChatActivity.this);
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
        messageInput.addTextChangedListener(inputWatcher);
        messageInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
        if (disableAppUpload)
            attachButton.setVisibility(View.INVISIBLE);

        // bottom below oldBottom means the list got shorter, as when the keyboard opens.
        messageRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Keep the last message in view when the keyboard shrinks the list.
                if (isScrolledToBottom(ChatActivity.this) && bottom < oldBottom) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (expandMode)
                                        return;

                                    messageRecyclerView.scrollToPosition(messageRecyclerView.getAdapter().getItemCount() - 1);
                                }
                            });
                        }
                    }, 100L);
                }
            }
        });
        // Focusing the input closes the sticker panels, so the keyboard and the panel are not open
        // together.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    callHideAttachmentPanels(ChatActivity.this);
                }
            }
        });

        // Shared by the send button and the send area. Empty text is ignored, and text longer than
        // maxLength shows an alert.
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
                if (text.length() > getMaxLength(ChatActivity.this)) {
                    FileUtils.showAlertDialog(ChatActivity.this, getResources().getString(AppResourceIds.textTooLong), getResources().getString(AppResourceIds.notice));
                    return;
                }
                ChatMessage2 message = new ChatMessage2();
                message.type = ChatMessage2.MessageType.Text.getCode();
                message.message = text;
                hasSentMessage = true;
                // Note mode adds and sends a note comment without quote or mentions; plain mode
                // first adds the reply state and clears it.
                if (encrypted) {
                    ChatMessage2 msg = ChatClient.instance.addPendingNoteComment(chatId, message);
                    ChatClient.instance.sendNoteComment(chatId, msg);
                } else {
                    applyMediaSelection(ChatActivity.this, message, true);
                    ChatMessage2 msg = ChatClient.instance.addPendingMessage(chatId, message);
                    ChatClient.instance.sendMessage(chatId, msg);
                }
                // The draft saved for this chat in aliasMap is cleared along with the input.
                getMessageInput(ChatActivity.this).setText("");
                ChatClient.instance.aliasMap.put(chatId, "");
            }
        };
        sendButton.setOnClickListener(sendListener);
        sendArea.setOnClickListener(sendListener);

        // Toggles the sticker panel. Opening hides the keyboard first and shows the panel 100 ms
        // later with the recent tab selected.
        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View panel = bottomPanel;
                if (panel != null) {
                    if (panel.getVisibility() == View.VISIBLE) {
                        callHideAttachmentPanels(ChatActivity.this);
                    } else {
                        getMessageInput(ChatActivity.this).clearFocus();
                        final InputMethodManager inputMethodManager = (InputMethodManager) ChatActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(getMessageInput(ChatActivity.this).getWindowToken(), 0);

                        // Give the keyboard time to close before the sticker panel opens.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getCategoryAdapter(ChatActivity.this).setRecentSelected(true);
                                for (int i = 0; i < ChatClient.instance.stickerCategoryList.size(); i++) {
                                    ((StickerCategory) ChatClient.instance.stickerCategoryList.get(i)).selected = false;
                                }
                                // The recent tab shows the personal sticker list, and the grid
                                // scrolls to the top only when that list has items.
                                ChatClient.instance.pendingStickerList = ChatClient.instance.personalStickerList;
                                getCategoryAdapter(ChatActivity.this).notifyDataSetChanged();
                                getStickerAdapter(ChatActivity.this).notifyDataSetChanged();
                                categoryList.scrollToPosition(0);

                                if (ChatClient.instance.pendingStickerList.size() > 0) {
                                    stickerGrid.scrollToPosition(0);
                                }
                                callShowStickerPanel(ChatActivity.this);
                            }
                        }, 100L);
                    }
                }
            }
        });

        // Attachment menu. Each position in items starts the action at the same position in the
        // switch, so the two must be reordered together.
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                                    callStartCapture(ChatActivity.this);
                                    break;
                                case 1:
                                    callStartImagePick(ChatActivity.this);
                                    break;
                                case 2:
                                    callOpenFilePicker(ChatActivity.this);
                                    break;
                                case 3:
                                    callOpenVideoPicker(ChatActivity.this);
                                    break;
                                case 4:
                                    callRequestMultiImagePick(ChatActivity.this);
                                    break;
                                case 5:
                                    callRequestVideoCapture(ChatActivity.this);
                                    break;
                                case 6:
                                    callOpenCloudFile(ChatActivity.this, chatId, encrypted);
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

        // Plain chat mode reads cid, title and group flag, an optional note id, and restores the
        // unsent draft kept in aliasMap.
        if (!encrypted && !expandMode) {
            chatCid = chatId = getIntent().getExtras().getInt("cid");
            titleLabel = getIntent().getExtras().getString("titleLabel");
            isGroupChat = getIntent().getExtras().getBoolean("isGroup");

            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.cid = chatId;
            int index = ChatClient.instance.channelList.indexOf(channelInfo);
            if (index >= 0) {
                ChannelInfo found = (ChannelInfo) ChatClient.instance.channelList.get(index);
            }

            if (getIntent().getExtras().get("nid") != null) {
                openNoteId = getIntent().getExtras().getInt("nid");
            }

            // A draft is restored only when it is non-empty.
            if (ChatClient.instance.aliasMap.containsKey(chatId) && !((String) ChatClient.instance.aliasMap.get(chatId)).equals("")) {
                messageInput.setText((CharSequence) ChatClient.instance.aliasMap.get(chatId));
            }
        }
        refreshTitle();
        // The adapters are built only now, after the mode and chatId are known.
        announcementAdapter = new ChatMessageAdapter(this, chatId);
        announcementAdapter.setItemListener(new ChatMessageActionListener(this));
        announcementList.setAdapter(announcementAdapter);

        // The message adapter receives the mode flags and this chat's cid and group flag.
        messageAdapter = new MessageAdapter(this, expandMode, encrypted);
        messageAdapter.cid = chatId;
        messageAdapter.isGroup = isGroupChat;
        // Taps inside message rows. In a selection mode a tap only toggles selection; otherwise
        // the tapped view and the message type choose what opens.
        messageAdapter.setOnItemClickListener(new MessageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Object position) {
                // The message comes from the tapped view's tag; index -1 marks a tap on the quoted
                // part, and those branches read message.quote.
                final ChatMessage2 message = (ChatMessage2) v.getTag();
                int index = (Integer) position;
                // Attachment url: the server, the upload path, 'mediafile/', then extra and
                // extra2.
                final String url = ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.extra + "/" + message.extra2;
                LinearLayout panel = bottomPanel;

                if (isDeleteMode(ChatActivity.this)) {
                    // In note mode the note's own messages, positions below the groupMessages
                    // size, cannot be picked for delete.
                    if (encrypted && index != -1 && index < ChatClient.instance.groupMessages.get(chatId).size())
                        return;

                    message.selected = !message.selected;
                    if (message.selected)
                        getSelectedMessages(ChatActivity.this).add(message);
                    else
                        getSelectedMessages(ChatActivity.this).remove(message);
                    getSelectionConfirmButton(ChatActivity.this).setText(getResources().getString(AppResourceIds.delete) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                if (isDeleteNoteMode(ChatActivity.this)) {
                    // Only note messages, positions below the groupMessages size, can be picked
                    // for marking.
                    if (index >= ChatClient.instance.groupMessages.get(chatId).size())
                        return;

                    message.selected = !message.selected;
                    if (message.selected)
                        getSelectedMessages(ChatActivity.this).add(message);
                    else
                        getSelectedMessages(ChatActivity.this).remove(message);
                    getSelectionConfirmButton(ChatActivity.this).setText(getResources().getString(AppResourceIds.mark) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                if (isNoteListMode(ChatActivity.this)) {
                    if (encrypted)
                        return;

                    // Only text, photo, file, audio, video and link messages can be moved into a
                    // note; other types ignore the tap.
                    if (message.type != ChatMessage2.MessageType.Text.getCode() &&
                            message.type != ChatMessage2.MessageType.Photo.getCode() &&
                            message.type != ChatMessage2.MessageType.File.getCode() &&
                            message.type != ChatMessage2.MessageType.Audio.getCode() &&
                            message.type != ChatMessage2.MessageType.Video.getCode() &&
                            message.type != ChatMessage2.MessageType.OuterLink.getCode())
                        return;

                    message.selected = !message.selected;
                    if (message.selected)
                        getSelectedMessages(ChatActivity.this).add(message);
                    else
                        getSelectedMessages(ChatActivity.this).remove(message);
                    getSelectionConfirmButton(ChatActivity.this).setText(getResources().getString(AppResourceIds.moveToNote) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                // Gallery mode toggles photos only; any other tap is swallowed.
                if (isGalleryMode(ChatActivity.this)) {
                    if (message.type == ChatMessage2.MessageType.Photo.getCode()) {
                        message.selected = !message.selected;
                        if (message.selected)
                            getSelectedMessages(ChatActivity.this).add(message);
                        else
                            getSelectedMessages(ChatActivity.this).remove(message);
                        getSelectionConfirmButton(ChatActivity.this).setText(getResources().getString(AppResourceIds.addToGallery) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                        getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    }
                    return;
                }
                if (isShareMode(ChatActivity.this)) {
                    if (message.type != ChatMessage2.MessageType.Text.getCode() &&
                            message.type != ChatMessage2.MessageType.Photo.getCode() &&
                            message.type != ChatMessage2.MessageType.File.getCode() &&
                            message.type != ChatMessage2.MessageType.Audio.getCode() &&
                            message.type != ChatMessage2.MessageType.Video.getCode() &&
                            message.type != ChatMessage2.MessageType.OuterLink.getCode())
                        return;

                    boolean checked = !message.selected;
                    message.selected = checked;
                    // The index decides whether a note item counts as a message or a comment, and
                    // the button shows the sum of both lists.
                    if (encrypted) {
                        // In a note, the note's own messages and its comments are kept apart.
                        if (index != -1 && index < ChatClient.instance.groupMessages.get(chatId).size()) {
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
                        getSelectionConfirmButton(ChatActivity.this).setText(getResources().getString(AppResourceIds.share) + " (" + (getSelectedMessages(ChatActivity.this).size() + getSelectedComments(ChatActivity.this).size()) + ")");
                    } else {
                        if (checked)
                            getSelectedMessages(ChatActivity.this).add(message);
                        else
                            getSelectedMessages(ChatActivity.this).remove(message);
                        getSelectionConfirmButton(ChatActivity.this).setText(getResources().getString(AppResourceIds.share) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    }
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                if (isCalendarMode(ChatActivity.this)) {
                    if (message.type != ChatMessage2.MessageType.Text.getCode() &&
                            message.type != ChatMessage2.MessageType.Photo.getCode() &&
                            message.type != ChatMessage2.MessageType.File.getCode() &&
                            message.type != ChatMessage2.MessageType.Audio.getCode() &&
                            message.type != ChatMessage2.MessageType.Video.getCode() &&
                            message.type != ChatMessage2.MessageType.OuterLink.getCode())
                        return;

                    message.selected = !message.selected;
                    if (message.selected)
                        getSelectedMessages(ChatActivity.this).add(message);
                    else
                        getSelectedMessages(ChatActivity.this).remove(message);
                    getSelectionConfirmButton(ChatActivity.this).setText(getResources().getString(AppResourceIds.shareToCalendar) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                // Tapping a sender avatar in a plain group chat adds that sender to the mention
                // list and opens the mention panel.
                if (!encrypted && !expandMode && v.getId() == ViewIds.senderAvatar && isGroupChat) {
                    TaggedUser user = new TaggedUser();
                    user.aid = message.aid;
                    user.name = message.senderName;

                    getTagUsers(ChatActivity.this).add(user);
                    callUpdateMemberNames(ChatActivity.this, getTagUsers(ChatActivity.this));
                    return;
                }
                // A failed message offers resend or delete instead of opening anything.
                boolean failed = message.isSendFailed;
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
                                    message.isSendFailed = false;
                                    // Resend re-uploads videos from extra2 and other files from
                                    // localData when it is set, then resends text and stickers
                                    // through the send call of the current mode.
                                    if (message.type == ChatMessage2.MessageType.Video.getCode()) {
                                        FileUtils.uploadChatFile(message.message, message.extra2, chatId, message, encrypted, message.uploadFlag);
                                    } else if (!message.localData.equals("")) {
                                        FileUtils.uploadChatFile(message.message, message.localData, chatId, message, encrypted, message.uploadFlag);
                                    }
                                    if (message.type == ChatMessage2.MessageType.Text.getCode() || message.type == ChatMessage2.MessageType.Sticker.getCode()) {
                                        if (encrypted) {
                                            ChatClient.instance.sendNoteComment(chatId, message);
                                        } else {
                                            ChatClient.instance.sendMessage(chatId, message);
                                        }
                                    }
                                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                                    break;
                                case 1:
                                    // Delete removes the failed item from the pending list of the
                                    // current mode.
                                    if (encrypted)
                                        ChatClient.instance.noteComments.get(chatId).remove(message);
                                    else
                                        ChatClient.instance.pendingMessages.get(chatId).remove(message);
                                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                                    break;
                            }
                        }
                    });
                    builder.show();

                } else if (!failed && message.mid > 0L && v.getId() == ViewIds.readStatus) {
                    if (encrypted)
                        return;

                    // Tapping the read status of a sent message opens UnreadActivity for it; this
                    // is skipped in note mode.
                    ChatClient.instance.requestViewTime(chatId);
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, UnreadActivity.class);
                    intent.putExtra("cid", chatId);
                    intent.putExtra("timestamp", message.timestamp);
                    intent.putExtra("senderId", message.aid);
                    intent.putExtra("mid", message.mid);
                    startActivity(intent);

                } else if (index == -1 && message.quote.type == ChatMessage2.MessageType.Text.getCode()) {
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, FullTextContentActivity.class);
                    intent.putExtra("message", message.quote.message);
                    startActivity(intent);

                } else if (!message.isSendFailed && message.mid > 0L && message.type == ChatMessage2.MessageType.Text.getCode() && message.truncated &&
                        (v.getId() == ViewIds.messageContent || v.getId() == ViewIds.messageBubble || v.getId() == ViewIds.messageText)) {
                    // Truncated text opens in full only when the tap hit the content, bubble or
                    // text view.
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, FullTextContentActivity.class);
                    intent.putExtra("message", message.message);
                    startActivity(intent);

                } else if (index == -1 && message.quote.type == ChatMessage2.MessageType.Video.getCode()) {
                    String videoUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.quote.extra + "/" + message.quote.extra2;
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, VideoActivity.class);
                    intent.putExtra("url", videoUrl);
                    intent.putExtra("filename", message.message);
                    startActivity(intent);
                } else if (!message.isSendFailed && message.mid > 0L && message.type == ChatMessage2.MessageType.Video.getCode() &&
                        (v.getId() == ViewIds.messageContent || v.getId() == ViewIds.mediaThumbnail || v.getId() == ViewIds.messageBubble)) {
                    String videoUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.extra + "/" + message.extra2;
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, VideoActivity.class);
                    intent.putExtra("url", videoUrl);
                    intent.putExtra("filename", message.message);
                    startActivity(intent);
                } else if (index == -1 && message.quote.type == ChatMessage2.MessageType.Audio.getCode()) {
                    String audioUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.quote.extra + "/" + message.quote.extra2;
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, AudioActivity.class);
                    intent.putExtra("url", audioUrl);
                    intent.putExtra("filename", message.quote.message);
                    startActivity(intent);
                } else if (!message.isSendFailed && message.mid > 0L && message.type == ChatMessage2.MessageType.Audio.getCode() &&
                        (v.getId() == ViewIds.messageContent || v.getId() == ViewIds.messageBubble)) {
                    String audioUrl = index == -1 ?
                            ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.quote.extra + "/" + message.quote.extra2 :
                            ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.extra + "/" + message.extra2;
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, AudioActivity.class);
                    intent.putExtra("url", audioUrl);
                    intent.putExtra("filename", message.message);
                    startActivity(intent);
                } else if (index == -1 && message.quote.type == ChatMessage2.MessageType.Photo.getCode()) {
                    // A quoted photo opens alone in the viewer at index 0.
                    getPhotoUrls(ChatActivity.this).clear();
                    setPhotoIndex(ChatActivity.this, 0);
                    final String photoUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.quote.extra + "/" + message.quote.extra2;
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
                } else if (!message.isSendFailed && message.mid > 0L && message.type == ChatMessage2.MessageType.Photo.getCode() &&
                        (v.getId() == ViewIds.messageContent || v.getId() == ViewIds.mediaThumbnail || v.getId() == ViewIds.messageBubble)) {
                    // Show all photos of the chat, starting at the tapped one.
                    getPhotoUrls(ChatActivity.this).clear();
                    // All photos of the chat are collected in list order and the viewer starts at
                    // the tapped one. For example, photos at positions 3, 7 and 12 with 7 tapped
                    // give three urls and start index 1.
                    int photoPosition = 0;
                    for (int i = 0; i < callGetMessageCount(ChatActivity.this); i++) {
                        ChatMessage2 item = FileUtils.getMessage(chatId, i, expandMode, encrypted);
                        if (item.type == ChatMessage2.MessageType.Photo.getCode()) {
                            final String photoUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + item.extra + "/" + item.extra2;
                            getPhotoUrls(ChatActivity.this).add(photoUrl);

                            if (item.mid == message.mid)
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

                } else if (index == -1 && message.quote.type == ChatMessage2.MessageType.File.getCode()) {
                    String fileUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + message.quote.extra + "/" + message.quote.extra2;
                    // Quoted files download to Downloads without progress tracking, and a toast
                    // says the download started.
                    new FileDownloadTask(ChatActivity.this,
                            fileUrl,
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), downloadFileName(message.quote.message)).executeOnExecutor(FileDownloadTask.executor);
                    Toast.makeText(ChatActivity.this, getResources().getString(AppResourceIds.downloadStarted), Toast.LENGTH_SHORT).show();

                } else if (!message.isSendFailed && message.type == ChatMessage2.MessageType.File.getCode()) {
                    // A second tap while downloading only resets the flag.
                    AttachmentState state = message.attachmentState;
                    if (state.downloading) {
                        state.downloading = false;
                        return;
                    }
                    // The flag is set before the task starts, and the task gets the state and
                    // adapter to report progress.
                    state.downloading = true;

                    new FileDownloadTask(ChatActivity.this,
                            url,
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), downloadFileName(message.message), message.attachmentState, getMessageAdapter(ChatActivity.this)).executeOnExecutor(FileDownloadTask.executor);

                } else if (!message.isSendFailed && message.type == ChatMessage2.MessageType.OuterLink.getCode()) {
                    String linkText = message.extra;
                    // Links carrying one of two app markers are first offered to the matching app
                    // scheme with the link appended; if starting that fails, the link opens as a
                    // web page with a one-time token.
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
                } else if (!message.isSendFailed && message.type == ChatMessage2.MessageType.Note.getCode()) {
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, CommonChatActivity.class);
                    // Note messages hold the note id in extra, which must parse as an integer; the
                    // note opens through activityLauncher so its dismiss result returns here.
                    intent.putExtra("nid", Integer.parseInt(message.extra));
                    intent.putExtra("isNoteMode", true);
                    intent.putExtra("parentNoteID", -1);
                    intent.putExtra("realCid", chatCid);
                    getActivityLauncher(ChatActivity.this).launch(intent);

                } else if (!message.isSendFailed && message.type == ChatMessage2.MessageType.Gallery.getCode()) {
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, GalleryActivity.class);
                    // Gallery messages hold the gallery id in extra, which must parse as an
                    // integer.
                    intent.putExtra("gid", Integer.parseInt(message.extra));
                    startActivity(intent);

                } else if (!message.isSendFailed && message.type == ChatMessage2.MessageType.DynamicForm.getCode()) {
                    // The form module loads the form at the message's address with a one-time
                    // token it asks for with the user's access token.
                    Intent intent = new Intent();
                    intent.setClass(ChatActivity.this, tw.com.solroro.FPCDynamicForm.FPCDynamicFormList.class);
                    intent.putExtra("url", message.extra);
                    intent.putExtra("tokenURL", ChatClient.currentServerUrl + ChatClient.apiPath + "getDisposableToken");
                    intent.putExtra("accessToken", ChatClient.accessToken);
                    intent.putExtra("tokenKey", DisposableTokenRequester.tokenKey);
                    intent.putExtra("mode", "FirstLoadForm");
                    startActivity(intent);
                }
            }
        });
        // Row taps from the touch helper handle selection modes only, reading the message by list
        // position; a null message is ignored.
        messageRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ChatMessage2 message = FileUtils.getMessage(chatId, position, expandMode, encrypted);
                if (message == null)
                    return;

                LinearLayout panel = bottomPanel;

                if (isDeleteMode(ChatActivity.this)) {
                    // Positions below the groupMessages size are the note's own messages, which
                    // delete mode skips in note mode.
                    if (encrypted && position < ChatClient.instance.groupMessages.get(chatId).size())
                        return;

                    message.selected = !message.selected;
                    if (message.selected)
                        getSelectedMessages(ChatActivity.this).add(message);
                    else
                        getSelectedMessages(ChatActivity.this).remove(message);
                    getSelectionConfirmButton(ChatActivity.this).setText(getResources().getString(AppResourceIds.delete) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                if (isDeleteNoteMode(ChatActivity.this)) {
                    if (position >= ChatClient.instance.groupMessages.get(chatId).size())
                        return;

                    message.selected = !message.selected;
                    if (message.selected)
                        getSelectedMessages(ChatActivity.this).add(message);
                    else
                        getSelectedMessages(ChatActivity.this).remove(message);
                    getSelectionConfirmButton(ChatActivity.this).setText(getResources().getString(AppResourceIds.mark) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                if (isNoteListMode(ChatActivity.this)) {
                    // Text, photo, file, audio, video, sticker and link messages can be moved into
                    // a note from a row tap.
                    if (message.type != ChatMessage2.MessageType.Text.getCode() &&
                            message.type != ChatMessage2.MessageType.Photo.getCode() &&
                            message.type != ChatMessage2.MessageType.File.getCode() &&
                            message.type != ChatMessage2.MessageType.Audio.getCode() &&
                            message.type != ChatMessage2.MessageType.Video.getCode() &&
                            message.type != ChatMessage2.MessageType.Sticker.getCode() &&
                            message.type != ChatMessage2.MessageType.OuterLink.getCode())
                        return;

                    boolean checked = !message.selected;
                    message.selected = checked;
                    if (encrypted) {
                        if (position < ChatClient.instance.groupMessages.get(chatId).size()) {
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
                    // The count adds both lists; outside note mode selectedComments stays empty.
                    getSelectionConfirmButton(ChatActivity.this).setText(getResources().getString(AppResourceIds.moveToNote) + " (" + (getSelectedMessages(ChatActivity.this).size() + getSelectedComments(ChatActivity.this).size()) + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                if (isGalleryMode(ChatActivity.this)) {
                    if (message.type == ChatMessage2.MessageType.Photo.getCode()) {
                        message.selected = !message.selected;
                        if (message.selected)
                            getSelectedMessages(ChatActivity.this).add(message);
                        else
                            getSelectedMessages(ChatActivity.this).remove(message);
                        getSelectionConfirmButton(ChatActivity.this).setText(getResources().getString(AppResourceIds.addToGallery) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                        getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    }
                    return;
                }
                if (isShareMode(ChatActivity.this)) {
                    if (message.type != ChatMessage2.MessageType.Text.getCode() &&
                            message.type != ChatMessage2.MessageType.Photo.getCode() &&
                            message.type != ChatMessage2.MessageType.File.getCode() &&
                            message.type != ChatMessage2.MessageType.Audio.getCode() &&
                            message.type != ChatMessage2.MessageType.Video.getCode() &&
                            message.type != ChatMessage2.MessageType.OuterLink.getCode())
                        return;

                    boolean checked = !message.selected;
                    message.selected = checked;
                    if (encrypted) {
                        if (position < ChatClient.instance.groupMessages.get(chatId).size()) {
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
                        getSelectionConfirmButton(ChatActivity.this).setText(getResources().getString(AppResourceIds.share) + " (" + (getSelectedMessages(ChatActivity.this).size() + getSelectedComments(ChatActivity.this).size()) + ")");
                    } else {
                        if (checked)
                            getSelectedMessages(ChatActivity.this).add(message);
                        else
                            getSelectedMessages(ChatActivity.this).remove(message);
                        getSelectionConfirmButton(ChatActivity.this).setText(getResources().getString(AppResourceIds.share) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    }
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                    return;
                }
                if (isCalendarMode(ChatActivity.this)) {
                    if (message.type != ChatMessage2.MessageType.Text.getCode() &&
                            message.type != ChatMessage2.MessageType.Photo.getCode() &&
                            message.type != ChatMessage2.MessageType.File.getCode() &&
                            message.type != ChatMessage2.MessageType.Audio.getCode() &&
                            message.type != ChatMessage2.MessageType.Video.getCode() &&
                            message.type != ChatMessage2.MessageType.OuterLink.getCode())
                        return;

                    message.selected = !message.selected;
                    if (message.selected)
                        getSelectedMessages(ChatActivity.this).add(message);
                    else
                        getSelectedMessages(ChatActivity.this).remove(message);
                    getSelectionConfirmButton(ChatActivity.this).setText(getResources().getString(AppResourceIds.shareToCalendar) + " (" + getSelectedMessages(ChatActivity.this).size() + ")");
                    getMessageAdapter(ChatActivity.this).notifyDataSetChanged();
                }
            }
        }));
        // Tracks the visible range at each scroll state change to load older pages and to know
        // whether the bottom is in view.
        messageRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView list, final int newState) {
                super.onScrollStateChanged(list, newState);
                positionFinder = VisibleItemFinder.of(list);

                visibleChildCount = list.getChildCount();
                totalItemCount = positionFinder.getItemCount();
                firstVisiblePosition = positionFinder.findFirstVisiblePosition();
                lastVisiblePosition = positionFinder.findLastVisiblePosition();
                // Load older messages at the top, at most once every two seconds.
                if (firstVisiblePosition == 0 && messageRecyclerView.getVisibility() == View.VISIBLE) {
                    long currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis - lastLoadTime > 2000L) {
                        lastLoadTime = System.currentTimeMillis();
                        callLoadMessages(ChatActivity.this);
                    }
                }

                // Example with 50 items: last visible 49 gives 51 > 50 and counts as at the
                // bottom, while 48 gives 50 > 50 and does not.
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
                // The item menu opens only outside every selection mode.
                if (!isDeleteMode(ChatActivity.this) && !isDeleteNoteMode(ChatActivity.this)
                        && !isGalleryMode(ChatActivity.this) && !isShareMode(ChatActivity.this)
                        && !isCalendarMode(ChatActivity.this) && !isNoteListMode(ChatActivity.this)) {
                    callShowItemMenu(ChatActivity.this, v, index);
                }
                return false;
            }
        });

        inputArea = (FrameLayout) findViewById(ViewIds.inputArea);

        stickerAdapter = new StickerAdapter(this);
        stickerGrid.setAdapter(stickerAdapter);
        // Stickers are shown four per row.
        GridLayoutManager gridManager = new GridLayoutManager(this, 4);
        stickerAdapter.setListener(new StickerAdapter.OnStickerClickListener() {
            @Override
            public void onStickerClick(int position) {
                String.valueOf(position);

                ChatMessage2 content = new ChatMessage2();
                // The sticker's file name becomes the message text.
                content.message = ((Sticker) ChatClient.instance.pendingStickerList.get(position)).fileName;
                content.type = ChatMessage2.MessageType.Sticker.getCode();

                // The first tap previews a sticker, a second tap on the same one sends it.
                if (getPendingSticker(ChatActivity.this) == null) {
                    setPendingSticker(ChatActivity.this, content);
                } else if (getPendingSticker(ChatActivity.this).message == content.message) {
                    // Sending goes to a note comment in note mode, or to a pending channel message
                    // carrying the reply state when multimedia replies are enabled.
                    ChatMessage2 latest;
                    if (encrypted) {
                        hasSentMessage = true;
                        latest = ChatClient.instance.addPendingNoteComment(chatId, content);
                        ChatClient.instance.sendNoteComment(chatId, latest);
                    } else {
                        hasSentMessage = true;
                        if (isMultimediaReplyAllowed(ChatActivity.this))
                            applyMediaSelection(ChatActivity.this, content, true);

                        latest = ChatClient.instance.addPendingMessage(chatId, content);
                        ChatClient.instance.sendMessage(chatId, latest);
                    }
                    setPendingSticker(ChatActivity.this, null);
                    callHideAttachmentPanels(ChatActivity.this);
                    // The personal sticker list is requested again after a send.
                    ChatClient.instance.requestPersonalSticker();
                    return;
                } else {
                    // A tap on a different sticker replaces the preview.
                    setPendingSticker(ChatActivity.this, content);
                }

                // Bundled stickers come from drawables, others are loaded from the server.
                String drawableName = content.message.replace(".png", "");
                // getIdentifier returns 0 when no drawable has the sticker's name without '.png';
                // for example 'smile.png' looks up 'smile', and a miss loads the image from the
                // server's sticker folder.
                int resId = getApplicationContext().getResources().getIdentifier(drawableName, "drawable", getApplicationContext().getPackageName());
                if (resId != 0) {
                    stickerPreview.setImageResource(resId);
                } else {
                    final String stickerUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "sticker/" + content.message;
                    Picasso.get().load(stickerUrl).into(stickerPreview);
                }
                stickerPreview.setVisibility(View.VISIBLE);
                doneIcon.setVisibility(View.VISIBLE);
                attachmentFrame.setVisibility(View.VISIBLE);
            }
        });
        stickerGrid.setLayoutManager(gridManager);

        categoryAdapter = new StickerCategoryAdapter(this);
        categoryList.setAdapter(categoryAdapter);
        // Categories form one horizontal row.
        GridLayoutManager categoryManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        categoryAdapter.setListener(new StickerCategoryAdapter.OnCategoryClickListener() {
            @Override
            public void onCategoryClick(View view, int position) {
                String.valueOf(position);

                getCategoryAdapter(ChatActivity.this).setRecentSelected(false);
                for (int i = 0; i < ChatClient.instance.stickerCategoryList.size(); i++) {
                    ((StickerCategory) ChatClient.instance.stickerCategoryList.get(i)).selected = false;
                }
                // Position 0 is the recent stickers tab, the categories follow it.
                if (position == 0) {
                    ChatClient.instance.pendingStickerList = ChatClient.instance.personalStickerList;
                    getCategoryAdapter(ChatActivity.this).setRecentSelected(true);
                } else {
                    // Example: position 3 selects stickerCategoryList index 2 and shows its
                    // stickers.
                    StickerCategory category = (StickerCategory) ChatClient.instance.stickerCategoryList.get(position - 1);
                    category.selected = true;
                    ChatClient.instance.pendingStickerList = category.stickers;
                }
                getCategoryAdapter(ChatActivity.this).notifyDataSetChanged();
                getStickerAdapter(ChatActivity.this).notifyDataSetChanged();
            }
        });
        categoryList.setLayoutManager(categoryManager);

        adapter = new StickerSearchAdapter(this);
        mediaRecyclerView.setAdapter(adapter);
        // Suggestions also form one horizontal row.
        GridLayoutManager searchManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        adapter.setListener(new StickerSearchAdapter.OnSearchStickerClickListener() {
            @Override
            public void onSearchStickerClick(int position) {
                String.valueOf(position);
                Sticker sticker = (Sticker) ChatClient.instance.recentStickerList.get(position);

                ChatMessage2 content = new ChatMessage2();
                content.message = sticker.fileName;
                content.type = ChatMessage2.MessageType.Sticker.getCode();

                // The first tap previews the suggestion and hides the strip; a second tap on the
                // same one sends it and clears the typed text; a tap on another sticker clears the
                // preview instead of replacing it.
                if (getPendingSticker(ChatActivity.this) == null) {
                    setPendingSticker(ChatActivity.this, content);
                    String drawableName = content.message.replace(".png", "");
                    int resId = getApplicationContext().getResources().getIdentifier(drawableName, "drawable", getApplicationContext().getPackageName());
                    if (resId != 0) {
                        stickerPreview.setImageResource(resId);
                    } else {
                        final String stickerUrl = ChatClient.currentServerUrl + ChatClient.uploadPath + "sticker/" + content.message;
                        Picasso.get().load(stickerUrl).into(stickerPreview);
                    }
                    stickerPreview.setVisibility(View.VISIBLE);
                    doneIcon.setVisibility(View.VISIBLE);
                    attachmentFrame.setVisibility(View.VISIBLE);
                    mediaRecyclerView.setVisibility(View.INVISIBLE);

                } else if (getPendingSticker(ChatActivity.this).message == content.message) {
                    ChatMessage2 latest;
                    if (encrypted) {
                        hasSentMessage = true;
                        latest = ChatClient.instance.addPendingNoteComment(chatId, content);
                        ChatClient.instance.sendNoteComment(chatId, latest);
                    } else {
                        hasSentMessage = true;
                        if (isMultimediaReplyAllowed(ChatActivity.this))
                            applyMediaSelection(ChatActivity.this, content, true);

                        latest = ChatClient.instance.addPendingMessage(chatId, content);
                        ChatClient.instance.sendMessage(chatId, latest);
                    }
                    getMessageInput(ChatActivity.this).setText("");
                    setPendingSticker(ChatActivity.this, null);
                    callHideMediaPanels(ChatActivity.this);
                } else {
                    setPendingSticker(ChatActivity.this, null);
                }
            }
        });
        mediaRecyclerView.setLayoutManager(searchManager);

        // Tapping the preview sends the pending sticker; when suggestions are in use, the typed
        // keyword is cleared as well.
        stickerPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getPendingSticker(ChatActivity.this) != null) {
                    ChatMessage2 latest;
                    if (encrypted) {
                        hasSentMessage = true;
                        latest = ChatClient.instance.addPendingNoteComment(chatId, getPendingSticker(ChatActivity.this));
                        ChatClient.instance.sendNoteComment(chatId, latest);
                    } else {
                        hasSentMessage = true;
                        if (isMultimediaReplyAllowed(ChatActivity.this))
                            applyMediaSelection(ChatActivity.this, getPendingSticker(ChatActivity.this), true);

                        latest = ChatClient.instance.addPendingMessage(chatId, getPendingSticker(ChatActivity.this));
                        ChatClient.instance.sendMessage(chatId, latest);
                    }
                    callHideAttachmentPanels(ChatActivity.this);
                    setPendingSticker(ChatActivity.this, null);
                    if (hasStickerSuggestions(ChatActivity.this))
                        getMessageInput(ChatActivity.this).setText("");
                    ChatClient.instance.requestPersonalSticker();
                }
            }
        });
        // The close icon on the preview discards the pending sticker through hideAllPanels.
        doneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAllPanels();
            }
        });

        messageRecyclerView.setAdapter(messageAdapter);
        LinearLayoutManager listManager = new LinearLayoutManager(this);
        messageRecyclerView.setLayoutManager(listManager);

        // Only plain chat mode restores the viewer, registers with ChatClient, resets its message
        // lists and loads the latest page.
        if (!expandMode && !encrypted) {
            sessionCounter = 0;
            sessionText = "";
            sessionFlag = false;
            if (bundle != null) {
                // photoUrls comes back from the PHOTOS key; photoIndex is not part of the saved
                // state.
                photoUrls = bundle.getStringArrayList("PHOTOS");
            } else {
                photoUrls.clear();
                photoIndex = 0;
            }

            // A viewer that was open before recreation is shown again.
            if (photoUrls.size() > 0) {
                photoOverlay = new DownloadView(this);
                new ImageViewer.Builder<>(this, photoUrls)
                        .setStartPosition(photoIndex)
                        .setImageChangeListener(createImageChangeListener())
                        .setOnDismissListener(createDismissListener())
                        .setOverlayView(photoOverlay)
                        .show();
            }
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Opening a chat removes every notification the app has posted.
            notificationManager.cancelAll();

            ChatClient.messageListener = this;
            ChatClient.commentListener = this;

            reloadCount = 0;
            // Marks this chat as the current channel that onReconnected compares against.
            int cid = ChatClient.currentChannelId = chatId;
            if (!ChatClient.instance.pendingMessages.containsKey(cid))
                ChatClient.instance.pendingMessages.put(chatId, new ArrayList<>());
            // The channel list is emptied each time the screen opens, so updates fill it from the
            // first page.
            if (!ChatClient.instance.channelMessages.containsKey(chatId))
                ChatClient.instance.channelMessages.put(chatId, new ArrayList<>());
            else
                ChatClient.instance.channelMessages.get(chatId).clear();

            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.cid = chatId;
            int index = ChatClient.instance.channelList.indexOf(channelInfo);
            // lastMessageTime comes from this chat's entry in channelList, or 0 when there is
            // none.
            lastMessageTime = index >= 0 ? ((ChannelInfo) ChatClient.instance.channelList.get(index)).lastTime : 0L;

            // This is 0 after the clear above.
            messageCountBeforeLoad = ChatClient.instance.channelMessages.get(chatId).size();
            ChatClient.instance.requestViewTime(chatId);
            ChatClient.instance.requestMessages(chatId, 0L, "latest", true, 0);
            // Open the note that was passed along with the chat.
            if (openNoteId > 0) {
                // Before the passed note opens, the note selection lists are emptied.
                ChatClient.instance.selectedMessageList.clear();
                ChatClient.instance.forwardList.clear();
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
                    // Seven seconds after opening, a chat that has had no message update shows the
                    // disconnected bar and reconnects; otherwise the bar is hidden.
                    if (!getGroupChat(ChatActivity.this)) {
                        getConnectionText(ChatActivity.this).setText(getResources().getString(AppResourceIds.disconnected));
                        getConnectionBar(ChatActivity.this).setVisibility(View.VISIBLE);
                        ChatClient.instance.connectSocket();
                    } else {
                        getConnectionBar(ChatActivity.this).setVisibility(View.INVISIBLE);
                    }
                }
            }, 7000L);
        }
    }

    /**
     * Keeps the last path element of a download name: '.' becomes '_', '..' becomes '__', and null
     * stays null.
     */
    private static String downloadFileName(String name) {
        if (name == null)
            return null;
        String base = new File(name).getName();
        if (base.equals(".") || base.equals(".."))
            return base.replace('.', '_');
        return base;
    }
    public static String labelDelete = MyApplication.instance.getResources().getString(AppResourceIds.labelDelete);
    public static String labelSave = MyApplication.instance.getResources().getString(AppResourceIds.labelSave);
    public static String labelEdit = MyApplication.instance.getResources().getString(AppResourceIds.labelEdit);

    /**
     * 選單處理
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the chat menu; onPrepareOptionsMenu then hides items by position.
        getMenuInflater().inflate(MenuIds.chat, menu);
        optionsMenu = menu;
        return true;
    }

    /**
     * In plain chat mode it clears the current channel and message listener, drops commentListener
     * only while it is still this screen, saves the draft and empties the channel list.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!expandMode && !encrypted) {
            ChatClient.currentChannelId = 0;
            ChatClient.messageListener = null;
            // The comment listener is cleared only while it still points at this screen.
            if (ChatClient.commentListener == this) {
                ChatClient.commentListener = null;
            }
            ChatClient.instance.aliasMap.put(chatId, messageInput.getText().toString());
            if (ChatClient.instance.channelMessages.containsKey(chatId)) {
                ChatClient.instance.channelMessages.get(chatId).clear();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.menuOptions) {
            // The options entry is handed to the superclass in note mode without building the
            // dialog.
            if (encrypted) {
                return super.onOptionsItemSelected(item);
            }
            // The dialog is built only after loadUserData has refreshed the peer's details.
            loadUserData(new ActionCallback2() {
                public void onAction() {
                    String[] emptyItems = {};
                    ArrayList comment = new ArrayList();

                    String account = getPeerAccount(ChatActivity.this);
                    String name = getPeerName(ChatActivity.this);
                    String message = getPeerExtension(ChatActivity.this);
                    String position = getPeerPosition(ChatActivity.this);

                    // An extension such as '12-345' splits into a prefix and digits: the prefix
                    // looks up the number in extensionNumberMap, the menu line reads the extension
                    // label then '12-345', and the call dials that number, a comma, then 345.
                    // Without a match the whole extension text is shown and nothing is dialed.
                    Pattern pattern = Pattern.compile("(\\d+)-(\\d+)");
                    Matcher matcher = pattern.matcher(message);

                    String target = getResources().getString(AppResourceIds.extension);

                    String t_str;
                    String e_str;
                    String postfix;

                    if (matcher.find()) {

                        t_str = ChatClient.instance.extensionNumberMap.get(matcher.group(1));
                        e_str = target + " " + matcher.group(1) + "-" + matcher.group(2);
                        postfix = matcher.group(2);
                    } else {
                        e_str = target + " " + getPeerExtension(ChatActivity.this);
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

                    // Menu order: chat record and album first, then group notice for groups, or
                    // add friend, extension, note and the allowed calls for one-to-one chats, then
                    // important messages in plain mode.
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
                    if (!encrypted && !expandMode) {
                        comment.add(importantMessage); // 讀取重要訊息
                    }

                    String[] items = (String[]) comment.toArray(emptyItems);

                    if (ChatActivity.this == null || ChatActivity.this.isFinishing() || ChatActivity.this.isDestroyed()) {
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                        if (!isGroupChat) builder.setTitle(name + " [ " + position  + " ]");
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Choices are matched by their text, so the extension line is
                                // recognised by comparing with e_str.
                                if (items[which].equals(e_str)) {
                                    // An empty extension shows a notice instead of dialing.
                                    if (message.equals("")) {
                                        if (ChatActivity.this == null || ChatActivity.this.isFinishing() || ChatActivity.this.isDestroyed()) {

                                        } else {
                                            AlertDialog.Builder alertbox = new AlertDialog.Builder(ChatActivity.this);
                                            alertbox.setCancelable(true);
                                            alertbox.setTitle(getResources().getString(AppResourceIds.noExtensionMessage));
                                            alertbox.setPositiveButton(getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                }
                                            });
                                            alertbox.show();
                                        }

                                        return;
                                    }

                                    // Dialing needs a mapped number; a null or empty lookup does
                                    // nothing.
                                    if (t_str != null && !t_str.equals("") && !e_str.equals("")) {


                                        // ACTION_CALL throws a SecurityException without
                                        // CALL_PHONE. Without that permission the code hands off
                                        // to callRequestCallPermissions and returns without dialing.
                                        if (ContextCompat.checkSelfPermission(ChatActivity.this.getApplicationContext(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                                            callRequestCallPermissions(ChatActivity.this);
                                            return;
                                        }
                                        // android.intent.action.CALL need permission
                                        Intent intent = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + t_str + "," + postfix));
                                        startActivity(intent);
                                    }
                                }


                                if (items[which].equals(getResources().getString(AppResourceIds.sendNote))) {
                                    // Sending a note needs both the peer's account and name.
                                    if (account.equals("") || name.equals("")) {
                                        if (ChatActivity.this == null || ChatActivity.this.isFinishing() || ChatActivity.this.isDestroyed()) {

                                        } else {
                                            AlertDialog.Builder alertbox = new AlertDialog.Builder(ChatActivity.this);
                                            alertbox.setCancelable(true);
                                            alertbox.setTitle(getResources().getString(AppResourceIds.noAccountMessage));
                                            alertbox.setPositiveButton(getResources().getString(AppResourceIds.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                }
                                            });
                                            alertbox.show();
                                        }
                                        return;
                                    }
                                    Intent myIntent = new Intent();
                                    myIntent.setClass(ChatActivity.this, SendNotes.class);
                                    myIntent.putExtra("account", account);
                                    myIntent.putExtra("name", name);

                                    startActivity(myIntent);
                                }

                                // Group notices go to SendNotes with the chat id and title.
                                if (items[which].equals(getResources().getString(AppResourceIds.groupNotice))) {
                                    Intent myIntent = new Intent();
                                    myIntent.setClass(ChatActivity.this, SendNotes.class);
                                    myIntent.putExtra("cid", chatId);
                                    myIntent.putExtra("name", titleLabel);

                                    startActivity(myIntent);
                                }


                                if (items[which].equals(getResources().getString(AppResourceIds.voipCall))) {
                                    // With the busy check enabled the server is asked first: a
                                    // busy peer shows an alert, and a free peer starts the call
                                    // only when useLivekit is true. Without the check the call
                                    // starts when LiveKit calls are allowed.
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
                                                                startLivekitCall();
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
                                            startLivekitCall();
                                        }
                                    }
                                }

                                if (items[which].equals(getResources().getString(AppResourceIds.videoCall))) {
                                    // Same flow as the voice call, starting the video call through
                                    // requestLivekitToken.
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
                                                                callRequestLivekitToken(ChatActivity.this);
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
                                            callRequestLivekitToken(ChatActivity.this);
                                        }
                                    }
                                }


                                if (items[which].equals(getResources().getString(AppResourceIds.addFriend))) {
                                    // Adds the peer as friend only when loadUserData supplied a
                                    // positive aid.
                                    if (getPeerAid(ChatActivity.this) > 0) {
                                        ChatClient.instance.addFriend(getPeerAid(ChatActivity.this));
                                        Toast toast = Toast.makeText(getApplicationContext(), getPeerName(ChatActivity.this) + " " + getResources().getString(AppResourceIds.friendAdded), Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }

                                // Chat record opens SearchMessageActivity in search mode for this
                                // chat.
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
                                    getActivityLauncher(ChatActivity.this).launch(myIntent);
                                }

                                if (items[which].equals(getResources().getString(AppResourceIds.photoAlbum))) {
                                    Intent myIntent = new Intent();
                                    myIntent.setClass(ChatActivity.this, GalleryListActivity.class);
                                    myIntent.putExtra("cid", chatId);
                                    startActivity(myIntent);
                                }

                                // Asks ChatClient to bring back this chat's recent important
                                // message.
                                if (items[which].equals(getResources().getString(AppResourceIds.importantMessage))) { // 讀取最近的重要訊息
                                    ChatClient.instance.recoverImportantChannelMessage(chatId);
                                }
                            }
                        });
                        builder.show();
                    }

                }
            });
        }


        // The notes item opens NoteListActivity through activityLauncher, so its result reaches
        // handleActivityResult.
        if (id == ViewIds.menuNotes) {
            Intent myIntent = new Intent();
            myIntent.setClass(this, NoteListActivity.class);
            myIntent.putExtra("cid", chatCid);
            myIntent.putExtra("parentNoteID", newMessageCount);
            activityLauncher.launch(myIntent);
        }

        // Both handled items still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Pauses the adapter and JPush, drops the screen-capture callback, and in plain mode clears
     * the current channel, schedules an alarm 120000 ms ahead and saves the draft.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (messageAdapter != null) {
            messageAdapter.pause();
        }

        JPushInterface.onPause(ChatActivity.this);
        if (screenCaptureCallback != null) {
            unregisterScreenCaptureCallback(screenCaptureCallback);
            screenCaptureCallback = null;
        }

        if (!expandMode && !encrypted) {
            ChatClient.currentChannelId = 0;
            ChatClient.instance.scheduleAlarm(120 * 1000);

            ChatClient.instance.aliasMap.put(chatId, messageInput.getText().toString());
        }

    }

    /**
     * The chat menu must hold at least two items, since items 0 and 1 are addressed by position.
     * Search mode hides both; note mode shows item 1, and item 0 only while unreadCount is 0.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (expandMode) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
        }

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

    /**
     * Resumes the adapter and JPush, cancels the alarm, reconnects, registers the screen-capture
     * callback on API 34 and above, and in plain mode reloads around the last known time.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (messageAdapter != null) {
            messageAdapter.resume();
        }

        if (!expandMode && !encrypted) {
            ChatClient.messageListener = ChatActivity.this;
            // Restores this chat as the current channel that onPause cleared.
            ChatClient.currentChannelId = chatId;
        }

        ChatClient.instance.cancelAlarm();
        ChatClient.instance.connectSocket();
        JPushInterface.onResume(ChatActivity.this);
        // Android 14 tells an activity on screen of a screen capture; earlier versions tell nothing.
        if (screenshotListener != null && Build.VERSION.SDK_INT >= 34) {
            // Callbacks run on the main executor and report no message id.
            registerScreenCaptureCallback(getMainExecutor(), screenCaptureCallback = () -> screenshotListener.onScreenshot(null));
        }

        if (!expandMode && !encrypted) {

            ChannelInfo tmp = new ChannelInfo();
            tmp.cid = chatId;
            int idx = ChatClient.instance.channelList.indexOf(tmp);

            long tss = 0;
            if (idx >= 0) {
                tss = ChatClient.instance.channelList.get(idx).lastTime;
            }

            // Example: a channel last time of 5000 with lastClickTime2 3000 reloads around 3000,
            // while lastClickTime2 0 keeps 5000.
            if (lastClickTime2 > 0 && lastClickTime2 < tss) {
                tss = lastClickTime2;
            }
            // The value -1 is only seen before the first update, when onCreate has just asked for
            // the latest page.
            if (pendingLoadIndex == -2 || pendingLoadIndex >= 0) {
                ChatClient.instance.requestViewTime(chatId);
                ChatClient.instance.requestMessages(chatId, tss, "upanddown", true, 0);
            }

            // A queued switch: the new chat opens 500 ms later on the main looper, this screen
            // finishes at once, and the three static fields are reset in the delayed block.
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

                        currentChatPosition = 0;
                        defaultTitle = "";
                        debugEnabled = false;
                    }
                }, 500);

                this.finish();
            } else if (currentChatPosition == -1) {
                // -1 closes this chat without opening another.
                currentChatPosition = 0;
                defaultTitle = "";
                debugEnabled = false;
                this.finish();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Only photoUrls is saved; the rest of the screen is rebuilt from the intent.
        savedInstanceState.putStringArrayList("PHOTOS", photoUrls);
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Reads the hidden AccessibilityManager.isHighTextContrastEnabled() by reflection;
     * returns true when it cannot be read.
     */
    public boolean isHighTextContrastEnabled() {
        // Starts as true, so any lookup or call failure reports high contrast as on.
        boolean enabled = true;
        AccessibilityManager accessibilityManager =
                (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);

        Class cls = accessibilityManager.getClass();
        String methodName = "isHighTextContrastEnabled";
        Method method = null;
        try {
            // When the method is missing, method stays null and the invoke below throws, which the
            // catch turns into the default.
            method = cls.getMethod(methodName);
        } catch (NoSuchMethodException e) {}

        try {
            Object obj = method.invoke(accessibilityManager);
            // Only a Boolean result is returned; anything else also falls back to true.
            if ((obj != null) && (obj instanceof Boolean)) {
                return ((Boolean) obj).booleanValue();
            }
        } catch (Exception e) {}

        return enabled;
    }
    public LinearLayout bottomBar;
    public ArrayList arrayList = new ArrayList<>();

    // Asks the server whether the given member manages this chat (or note) and reports back on the main thread.
    public final void checkManagerRole(ActionCallback callback, long messageId) {
        // Asks isNoteManager with nid in note mode and isGroupManager with cid otherwise, always
        // with the message id.
        OkHttpClient tagClient = new OkHttpClient();
        String apiPath = ChatClient.apiPath;
        String apiUrl = "isGroupManager";
        FormBody requestBody;
        if (encrypted) {
            requestBody = new FormBody.Builder()
                    .add("accessToken", ChatClient.accessToken).add("nid", String.valueOf(chatId)).add("mid", String.valueOf(messageId)).build();
            apiUrl = "isNoteManager";
        } else {
            requestBody = new FormBody.Builder().add("accessToken", ChatClient.accessToken).add("cid", String.valueOf(chatId)).add("mid", String.valueOf(messageId)).build();
        }
        Request request = new Request.Builder().url(ChatClient.currentServerUrl + apiPath + apiUrl).post(requestBody).build();
        // Handlers created here run the callbacks on the caller's thread, which needs a looper.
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

        tagClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }

                String re = response.body().string();
                response.body().close();

                try {
                    JSONObject messageObj = new JSONObject(re);
                    if (!messageObj.isNull("isManager")) {
                        boolean isManager = messageObj.getBoolean("isManager");
                        // isManager true posts onCancel; false or a missing field posts
                        // onComplete. Network failures, non-success status and bad JSON post
                        // nothing.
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
        // Proceeds when read and write storage were both requested and read was granted, write
        // being allowed to fail, or when no requested permission was denied. For example, read
        // true and write false passes, while camera false fails.
        boolean hasMedia = results.containsKey("android.permission.READ_EXTERNAL_STORAGE");
        boolean hasFilePermission = results.containsKey("android.permission.WRITE_EXTERNAL_STORAGE");

        if (hasMedia && hasFilePermission && results.get("android.permission.READ_EXTERNAL_STORAGE") ||
                !results.containsValue(false)) {

            // Runs the action stored before the request; code 15 downloads forwardItem.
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
                    openMultiImagePicker();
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
            // A denial shows a message for the kind of permission and a button handled by
            // ChatActivityConfirmListener; an unknown code shows an empty message.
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
                default:
                    message = "";
                    break;
            }
            FileUtils.showConfirmDialogWithCancel(this, message,
                    getResources().getString(AppResourceIds.permissionDialogButton), new ChatActivityConfirmListener(this));
        }
    }

    /**
     * Handles results of screens started through activityLauncher. RESULT_OK with
     * dismissSearchMessageView passes the flag on: search and note screens finish, so the chain
     * closes, while the plain chat scrolls to the bottom 500 ms later.
     */
    public final void handleActivityResult(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() == -1) {
            Intent intentw = result.getData();
            if (intentw != null) {
                boolean shouldDismiss = intentw.getBooleanExtra("dismissSearchMessageView", false);
                if (shouldDismiss) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("dismissSearchMessageView", true);
                    setResult(RESULT_OK, resultIntent);

                    // The screen's own result is set before finishing, so its opener sees the same
                    // flag.
                    if (expandMode || encrypted) {
                        finish();
                    } else {
                        FileUtils.postDelayed(new ChatActivityDelayedTask(this), 500);
                    }
                }
            }
        }
    }

    /**
     * Loads the page before the first loaded message, only in plain chat mode with messages
     * present; capturing lets onMessagesUpdated keep the previous top message in view.
     */
    public final void loadEarlierMessages() {
        long timestamp = 0;
        if (!encrypted) {
            if (!expandMode) {
                boolean hasData = ChatClient.instance.channelMessages.get(chatId).size() > 0;
                if (hasData) {
                    // The timestamp of list item 0 is the point the 'up' request starts from.
                    timestamp = ((ChatMessage2) ChatClient.instance.channelMessages.get(chatId).get(0)).timestamp;
                    ChatClient.instance.requestMessages(chatId, timestamp, "up", true, 0);
                    capturing = true;
                }
            }
        }
    }

    /**
     * Shows the item menu only for a sent message (mid not 0) that did not fail and whose menu is
     * not empty, and only while the activity is alive.
     */
    public final void onItemLongClick(View parentView, int position) {
        ChatMessage2 message = FileUtils.getMessage(chatId, position, expandMode, encrypted);
        if (message != null) {
            String[] menuItems = buildMenuItems(message.type, position);
            if (menuItems.length != 0) {
                if (message.mid != 0 && !message.isSendFailed) {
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
     * Builds the long-press menu from message type and mode. Example: a photo in plain chat with
     * quoting allowed gets share, reply, calendar, note, gallery, save to cloud, download,
     * terminate and set as important, plus go to original when it quotes a message.
     */
    public final String[] buildMenuItems(int type, int position) {
        List<String> menuItems = new ArrayList<>();

        // Deleted messages get an empty menu, so onItemLongClick shows nothing.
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

        // Reply needs allowQuoteMessage and is never offered in note mode.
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

        // Note is offered outside note mode, and inside it only while unreadCount is 0; gallery is
        // offered for photos outside note mode.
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

        // Terminate is offered outside note mode and for note comments, positions at or beyond the
        // groupMessages size, except for system, form and link messages. A note's own messages get
        // the delete-note action instead when canDeleteNote is set.
        if (!encrypted || position >= ChatClient.instance.groupMessages.get(chatId).size()) {
            if (type != MessageType.SystemMessage.getCode() &&
                    type != MessageType.DynamicForm.getCode() && type != MessageType.OuterLink.getCode()) {
                menuItems.add(MessageAction.TERMINATE_MESSAGE.getValue());
            }
        } else if (canDeleteNote) {
            menuItems.add(MessageAction.DELETE_NOTE_MESSAGE.getValue());
        }

        // Set as important is offered only in plain chat mode.
        if ((type == MessageType.Text.getCode() || type == MessageType.Photo.getCode() ||
                type == MessageType.Audio.getCode() || type == MessageType.File.getCode() ||
                type == MessageType.Video.getCode()) && !encrypted && !expandMode) {
            menuItems.add(MessageAction.SET_AS_IMPORTANT_MESSAGE.getValue());
        }

        // The message is fetched again by position to check for a quote.
        ChatMessage2 message = FileUtils.getMessage(chatId, position, expandMode, encrypted);
        if (message != null && message.quote.mid > 0L) {
            menuItems.add(MessageAction.GOTO_ORIGINAL_MESSAGE.getValue());
        }

        return menuItems.toArray(new String[0]);
    }

    /**
     * Opens CloudFileActivity for the chat under request code 152 and prepares reply data in
     * pendingCloudMessage; applyMediaItem gets false, so the quote and mentions stay until the
     * result arrives.
     */
    public final void openCloudFile(int channelId, boolean noteMode) {
        Intent intent = new Intent();
        Class activityClass = CloudFileActivity.class;
        intent.setClass(this, activityClass);
        intent.putExtra("cid", channelId);
        intent.putExtra("isNoteMode", noteMode);

        ChatMessage2 msg = new ChatMessage2();
        applyMediaItem(msg, false);

        pendingCloudMessage = msg;
        startActivityForResult(intent, 152);
    }

    /**
     * Opens a url in BaseWebActivity with a one-time token taken from getDisposableToken as
     * accessTokenSHA256; any failure or missing field opens nothing.
     */
    public final void openWebWithToken(String url) {
        OkHttpClient httpClient = new OkHttpClient();
        FormBody formData = new FormBody.Builder().add("accessToken", ChatClient.accessToken).build();
        String apiPath = ChatClient.apiPath;
        String apiUrl = "getDisposableToken";
        Request request = new Request.Builder().url(ChatClient.currentServerUrl + apiPath + apiUrl).post(formData).build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }

                String re = response.body().string();
                response.body().close();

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
            countView.setText("");
            clearPendingFiles();
        }
    }

    /**
     * Long-press actions identified by label text. Labels are copied from the static fields when
     * the enum initializes, and MessageMenuListener matches the chosen item by comparing text.
     */
    public enum MessageAction {
        COPY(getCopyLabel()),
        DELETE(getDeleteLabel()),
        SHARETO(getShareToLabel()),
        SAVETOCLOUD(getSaveToCloudLabel()),
        DOWNLOAD(getDownloadLabel()),
        NOTE(getNoteLabel()),
        GALLERY(getGalleryLabel()),
        /**
         * A trailing space keeps this label distinct from DELETE, which uses the same source
         * string.
         */
        DELETE_SYSTEM_MESSAGE(getDeleteLabel() + " "),
        TERMINATE_MESSAGE(getTerminateLabel()),
        DELETE_NOTE_MESSAGE(getDeleteNoteLabel()),
        SHARECALENDAR(getShareCalendarLabel()),
        EXPAND_MESSAGE(getExpandLabel()),
        GOTO_ORIGINAL_MESSAGE(getGotoOriginalLabel()),
        SET_AS_IMPORTANT_MESSAGE(getSetAsImportantLabel()),
        REPLY(getReplyLabel());

        public final String label;

        MessageAction(String label) {
            this.label = label;
        }

        /**
         * Returns a new array with every action in declaration order.
         */
        public static MessageAction[] allActions() {
            return new MessageAction[]{COPY, DELETE, SHARETO, SAVETOCLOUD, DOWNLOAD, NOTE, GALLERY, DELETE_SYSTEM_MESSAGE, TERMINATE_MESSAGE, DELETE_NOTE_MESSAGE, SHARECALENDAR, EXPAND_MESSAGE, GOTO_ORIGINAL_MESSAGE, SET_AS_IMPORTANT_MESSAGE, REPLY};
        }

        public String getValue() {
            return label;
        }
    }

/**
 * Links compression to sending: onStart builds the pending message on the main thread, and
 * onSuccess uploads the compressed file with it. Cancel and failure do nothing, and progress only
 * reaches an empty hook.
 */
public static class FileSendListener implements CompressionListener {
    public final ChatActivity chatActivity;
    /**
     * One-element holder shared with compressVideo; onStart fills slot 0 and onSuccess reads it.
     */
    public final ChatMessage2[] messageHolder;
    public final Uri uri;

    public FileSendListener(ChatActivity chatActivity, ChatMessage2[] chatMessage2Arr, Uri uri) {
        this.chatActivity = chatActivity;
        this.messageHolder = chatMessage2Arr;
        this.uri = uri;
    }

    /**
     * Progress hook with an empty body; onProgress calls it on the main thread.
     */
    public static void logProgress(float f) {
    }

    @Override
    public void onCancelled(int i) {
    }

    @Override
    public void onProgress(int i, float f) {
        chatActivity.runOnUiThread(() -> logProgress(f));
    }

    @Override
    public void onStart(int i) {
        chatActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatMessage2 message = new ChatMessage2();
                // With replies enabled the message gets the quote and mentions and clears them;
                // otherwise null is passed and FileUtils builds the message without them.
                if (ChatActivity.isMultimediaReplyAllowed(chatActivity)) {
                    ChatActivity.applyMediaSelection(chatActivity, message, true);
                } else
                    message = null;
                ChatMessage2[] chatMessage2Arr = messageHolder;
                // The message is built from the original uri's path, while onSuccess uploads the
                // compressed file.
                chatMessage2Arr[0] = FileUtils.buildMessage(chatActivity.chatId, uri.getPath(), message, chatActivity.encrypted);
            }
        });
    }

    @Override
    public void onSuccess(int i, long j, String s) {
        // The compressed file's name becomes the upload name, and Boolean.FALSE is the
        // original-photo flag.
        String name = new File(s).getName();
        ChatActivity chatActivity2 = chatActivity;
        FileUtils.uploadChatFile(name, s, chatActivity2.chatId, messageHolder[0], chatActivity2.encrypted, Boolean.FALSE);
    }

    @Override
    public void onFailure(int i, String str) {
    }
}

/**
 * Runs the long-press choice by comparing the chosen label with each action label in turn; the
 * mode actions switch the screen into one selection mode and pre-select the pressed message.
 */
public static class MessageMenuListener implements DialogInterface.OnClickListener {
    public final ChatActivity chatActivity;
    public final String [] items;
    public final ChatMessage2 message;
    public final int position;

    public MessageMenuListener(ChatActivity chatActivity, String [] strArr, ChatMessage2 chatMessage2, int i) {
        this.chatActivity = chatActivity;
        this.items = strArr;
        this.message = chatMessage2;
        this.position = i;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Copy puts the message text on the clipboard as plain text.
        if (this.items [i].equals(ChatActivity.MessageAction.COPY.getValue())) {
            ((ClipboardManager) this.chatActivity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Data", this.message.message));
        } else if (this.items [i].equals(ChatActivity.MessageAction.SHARETO.getValue())) {
            // Full initial data is requested when it has not loaded yet.
            if (!ChatClient.fullInitialDataLoaded) {
                ChatClient.instance.requestInitialData();
            }
            // Share mode empties the two lists its confirm step fills and turns on only its own
            // flag.
            ChatClient.instance.draftList.clear();
            ChatClient.instance.recentChatList.clear();
            ChatActivity.setDeleteMode(chatActivity,false);
            ChatActivity.setShareMode(chatActivity,true);
            ChatActivity.setCalendarMode(chatActivity,false);
            ChatActivity.setNoteListMode(chatActivity,false);
            ChatActivity.setGalleryMode(chatActivity,false);
            ChatActivity.setDeleteNoteMode(chatActivity,false);
            // The header is hidden and the footer holding the count button is shown.
            ChatActivity.getTitleBar(chatActivity).setVisibility(View.GONE);
            ChatActivity.getSelectionBar(chatActivity).setVisibility(View.VISIBLE);
            this.message.selected = true;
            if (this.chatActivity.encrypted) {
                // In encrypted chats, a position inside the loaded group message list goes to the
                // selected messages and one beyond it goes to the selected comments. For example,
                // with 20 loaded messages, position 25 is a comment.
                if (this.position < ChatClient.instance.groupMessages.get(this.chatActivity.chatId).size()) {
                    ChatActivity.getSelectedMessages(this.chatActivity).add(this.message);
                } else {
                    ChatActivity.getSelectedComments(this.chatActivity).add(this.message);
                }
                // The count sums both lists. For example, 2 messages and 1 comment give "(3)".
                ChatActivity.getSelectionConfirmButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.shareToTitle) + " (" + (ChatActivity.getSelectedMessages(this.chatActivity).size() + ChatActivity.getSelectedComments(this.chatActivity).size()) + ")");
            } else {
                ChatActivity.getSelectedMessages(this.chatActivity).add(this.message);
                ChatActivity.getSelectionConfirmButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.shareToTitle) + " (" + ChatActivity.getSelectedMessages(this.chatActivity).size() + ")");
            }
            // In search mode the bottom panel is shown too.
            if (this.chatActivity.expandMode) {
                this.chatActivity.findViewById(ViewIds.BOTTOM_PANEL).setVisibility(View.VISIBLE);
            }
            // invalidateOptionsMenu makes onPrepareOptionsMenu run again.
            this.chatActivity.invalidateOptionsMenu();
        } else if (this.items [i].equals(ChatActivity.MessageAction.REPLY.getValue())) {
            // Reply stores the target, fills the quote panel with sender and text, loads the
            // sender's avatar, and then adapts the panel to the message type.
            ChatActivity.setLastMessageId(chatActivity,this.message.mid);
            ChatActivity.setPendingItem(chatActivity,this.message);
            ChatActivity.getNameView(this.chatActivity).setText(this.message.senderName);
            ChatActivity.getQuoteText(this.chatActivity).setText(this.message.message);
            // The avatar file is loaded only when avatarMap has a non-empty name for the sender;
            // otherwise the default avatar is drawn.
            if (!(!ChatClient.instance.avatarMap.containsKey(this.message.aid) || ((String) ChatClient.instance.avatarMap.get(this.message.aid)).equals(""))) {
                String format = ChatClient.currentServerUrl + ChatClient.uploadPath + "avatarfile/" + ((String) ChatClient.instance.avatarMap.get(this.message.aid));
                ImageLoader.get().loadUrl(format).placeholder(DrawableIds.DEFAULT_AVATAR).transform(new CircleTransformation()).into(ChatActivity.getLeftIcon(this.chatActivity));
            } else {
                ImageLoader.get().loadResource(DrawableIds.DEFAULT_AVATAR).transform(new CircleTransformation()).into(ChatActivity.getLeftIcon(this.chatActivity));
            }
            this.chatActivity.findViewById(ViewIds.BOTTOM_PANEL).setVisibility(View.VISIBLE);
            ChatActivity.getCameraIcon(this.chatActivity).setVisibility(View.GONE);
            // The quote image keeps its space while the camera icon is removed.
            ChatActivity.getQuoteImage(this.chatActivity).setVisibility(View.INVISIBLE);
            // The 60 dp right margin is widened to 110 dp below for media types, leaving room for
            // the thumbnail shown in the quote image.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(FileUtils.dpToPx(30), FileUtils.dpToPx(0), FileUtils.dpToPx(60), FileUtils.dpToPx(0));
            ChatActivity.getNameView(this.chatActivity).setLayoutParams(layoutParams);
            ChatActivity.getQuoteText(this.chatActivity).setLayoutParams(layoutParams);
            String format2;
            String replaceAll;
            // Photo, sticker and video quotes show a label and a rounded thumbnail with a 110 dp
            // right margin; file and audio quotes prefix the file name with an icon character.
            if (this.message.type == ChatMessage2.MessageType.Photo.getCode()) {
                layoutParams.setMargins(FileUtils.dpToPx(30), FileUtils.dpToPx(0), FileUtils.dpToPx(110), FileUtils.dpToPx(0));
                ChatActivity.getNameView(this.chatActivity).setLayoutParams(layoutParams);
                ChatActivity.getQuoteText(this.chatActivity).setLayoutParams(layoutParams);
                ChatActivity.getQuoteText(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.photoLabel));
                ChatActivity.getQuoteImage(this.chatActivity).setVisibility(View.VISIBLE);
                format2 = ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + this.message.extra + "/" + this.message.extra2;
                // A GIF thumbnail is requested under the same name ending in jpg; for example
                // 'a.gif' becomes 'a.jpg'.
                if (FileUtils.getFileExtension(this.message.extra2).equals("gif")) {
                    replaceAll = this.message.extra2.replaceAll("gif$", "jpg");
                    format2 = ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + this.message.extra + "/" + replaceAll;
                }
                ChatActivity.getQuoteImage(this.chatActivity).setImageResource(0);
                ImageLoaderHolder.getImageLoader(chatActivity).load(format2).transform(new RoundedCornersTransformation()).into(ChatActivity.getQuoteImage(this.chatActivity));
            } else if (this.message.type == ChatMessage2.MessageType.Sticker.getCode()) {
                layoutParams.setMargins(FileUtils.dpToPx(30), FileUtils.dpToPx(0), FileUtils.dpToPx(110), FileUtils.dpToPx(0));
                ChatActivity.getNameView(this.chatActivity).setLayoutParams(layoutParams);
                ChatActivity.getQuoteText(this.chatActivity).setLayoutParams(layoutParams);
                ChatActivity.getQuoteText(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.stickerLabel));
                ChatActivity.getQuoteImage(this.chatActivity).setVisibility(View.VISIBLE);
                format2 = ChatClient.currentServerUrl + ChatClient.uploadPath + "sticker/" + this.message.message;
                ChatActivity.getQuoteImage(this.chatActivity).setImageResource(0);
                ImageLoaderHolder.getImageLoader(chatActivity).load(format2).transform(new RoundedCornersTransformation()).into(ChatActivity.getQuoteImage(this.chatActivity));
            } else if (this.message.type == ChatMessage2.MessageType.Video.getCode()) {
                layoutParams.setMargins(FileUtils.dpToPx(30), FileUtils.dpToPx(0), FileUtils.dpToPx(110), FileUtils.dpToPx(0));
                ChatActivity.getNameView(this.chatActivity).setLayoutParams(layoutParams);
                ChatActivity.getQuoteText(this.chatActivity).setLayoutParams(layoutParams);
                ChatActivity.getQuoteText(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.videoLabel));
                ChatActivity.getQuoteImage(this.chatActivity).setVisibility(View.VISIBLE);
                ChatActivity.getCameraIcon(this.chatActivity).setVisibility(View.VISIBLE);
                // A video thumbnail is the video's name with .jpg appended, unless the name ends
                // in gif.
                format2 = ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + this.message.extra + "/" + this.message.extra2 + ".jpg";
                if (FileUtils.getFileExtension(this.message.extra2).equals("gif")) {
                    replaceAll = this.message.extra2.replaceAll("gif$", "jpg");
                    format2 = ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + this.message.extra + "/" + replaceAll;
                }
                ChatActivity.getQuoteImage(this.chatActivity).setImageResource(0);
                ImageLoaderHolder.getImageLoader(chatActivity).load(format2).transform(new RoundedCornersTransformation()).into(ChatActivity.getQuoteImage(this.chatActivity));
            } else if (this.message.type == ChatMessage2.MessageType.File.getCode()) {
                ChatActivity.getQuoteText(this.chatActivity).setText("📂 " + this.message.message);
            } else if (this.message.type == ChatMessage2.MessageType.Audio.getCode()) {
                ChatActivity.getQuoteText(this.chatActivity).setText("🔊 " + this.message.message);
            }
            // Finally the quote panel opens and the keyboard is asked for 100 ms later.
            ChatActivity.callShowActionPanel(chatActivity);
            ChatActivity.getMessageInput(this.chatActivity).requestFocus();
            ChatActivity.getMessageInput(this.chatActivity).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((InputMethodManager) chatActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(ChatActivity.getMessageInput(chatActivity), 1);
                }
            }, 100);
        } else if (this.items [i].equals(ChatActivity.MessageAction.SHARECALENDAR.getValue())) {
            // Calendar mode adds the message to the selected messages even in encrypted chats,
            // unlike share and note.
            ChatActivity.setDeleteMode(chatActivity, false);
            ChatActivity.setShareMode(chatActivity, false);
            ChatActivity.setCalendarMode(chatActivity, true);
            ChatActivity.setNoteListMode(chatActivity, false);
            ChatActivity.setGalleryMode(chatActivity, false);
            ChatActivity.setDeleteNoteMode(chatActivity, false);
            ChatActivity.getTitleBar(chatActivity).setVisibility(View.GONE);
            ChatActivity.getSelectionBar(chatActivity).setVisibility(View.VISIBLE);
            this.message.selected = true;
            ChatActivity.getSelectedMessages(this.chatActivity).add(this.message);
            ChatActivity.getSelectionConfirmButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.shareCalendarTitle) + " (" + ChatActivity.getSelectedMessages(this.chatActivity).size() + ")");
            if (this.chatActivity.expandMode) {
                this.chatActivity.findViewById(ViewIds.BOTTOM_PANEL).setVisibility(View.VISIBLE);
            }
            this.chatActivity.invalidateOptionsMenu();
        } else if (this.items [i].equals(ChatActivity.MessageAction.SAVETOCLOUD.getValue())) {
            // Save to cloud sends the message's extra2 as the key.
            ChatActivity.callSaveToCloud(chatActivity, this.message.extra2);
        } else if (this.items [i].equals(ChatActivity.MessageAction.DELETE_SYSTEM_MESSAGE.getValue())) {
            // chatId is passed where removeItem expects the key into channelMessages.
            ChatActivity.callRemoveItem(chatActivity, chatActivity.chatId, this.message);
        } else if (this.items [i].equals(ChatActivity.MessageAction.DELETE.getValue())) {
            // Delete mode starts from empty selections, so its count shows 1.
            ChatActivity.callClearSelections(chatActivity);
            ChatActivity.setShareMode(chatActivity, false);
            ChatActivity.setDeleteMode(chatActivity, true);
            ChatActivity.setCalendarMode(chatActivity, false);
            ChatActivity.setNoteListMode(chatActivity, false);
            ChatActivity.setGalleryMode(chatActivity, false);
            ChatActivity.setDeleteNoteMode(chatActivity, false);
            ChatActivity.getSelectionConfirmButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.deleteTitle) + " (1)");
            ChatActivity.getTitleBar(chatActivity).setVisibility(View.GONE);
            ChatActivity.getSelectionBar(chatActivity).setVisibility(View.VISIBLE);
            this.message.selected = true;
            ChatActivity.getSelectedMessages(this.chatActivity).add(this.message);
            if (this.chatActivity.expandMode) {
                this.chatActivity.findViewById(ViewIds.BOTTOM_PANEL).setVisibility(View.VISIBLE);
            }
            this.chatActivity.invalidateOptionsMenu();
        } else if (this.items [i].equals(ChatActivity.MessageAction.DOWNLOAD.getValue())) {
            // When the download log flag is on, the click is logged with the file name.
            if (MyApplication.instance.getSharedPreferences("DATA", 0).getBoolean("enableDownloadClickLogFlag", false)) {
                ChatClient.instance.addDownloadClickLog(this.chatActivity.chatId, this.message.message);
            }
            // The download runs at once when storage permission is held; otherwise
            // onPermissionResult downloads forwardItem after the grant.
            ChatActivity.setPendingAction(chatActivity,15);
            ChatActivity.setForwardItem(chatActivity,this.message);
            if (ChatActivity.callCheckMediaPermissions(chatActivity)) {
                ChatActivity.callDownloadMedia(chatActivity,this.message);
            }
        } else if (this.items [i].equals(ChatActivity.MessageAction.TERMINATE_MESSAGE.getValue())) {
            Activity activity = chatActivity;
            // Terminate asks for confirmation, then asks the server about the manager role;
            // onCancel terminates the comment or message, and onComplete shows a failure toast.
            if (activity != null && !activity.isFinishing() && !chatActivity.isDestroyed()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(chatActivity);
                builder.setTitle(this.chatActivity.getResources().getString(AppResourceIds.terminateConfirmMessage));
                builder.setPositiveButton(this.chatActivity.getResources().getString(AppResourceIds.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ChatActivity.callCheckManagerRole(chatActivity, new ChatActivity.ActionCallback() {
                            @Override
                            public void onComplete() {
                                Toast.makeText(MessageMenuListener.this.chatActivity, MessageMenuListener.this.chatActivity.getResources().getString(AppResourceIds.terminateFailedMessage), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onCancel() {
                                if (MessageMenuListener.this.chatActivity.encrypted) {
                                    ChatClient.instance.terminateNoteComment(message.mid);
                                } else {
                                    ChatClient.instance.terminateMessage(message.mid);
                                }
                            }
                        }, MessageMenuListener.this.message.mid);
                    }
                });
                builder.setNegativeButton(this.chatActivity.getResources().getString(AppResourceIds.cancelButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.show();
            }
        } else if (this.items [i].equals(ChatActivity.MessageAction.DELETE_NOTE_MESSAGE.getValue())) {
            // Delete-note mode starts from an empty pinnedList and one selected message.
            ChatClient.instance.pinnedList.clear();
            ChatActivity.setDeleteMode(chatActivity, false);
            ChatActivity.setShareMode(chatActivity, false);
            ChatActivity.setCalendarMode(chatActivity, false);
            ChatActivity.setNoteListMode(chatActivity, false);
            ChatActivity.setGalleryMode(chatActivity, false);
            ChatActivity.setDeleteNoteMode(chatActivity, true);
            ChatActivity.getSelectionConfirmButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.deleteNoteTitle) + " (1)");
            ChatActivity.getTitleBar(chatActivity).setVisibility(View.GONE);
            ChatActivity.getSelectionBar(chatActivity).setVisibility(View.VISIBLE);
            this.message.selected = true;
            ChatActivity.getSelectedMessages(this.chatActivity).add(this.message);
            this.chatActivity.invalidateOptionsMenu();
        } else if (this.items [i].equals(ChatActivity.MessageAction.NOTE.getValue())) {
            // Note mode clears its share and group lists and uses the note list flag.
            ChatClient.instance.selectedMessageList.clear();
            ChatClient.instance.forwardList.clear();
            ChatActivity.setDeleteMode(chatActivity, false);
            ChatActivity.setShareMode(chatActivity, false);
            ChatActivity.setCalendarMode(chatActivity, false);
            ChatActivity.setNoteListMode(chatActivity, true);
            ChatActivity.setGalleryMode(chatActivity, false);
            ChatActivity.setDeleteNoteMode(chatActivity, false);
            ChatActivity.getTitleBar(chatActivity).setVisibility(View.GONE);
            ChatActivity.getSelectionBar(chatActivity).setVisibility(View.VISIBLE);
            this.message.selected = true;
            if (this.chatActivity.encrypted) {
                if (this.position < ChatClient.instance.groupMessages.get(this.chatActivity.chatId).size()) {
                    ChatActivity.getSelectedMessages(this.chatActivity).add(this.message);
                } else {
                    ChatActivity.getSelectedComments(this.chatActivity).add(this.message);
                }
                ChatActivity.getSelectionConfirmButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.noteTitle) + " (" + (ChatActivity.getSelectedMessages(this.chatActivity).size() + ChatActivity.getSelectedComments(this.chatActivity).size()) + ")");
            } else {
                ChatActivity.getSelectedMessages(this.chatActivity).add(this.message);
                ChatActivity.getSelectionConfirmButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.noteTitle) + " (" + ChatActivity.getSelectedMessages(this.chatActivity).size() + ")");
            }
            if (this.chatActivity.expandMode) {
                this.chatActivity.findViewById(ViewIds.BOTTOM_PANEL).setVisibility(View.VISIBLE);
            }
            this.chatActivity.invalidateOptionsMenu();
        } else if (this.items [i].equals(ChatActivity.MessageAction.GALLERY.getValue())) {
            ChatClient.instance.blockedList.clear();
            ChatActivity.setDeleteMode(chatActivity,false);
            ChatActivity.setShareMode(chatActivity,false);
            ChatActivity.setCalendarMode(chatActivity,false);
            ChatActivity.setNoteListMode(chatActivity,false);
            ChatActivity.setGalleryMode(chatActivity,true);
            ChatActivity.setDeleteNoteMode(chatActivity,false);
            ChatActivity.getTitleBar(chatActivity).setVisibility(View.GONE);
            ChatActivity.getSelectionBar(chatActivity).setVisibility(View.VISIBLE);
            this.message.selected = true;
            // In note mode the gallery action stops after switching modes; the message is marked
            // but not added to the selection.
            if (this.chatActivity.encrypted) {
                return;
            }
            ChatActivity.getSelectedMessages(this.chatActivity).add(this.message);
            ChatActivity.getSelectionConfirmButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.galleryTitle) + " (" + ChatActivity.getSelectedMessages(this.chatActivity).size() + ")");
            if (this.chatActivity.expandMode) {
                this.chatActivity.findViewById(ViewIds.BOTTOM_PANEL).setVisibility(View.VISIBLE);
            }
            this.chatActivity.invalidateOptionsMenu();

        } else if (this.items [i].equals(ChatActivity.MessageAction.EXPAND_MESSAGE.getValue())) {
            // Expand opens the pressed message in context through onMessageSelected.
            this.chatActivity.onMessageSelected(this.message.mid);
        } else if (this.items [i].equals(ChatActivity.MessageAction.GOTO_ORIGINAL_MESSAGE.getValue())) {
            // Go to original opens the quoted message's mid the same way.
            this.chatActivity.onMessageSelected(this.message.quote.mid);
        } else if (this.items [i].equals(ChatActivity.MessageAction.SET_AS_IMPORTANT_MESSAGE.getValue())) {
            if (!this.chatActivity.encrypted && !this.chatActivity.expandMode) {
                FileUtils.showConfirmDialogWithCancel(this.chatActivity, this.chatActivity.getResources().getString(AppResourceIds.setImportantConfirmMessage), this.chatActivity.getResources().getString(AppResourceIds.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Text messages become important at once with an empty note; other types
                        // first ask for a note in a text dialog.
                        if (message.type == ChatMessage2.MessageType.Text.getCode()) {
                            ChatClient.instance.addImportantChannelMessage(message.mid, "");
                            return;
                        }
                        Activity activity = chatActivity;
                        if (activity != null && !activity.isFinishing() && !chatActivity.isDestroyed()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(chatActivity);
                            builder.setTitle(chatActivity.getResources().getString(AppResourceIds.importantNoteTitle));
                            final EditText editText = new EditText(chatActivity);
                            editText.setText("");
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            builder.setView(editText);
                            builder.setPositiveButton(chatActivity.getResources().getString(AppResourceIds.confirmButton), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    String obj = editText.getText().toString();
                                    ChatClient.instance.addImportantChannelMessage(message.mid, obj);
                                }
                            });
                            builder.setNegativeButton(chatActivity.getResources().getString(AppResourceIds.cancelButton), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });
                            builder.show();
                        }
                    }
                });
            }
        }
    }
}

/**
 * Posted by handleActivityResult to scroll the plain chat to its newest message after a search
 * screen closes.
 */
public static class ChatActivityDelayedTask implements Runnable {

    public final ChatActivity chatActivity;
    public ChatActivityDelayedTask(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public void run()  {
        chatActivity.scrollToBottom();
    }

}
}
