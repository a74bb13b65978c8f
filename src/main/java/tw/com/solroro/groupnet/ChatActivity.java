package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.DownloadView;
import app.core.FileUtils;
import app.core.VisibleItemFinder;
import app.picker.ImagePickerIntentsKt;
import app.picker.ImagePickerLauncher;
import contract.MultiPermissionContract;
import functions.ImagePickerCallback;
import listeners.CommentListener;
import listeners.GroupItemListener;
import media.MediaItem;
import model.ChatMessage2;
import permissions.PermissionRequester;
import result.VoidResult;
import selfcheck.ContextPermissions;
import support.ChatSupport;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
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
import java.util.ArrayList;
import java.util.Map;

/**
 * Chat screen. It handles attachment picking, camera capture and media permissions, and exposes
 * its fields through static accessors for the listeners and adapters it works with.
 */
public class ChatActivity extends androidx.appcompat.app.b_2 implements GroupItemListener, CommentListener {

    /**
     * Passed to runAfterDelay, which reports either completion or cancellation.
     */
    public interface ActionCallback {
        void onComplete();
        void onCancel();
    }

    public static boolean debugEnabled;
    public static int currentChatId;
    public static String defaultTitle = "";
    public static boolean isRunning;
    public static ChatMessage2 sharedMessage;
    /**
     * These labels are read once, when the class is first loaded. MyApplication.instance must
     * already exist by then. A language change later is not reflected until the process restarts.
     */
    public static String res1 = MyApplication.instance.getResources().getString(AppResourceIds.labelSend);
    public static String res2 = MyApplication.instance.getResources().getString(AppResourceIds.labelCancel);
    public static String res3 = MyApplication.instance.getResources().getString(AppResourceIds.labelDelete);
    public static String res4 = MyApplication.instance.getResources().getString(AppResourceIds.labelCopy);
    public static String res5 = MyApplication.instance.getResources().getString(AppResourceIds.labelSave);
    public static String res6 = MyApplication.instance.getResources().getString(AppResourceIds.labelShare);
    public static String res7 = MyApplication.instance.getResources().getString(AppResourceIds.labelForward);
    public static String res8 = MyApplication.instance.getResources().getString(AppResourceIds.labelReply);
    public static String res9 = MyApplication.instance.getResources().getString(AppResourceIds.labelRetry);
    public static String res10 = MyApplication.instance.getResources().getString(AppResourceIds.labelOpen);
    public static String res11 = MyApplication.instance.getResources().getString(AppResourceIds.labelEdit);
    public static String res12 = MyApplication.instance.getResources().getString(AppResourceIds.labelRemove);
    public static String res13 = MyApplication.instance.getResources().getString(AppResourceIds.labelCopyLink);
    public static String res14 = MyApplication.instance.getResources().getString(AppResourceIds.labelPhoto);
    public Menu optionsMenu;
    public FrameLayout attachmentFrame;
    public int firstVisiblePosition;
    public ChatSupport chatSupport;
    public RecyclerView messageRecyclerView;
    public int lastVisiblePosition;
    public StickerAdapter adapter2;
    public int pageIndex;
    public int lastPosition;
    public RecyclerView memberList;
    public LinearLayout footerLayout;
    public TextView headerLabel;
    public TextView emptyView;
    public RelativeLayout toolbarLayout;
    public ImageView backIcon;
    public LinearLayout bottomPanel;
    public TextView clearFilterLabel;
    public ChatMessage2 currentItem;
    public Button sendButton;
    public LinearLayout actionBarView;
    public Button attachButton;
    public Button sendButton2;
    public EditText messageInput;
    public TextWatcher inputTextWatcher;
    public FrameLayout imageViewerContainer;
    public ImageView avatarView;
    public TextView nameView;
    public TextView subtitleView;  // 暱稱 | 成員
    public ImageView leftIcon;
    public ImageView cameraIcon;
    public ImageView closeIcon;
    public FrameLayout actionPanel;
    public TextView countView;
    public ImageView closeIcon2;
    public RelativeLayout filterPanel;
    public LinearLayout attachPanel;
    public Button callStatusButton;
    public Button actionButton;
    public StickerSearchAdapter adapter;
    public MessageAdapter mediaAdapter;
    public StickerCategoryAdapter fileHandler;
    public ChatMessageAdapter messageList;
    public FrameLayout bottomContainer;
    public String lastSender;
    public String chatName;
    public ChatMessage2 pendingItem;
    public DownloadView listener;
    public RecyclerView fileRecycler;
    public RecyclerView mediaRecyclerView;
    public ChatMessage2 forwardItem;
    public RecyclerView messageList2;
    public LinearLayout filesPanel;
    public ImageView avatarView2;
    public androidx.activity.result.c_2 activityLauncher;
    public ImageView doneIcon;
    public VisibleItemFinder chatManager;
    public int maxLength = 10000;
    public int chatId = 0;
    public int chatCid = 0;
    public String draftText = "";
    public boolean isGroupChat = false;
    public int newMessageCount = 0;
    public int unreadCount = 0;
    public boolean groupChat = false;
    public int mediaCount = 0;
    public boolean expandMode = false;
    public boolean encrypted = false;
    public boolean canDeleteNote = false;
    public boolean recording = false;
    public boolean autoScroll = true;
    public int pageNumber = 0;
    public String searchKeyword = "";
    public String replyText = "";
    public String forwardText = "";
    public String lastPath = "";
    public String pastedText = "";
    public Boolean isLoading2 = Boolean.FALSE;
    public String logTag = "ChatActivity";
    public int qbUserId = 0;
    public long lastMessageId = 0L;
    public boolean isLocked = false;
    public boolean actionPanelVisible = false;
    public boolean allowNote = false;
    public ArrayList itemList = new ArrayList<>();
    public ArrayList photoPaths = new ArrayList<>();
    public int counter = 0;
    /**
     * Holds the action waiting on permissions. checkMediaPermissions reads it to decide which
     * permissions to ask for.
     */
    public int pendingAction = 0; // 2=拍照, 5/15=媒體, 7/8/9=圖片, 10=相機
    public String folderName = "ChatImages";
    /**
     * Computed when the activity object is built. captureImage later overwrites this with the
     * cache path.
     */
    public String saveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
            + File.separator + folderName;
    public String captureFilePath = ""; // 相機拍照的輸出檔案路徑
    public long lastClickTime = 0L;
    public boolean capturing = false;
    public int pendingLoadIndex = -1;
    public long lastClickTime2 = 0L;
    public int selectedCount = 0;
    public boolean active = true;
    public boolean isTagPickerOpen = false;
    public boolean loadingOlder = false;
    public boolean loadingNewer = false;
    public boolean reachedTop = false;
    public boolean reachedBottom = false;
    public boolean scrolling = false;
    public boolean keyboardVisible = false;
    public int retryCount = 0;
    public long lastMessageTime = 0L;
    public boolean disableAppUpload = false;
    public boolean allowQuoteMessage = false;
    public boolean allowTagUser = false;
    public boolean allowMultimediaReply = false;
    public ArrayList attachments = new ArrayList<>(); // 附件清單
    public ArrayList completedUploads = new ArrayList<>();
    /**
     * Results from this launcher arrive as a Map and go to onPermissionResult.
     * checkMediaPermissions uses this launcher for every media and camera permission request.
     */
    public androidx.activity.result.c_2 imagePickerLauncher =
            b0(new MultiPermissionContract(), given0 -> onPermissionResult(this, (Map) given0));
    public ImagePickerLauncher imagePicker = ImagePickerIntentsKt.createLauncher(this
            , () -> this
            , new ImagePickerCallback() {
                public VoidResult onImagesSelected(ArrayList items) {
                    // Every picked item is copied into this one cache directory before upload. Two
                    // items with the same file name write to the same cache file.
                    String relayDir = MyApplication.cachePath;

                    // 逐張匯入
                    for (int i = 0; i < items.size(); i++) {
                        MediaItem it = (MediaItem) items.get(i);

                        String displayName = FileUtils.getFileName(it.getPath());

                        // Only the last path component of the display name is kept, so separators
                        // in the name cannot add folders. String.valueOf turns a null name into
                        // the text "null" rather than throwing.
                        File cacheFile = new File(relayDir+File.separator+new File(String.valueOf(displayName)).getName());
                        // Any file whose resolved location is not directly inside the cache
                        // directory is skipped. Nothing is copied or uploaded for it, and the loop
                        // moves on to the next item.
                        if (!isDirectChild(relayDir, cacheFile)) {
                            continue;
                        }

                        // The copy must finish before the upload call, because the upload is given
                        // the cache file's path, not the picked URI.
                        FileUtils.copyUriToFile(getApplicationContext(),it.getPath(),cacheFile);

                        ChatMessage2 customObject = new ChatMessage2();
                        // With multimedia reply on, each upload gets its own fresh message object
                        // filled by applyMediaSelection. With it off, null is passed to the upload
                        // instead.
                        if (allowMultimediaReply){
                            applyMediaSelection(ChatActivity.this, customObject, false);
                        }else{
                            customObject=null;
                        }

                        FileUtils.prepareAndUploadFile(chatId, cacheFile.getAbsolutePath(),customObject,encrypted,false);
                    }
                    // Pending files and the selection are cleared once, after every item has been
                    // handled. Clearing inside the loop would drop the reply context for the later
                    // items.
                    if (allowMultimediaReply) {
                        clearPendingFiles();
                        resetSelection(true);
                    }
                    return VoidResult.SUCCESS;
                }

                // Bridges the untyped callback to onImagesSelected. The argument must be an
                // ArrayList of MediaItem, or the casts fail.
                @Override
                public Object invoke(Object items) {
                    return onImagesSelected((ArrayList) items);
                }
            });

    public static void onActivityResultCallback(ChatActivity activity, androidx.activity.result.a_2 result) {
        activity.handleActivityResult(result);
    }

    public static MessageAdapter getMediaAdapter(ChatActivity activity) {
        return activity.mediaAdapter;
    }

    /**
     * Like the other static setters here, this returns the value it stores, so an assignment can
     * be used inside an expression.
     */
    public static long setLastMessageId(ChatActivity activity, long lastMessageId) {
        activity.lastMessageId = lastMessageId;
        return lastMessageId;
    }

    public static ChatMessageAdapter getMessageList(ChatActivity activity) {
        return activity.messageList;
    }

    public static void callCloseSearch(ChatActivity activity) {
        activity.closeSearch();
    }

    public static ChatMessage2 setPendingItem(ChatActivity activity, ChatMessage2 pendingItem) {
        activity.pendingItem = pendingItem;
        return pendingItem;
    }

    /**
     * Returns true only when the file's canonical parent is the canonical form of dir. A name that
     * resolves elsewhere, through ".." or a link, fails the check. An IOException while resolving
     * counts as "not a direct child", so the caller skips that file.
     */
    private static boolean isDirectChild(String dir, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(new File(dir + File.separator).getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    private void requestCallPermissions() {
        String[] perms = new String[]{
                "android.permission.CALL_PHONE",
                "android.permission.CALL_PRIVILEGED"
        };
        // Call permissions are requested under request code 12, which sets this request apart from
        // the others.
        PermissionRequester.requestPermissions(this, perms, 12);
    }

    public static String getLabelSend() {
        return res1;
    }

    public static void callStartCapture(ChatActivity activity) {
        activity.startCapture();
    }

    public static TextView getNameView(ChatActivity activity) {
        return activity.nameView;
    }

    public static String getLabelRemove() {
        return res12;
    }

    public static String getLabelSave() {
        return res5;
    }

    public static TextView getSubtitleView(ChatActivity activity) {
        return activity.subtitleView;
    }

    public static String getLabelCopyLink() {
        return res13;
    }

    public static void callStartImagePick(ChatActivity activity) {
        activity.startImagePick();
    }

    public static ImageView getAvatarView(ChatActivity activity) {
        return activity.avatarView;
    }

    public static String getLabelPhoto() {
        return res14;
    }

    public static void callOpenVideoPicker(ChatActivity activity) {
        activity.openVideoPicker();
    }

    public static String getLabelRetry() {
        return res9;
    }

    public static String getLabelForward() {
        return res7;
    }

    public static void callShowStickerPanel(ChatActivity activity) {
        activity.showStickerPanel();
    }

    public static ImageView getCameraIcon(ChatActivity activity) {
        return activity.cameraIcon;
    }

    public static String getLabelReply() {
        return res8;
    }

    public static void callOpenAudioPicker(ChatActivity activity) {
        activity.openAudioPicker();
    }

    public static ImageView getLeftIcon(ChatActivity activity) {
        return activity.leftIcon;
    }

    public static LinearLayout getAttachPanel(ChatActivity activity) {
        return activity.attachPanel;
    }

    public static void callOpenFilePicker(ChatActivity activity) {
        activity.openFilePicker();
    }

    public static void callHideKeyboard(ChatActivity activity) {
        activity.hideKeyboard();
    }

    public static RelativeLayout getFilterPanel(ChatActivity activity) {
        return activity.filterPanel;
    }

    public static void callSetSelectionMode(ChatActivity activity, int position, boolean selected) {
        activity.setSelectionMode(position, selected);
    }

    public static void callSendText(ChatActivity activity, String text) {
        activity.sendText(text);
    }

    public static StickerSearchAdapter getStickerSearchAdapter(ChatActivity activity) {
        return activity.adapter;
    }

    public static Button getActionButton(ChatActivity activity) {
        return activity.actionButton;
    }

    public static void callUpdateMessageAt(ChatActivity activity, int position, ChatMessage2 message) {
        activity.updateMessageAt(position, message);
    }

    public static void callLoadMessages(ChatActivity activity) {
        activity.loadMessages();
    }

    public static void callForwardMessages(ChatActivity activity, ArrayList list) {
        activity.forwardMessages(list);
    }

    public static int setPendingAction(ChatActivity activity, int pendingAction) {
        activity.pendingAction = pendingAction;
        return pendingAction;
    }

    public static boolean isLoadingOlder(ChatActivity activity) {
        return activity.loadingOlder;
    }

    public static ArrayList getPhotoPaths(ChatActivity activity) {
        return activity.photoPaths;
    }

    public static ChatMessage2 setForwardItem(ChatActivity activity, ChatMessage2 forwardItem) {
        activity.forwardItem = forwardItem;
        return forwardItem;
    }

    public static boolean setLoadingOlder(ChatActivity activity, boolean value) {
        activity.loadingOlder = value;
        return value;
    }

    public static int getCounter(ChatActivity activity) {
        return activity.counter;
    }

    public static boolean callCheckMediaPermissions(ChatActivity activity) {
        return activity.checkMediaPermissions();
    }

    public static String getLabelCancel() {
        return res2;
    }

    public static int setCounter(ChatActivity activity, int counter) {
        activity.counter = counter;
        return counter;
    }

    public static void callShowMessageMenu(ChatActivity activity, ChatMessage2 message) {
        activity.showMessageMenu(message);
    }

    public static ArrayList getAttachments(ChatActivity activity) {
        return activity.attachments;
    }

    public static String getLabelOpen() {
        return res10;
    }

    public static void callRunAfterDelay(ChatActivity activity, ActionCallback callback, long delay) {
        activity.runAfterDelay(callback, delay);
    }

    private void pickImageFromGallery() {
        // EXTRA_LOCAL_ONLY restricts the picker to items already on the device. The result comes
        // back under request code 3.
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        gallery.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(gallery, 3);
    }

    public static boolean isLoadingNewer(ChatActivity activity) {
        return activity.loadingNewer;
    }

    public static DownloadView getDownloadView(ChatActivity activity) {
        return activity.listener;
    }

    public static boolean setLoadingNewer(ChatActivity activity, boolean value) {
        activity.loadingNewer = value;
        return value;
    }

    public static DownloadView setDownloadView(ChatActivity activity, DownloadView listener) {
        activity.listener = listener;
        return listener;
    }

    /**
     * saveDirectory is replaced with the app cache path, so the photo is written there and not to
     * the public Pictures folder. If no camera app resolves the intent, or the file cannot be
     * created, the method returns without any result or message.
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
                // captureFilePath is set before the camera starts, so the photo's location is
                // known when request code 1 returns.
                captureFilePath = photoFile.getAbsolutePath();
                // The authority string must match the FileProvider declared in the manifest, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, "tw.com.solroro.groupnet.provider", new File(captureFilePath));
                it.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(it, 1);
            }
        }
    }

    public static boolean isKeyboardVisible(ChatActivity activity) {
        return activity.keyboardVisible;
    }

    public static ImageViewer.OnDismissListener callCreateImageDismissListener(ChatActivity activity) {
        return activity.createImageDismissListener();
    }

    public static boolean setKeyboardVisible(ChatActivity activity, boolean value) {
        activity.keyboardVisible = value;
        return value;
    }

    public static ImageViewer.OnImageChangeListener callCreateImageChangeListener(ChatActivity activity) {
        return activity.createImageChangeListener();
    }

    // === Permission request entry points ===
    private void startCapture() {
        // pendingAction must be set before the check, because checkMediaPermissions chooses the
        // camera permission from it.
        pendingAction = 2;
        if (checkMediaPermissions()) captureImage();
    }

    public static boolean isReachedTop(ChatActivity activity) {
        return activity.reachedTop;
    }

    public static int callGetFirstVisiblePosition(ChatActivity activity) {
        return activity.getFirstVisiblePosition();
    }

    private void startImagePick() {
        // Code 9 asks for image and video read access before the gallery is opened.
        pendingAction = 9;
        if (checkMediaPermissions()) pickImageFromGallery();
    }

    public static boolean setReachedTop(ChatActivity activity, boolean value) {
        activity.reachedTop = value;
        return value;
    }

    public static void callSearchMessages(ChatActivity activity, String keyword) {
        activity.searchMessages(keyword);
    }

    public static boolean isReachedBottom(ChatActivity activity) {
        return activity.reachedBottom;
    }

    public static void callShowAttachMenu(ChatActivity activity) {
        activity.showAttachMenu();
    }

    public static boolean setReachedBottom(ChatActivity activity, boolean value) {
        activity.reachedBottom = value;
        return value;
    }

    public static void callShowItemMenu(ChatActivity activity, View view, int position) {
        activity.showItemMenu(view, position);
    }

    public static boolean isScrolling(ChatActivity activity) {
        return activity.scrolling;
    }

    public static boolean isAllowMultimediaReply(ChatActivity activity) {
        return activity.allowMultimediaReply;
    }

    public static boolean setScrolling(ChatActivity activity, boolean value) {
        activity.scrolling = value;
        return value;
    }

    public static void callScrollToBottom(ChatActivity activity) {
        activity.scrollToBottom();
    }

    public static ArrayList getCompletedUploads(ChatActivity activity) {
        return activity.completedUploads;
    }

    public static boolean getGroupChat(ChatActivity activity) {
        return activity.groupChat;
    }

    public static String getLogTag(ChatActivity activity) {
        return activity.logTag;
    }

    public static String getLabelEdit() {
        return res11;
    }

    public static androidx.activity.result.c_2 getActivityLauncher(ChatActivity activity) {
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

    public static String getLabelDelete() {
        return res3;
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

    public static int getSelectedCount(ChatActivity activity) {
        return activity.selectedCount;
    }

    public static ArrayList getItemList(ChatActivity activity) {
        return activity.itemList;
    }

    public static void callHandleMediaResult(ChatActivity activity, Intent intent) {
        activity.handleMediaResult(intent);
    }

    public static LinearLayout getBottomPanel(ChatActivity activity) {
        return activity.bottomPanel;
    }

    public static void callHandleFileResult(ChatActivity activity, Intent intent) {
        activity.handleFileResult(intent);
    }

    /**
     * data must carry a URI, because toString is called on it directly. The preview result returns
     * under request code 999.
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

    public static int getPageNumber(ChatActivity activity) {
        return activity.pageNumber;
    }

    public static boolean isAllowTagUser(ChatActivity activity) {
        return activity.allowTagUser;
    }

    public static int setPageNumber(ChatActivity activity, int pageNumber) {
        activity.pageNumber = pageNumber;
        return pageNumber;
    }

    public static ChatMessage2 getCurrentItem(ChatActivity activity) {
        return activity.currentItem;
    }

    public static String getSearchKeyword(ChatActivity activity) {
        return activity.searchKeyword;
    }

    private boolean checkMediaPermissions() {
        // 決定「哪一組權限」
        String[] perms = null;
        // pendingAction picks the permission set. 2 and 10 need CAMERA. 5 and 15 need images,
        // audio and video on API 33 and up. 7, 8 and 9 need images and video. Below API 33 every
        // media case asks for read and write external storage.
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
        // An action code with no permission set returns false without asking the user for
        // anything, so the caller never starts that action.
        if (perms == null) return false;
        // 檢查缺少哪些
        if (!hasAllPermissions(perms)) {
            String[] need = perms;
            imagePickerLauncher.a(need);
            return false;
        }
        return true;
    }

    public static ChatMessage2 setCurrentItem(ChatActivity activity, ChatMessage2 item) {
        activity.currentItem = item;
        return item;
    }

    public static String setSearchKeyword(ChatActivity activity, String searchKeyword) {
        activity.searchKeyword = searchKeyword;
        return searchKeyword;
    }

    // 逐一權限檢查；舊版寫入權限未授予時略過，不視為缺少
    private boolean hasAllPermissions(String[] perms) {
        if (perms == null) return false;
        for (String p : perms) {
            if (ContextPermissions.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) {
                new StringBuilder().append("Permission is not granted: ").append(p);
                // The endsWith test also covers any permission string that ends with the same
                // suffix, not just the platform constant.
                if (!p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        !p.endsWith("WRITE_EXTERNAL_STORAGE")) {
                    return false;
                }
            } else {
                new StringBuilder().append("Permission already granted: ").append(p);
            }
        }
        return true;
    }

    public static boolean getLocked(ChatActivity activity) {
        return activity.isLocked;
    }

    public static String getReplyText(ChatActivity activity) {
        return activity.replyText;
    }

    public static boolean setLocked(ChatActivity activity, boolean value) {
        activity.isLocked = value;
        return value;
    }

    public static String setReplyText(ChatActivity activity, String replyText) {
        activity.replyText = replyText;
        return replyText;
    }

    public static boolean isActionPanelVisible(ChatActivity activity) {
        return activity.actionPanelVisible;
    }

    public static String getPastedText(ChatActivity activity) {
        return activity.pastedText;
    }

    public static void callUpdateTitle(ChatActivity activity) {
        activity.updateTitle();
    }

    public static String setPastedText(ChatActivity activity, String pastedText) {
        activity.pastedText = pastedText;
        return pastedText;
    }

    public static String getLabelCopy() {
        return res4;
    }

    public static String getForwardText(ChatActivity activity) {
        return activity.forwardText;
    }

    public static void callMarkAsRead(ChatActivity activity) {
        activity.markAsRead();
    }

    public static String setForwardText(ChatActivity activity, String forwardText) {
        activity.forwardText = forwardText;
        return forwardText;
    }
}
