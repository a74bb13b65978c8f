package tw.com.solroro.groupnet;

import imaging.ImageLoader;

import model.ChatMessage2;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.FileUtils;
import app.core.ImageLoaderHolder;
import app.core.ViewIds;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * Handles a tap in a message's action menu. items maps the tapped index to a label, and the branch
 * is chosen by comparing that label with MessageAction values, so only label text matters, not
 * item order.
 */
public class ChatActivity$MessageMenuListener implements DialogInterface.OnClickListener {
    public final ChatActivity chatActivity;
    public final String [] items;
    public final ChatMessage2 message;
    public final int position;

    public ChatActivity$MessageMenuListener(ChatActivity chatActivity, String [] strArr, ChatMessage2 chatMessage2, int i) {
        this.chatActivity = chatActivity;
        this.items = strArr;
        this.message = chatMessage2;
        this.position = i;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // An index whose label matches no MessageAction value does nothing.
        if (this.items [i].equals(ChatActivity.MessageAction.COPY.getValue())) {
            ((ClipboardManager) this.chatActivity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Data", this.message.text));
        } else if (this.items [i].equals(ChatActivity.MessageAction.SHARETO.getValue())) {
            // Requests initial data when it has not been fully loaded yet, before the share
            // targets are reset.
            if (!ChatClient.fullInitialDataLoaded) {
                ChatClient.instance.requestInitialData();
            }
            // The share picker starts with empty draft and recent lists.
            ChatClient.instance.draftList.clear();
            ChatClient.instance.recentChatList.clear();
            // Each selection action clears the mode flags and leaves one set. Here it is selection
            // mode.
            ChatActivity.setForwarding(chatActivity,false);
            ChatActivity.setSelectionMode(chatActivity,true);
            ChatActivity.setSharing(chatActivity,false);
            ChatActivity.setDownloading(chatActivity,false);
            ChatActivity.setUploading(chatActivity,false);
            ChatActivity.setMenuShown(chatActivity,false);
            // 8 is View.GONE and 0 is View.VISIBLE. The header is hidden and the footer holding
            // the count button is shown.
            ChatActivity.getHeaderLayout(chatActivity).setVisibility(8);
            ChatActivity.getFooterLayout(chatActivity).setVisibility(0);
            this.message.selected = true;
            if (this.chatActivity.encrypted) {
                // In encrypted chats, a position inside the loaded group message list goes to
                // attachments and one beyond it goes to pending attachments. For example, with 20
                // loaded messages, position 25 is pending.
                if (this.position < ((ArrayList) ChatClient.instance.groupMessages.get(this.chatActivity.chatId)).size()) {
                    ChatActivity.getAttachments(this.chatActivity).add(this.message);
                } else {
                    ChatActivity.getPendingAttachments(this.chatActivity).add(this.message);
                }
                // The count sums both lists. For example, 2 attachments and 1 pending gives "(3)".
                ChatActivity.getCancelButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.shareToTitle) + " (" + (ChatActivity.getAttachments(this.chatActivity).size() + ChatActivity.getPendingAttachments(this.chatActivity).size()) + ")");
            } else {
                ChatActivity.getAttachments(this.chatActivity).add(this.message);
                ChatActivity.getCancelButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.shareToTitle) + " (" + ChatActivity.getAttachments(this.chatActivity).size() + ")");
            }
            // The bottom panel is shown explicitly only in expand mode.
            if (this.chatActivity.expandMode) {
                this.chatActivity.findViewById(ViewIds.BOTTOM_PANEL).setVisibility(0);
            }
            // The menu is refreshed after the flags and lists change so it reflects the new mode.
            ChatActivity.getMenuController(this.chatActivity).refresh();
        } else if (this.items [i].equals(ChatActivity.MessageAction.REPLY.getValue())) {
            // Stores the message id through setLastTimestamp, then fills the reply preview with
            // the sender's name and text.
            ChatActivity.setLastTimestamp(chatActivity,this.message.id);
            ChatActivity.setSelectedMessage(chatActivity,this.message);
            ChatActivity.getNameView(this.chatActivity).setText(this.message.senderName);
            ChatActivity.getStatusView(this.chatActivity).setText(this.message.text);
            // The avatar is fetched from the server only when the map has a non-empty file name
            // for the sender. Otherwise the default drawable is used.
            if (!(!ChatClient.instance.avatarMap.containsKey(this.message.senderId) || ((String) ChatClient.instance.avatarMap.get(this.message.senderId)).equals(""))) {
                // Avatar URL is server URL + upload path + "avatarfile/" + stored file name.
                String format = ChatClient.currentServerUrl + ChatClient.uploadPath + "avatarfile/" + ((String) ChatClient.instance.avatarMap.get(this.message.senderId));
                ImageLoader.get().load(format).placeholder(DrawableIds.DEFAULT_AVATAR).transform(new Common.CircleTransformation()).into(ChatActivity.getLeftIcon(this.chatActivity));
            } else {
                ImageLoader.get().loadResource(DrawableIds.DEFAULT_AVATAR).transform(new Common.CircleTransformation()).into(ChatActivity.getLeftIcon(this.chatActivity));
            }
            this.chatActivity.findViewById(ViewIds.BOTTOM_PANEL).setVisibility(0);
            ChatActivity.getCameraIcon(this.chatActivity).setVisibility(8);
            // 4 is View.INVISIBLE, so the mic icon keeps its space while the camera icon is
            // removed.
            ChatActivity.getMicIcon(this.chatActivity).setVisibility(4);
            // -2 is WRAP_CONTENT. The 60 dp right margin is widened to 110 dp below for media
            // types, leaving room for the thumbnail shown in the mic icon.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            layoutParams.setMargins(FileUtils.dpToPx(30), FileUtils.dpToPx(0), FileUtils.dpToPx(60), FileUtils.dpToPx(0));
            ChatActivity.getNameView(this.chatActivity).setLayoutParams(layoutParams);
            ChatActivity.getStatusView(this.chatActivity).setLayoutParams(layoutParams);
            String format2;
            String replaceAll;
            if (this.message.type == ChatMessage2.MessageType.Photo.getCode()) {
                // The same params object is edited and set again, so both views share the wider
                // margin.
                layoutParams.setMargins(FileUtils.dpToPx(30), FileUtils.dpToPx(0), FileUtils.dpToPx(110), FileUtils.dpToPx(0));
                ChatActivity.getNameView(this.chatActivity).setLayoutParams(layoutParams);
                ChatActivity.getStatusView(this.chatActivity).setLayoutParams(layoutParams);
                ChatActivity.getStatusView(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.photoLabel));
                ChatActivity.getMicIcon(this.chatActivity).setVisibility(0);
                // Photo thumbnail path is thumbnails/<folderId>/<fileName>.
                format2 = ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + this.message.folderId + "/" + this.message.fileName;
                if (FileUtils.getFileExtension(this.message.fileName).equals("gif")) {
                    // Only a trailing "gif" is replaced, e.g. "a.gif" becomes "a.jpg".
                    replaceAll = this.message.fileName.replaceAll("gif$", "jpg");
                    format2 = ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + this.message.folderId + "/" + replaceAll;
                }
                // Clearing the image first keeps an earlier preview from showing while the new one
                // loads.
                ChatActivity.getMicIcon(this.chatActivity).setImageResource(0);
                ImageLoaderHolder.getImageLoader(chatActivity).load(format2).transform(new Common.RoundedCornersTransformation()).into(ChatActivity.getMicIcon(this.chatActivity));
            } else if (this.message.type == ChatMessage2.MessageType.Sticker.getCode()) {
                layoutParams.setMargins(FileUtils.dpToPx(30), FileUtils.dpToPx(0), FileUtils.dpToPx(110), FileUtils.dpToPx(0));
                ChatActivity.getNameView(this.chatActivity).setLayoutParams(layoutParams);
                ChatActivity.getStatusView(this.chatActivity).setLayoutParams(layoutParams);
                ChatActivity.getStatusView(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.stickerLabel));
                ChatActivity.getMicIcon(this.chatActivity).setVisibility(0);
                // Sticker previews come from the sticker folder by file name, with no folder id.
                format2 = ChatClient.currentServerUrl + ChatClient.uploadPath + "sticker/" + this.message.fileName;
                ChatActivity.getMicIcon(this.chatActivity).setImageResource(0);
                ImageLoaderHolder.getImageLoader(chatActivity).load(format2).transform(new Common.RoundedCornersTransformation()).into(ChatActivity.getMicIcon(this.chatActivity));
            } else if (this.message.type == ChatMessage2.MessageType.Video.getCode()) {
                layoutParams.setMargins(FileUtils.dpToPx(30), FileUtils.dpToPx(0), FileUtils.dpToPx(110), FileUtils.dpToPx(0));
                ChatActivity.getNameView(this.chatActivity).setLayoutParams(layoutParams);
                ChatActivity.getStatusView(this.chatActivity).setLayoutParams(layoutParams);
                ChatActivity.getStatusView(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.videoLabel));
                ChatActivity.getMicIcon(this.chatActivity).setVisibility(0);
                ChatActivity.getCameraIcon(this.chatActivity).setVisibility(0);
                // Video thumbnails add ".jpg" to the full name, e.g. "clip.mp4" becomes
                // "clip.mp4.jpg". A gif name is rewritten instead.
                format2 = ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + this.message.folderId + "/" + this.message.fileName + ".jpg";
                if (FileUtils.getFileExtension(this.message.fileName).equals("gif")) {
                    replaceAll = this.message.fileName.replaceAll("gif$", "jpg");
                    format2 = ChatClient.currentServerUrl + ChatClient.uploadPath + "thumbnails/" + this.message.folderId + "/" + replaceAll;
                }
                ChatActivity.getMicIcon(this.chatActivity).setImageResource(0);
                ImageLoaderHolder.getImageLoader(chatActivity).load(format2).transform(new Common.RoundedCornersTransformation()).into(ChatActivity.getMicIcon(this.chatActivity));
            } else if (this.message.type == ChatMessage2.MessageType.File.getCode()) {
                // File and audio replies get no thumbnail, only an emoji prefix before the text.
                ChatActivity.getStatusView(this.chatActivity).setText("📂 " + this.message.text);
            } else if (this.message.type == ChatMessage2.MessageType.Audio.getCode()) {
                ChatActivity.getStatusView(this.chatActivity).setText("🔊 " + this.message.text);
            }
            // The keyboard is requested 100 ms after focus is asked for. Flag 1 is
            // InputMethodManager.SHOW_IMPLICIT.
            ChatActivity.resetInput(chatActivity);
            ChatActivity.getMessageInput(this.chatActivity).requestFocus();
            ChatActivity.getMessageInput(this.chatActivity).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((InputMethodManager) chatActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(ChatActivity.getMessageInput(chatActivity), 1);
                }
            }, 100);
        } else if (this.items [i].equals(ChatActivity.MessageAction.SHARECALENDAR.getValue())) {
            // Sharing mode adds the message to attachments even in encrypted chats, unlike share
            // and note.
            ChatActivity.setForwarding(chatActivity, false);
            ChatActivity.setSelectionMode(chatActivity, false);
            ChatActivity.setSharing(chatActivity, true);
            ChatActivity.setDownloading(chatActivity, false);
            ChatActivity.setUploading(chatActivity, false);
            ChatActivity.setMenuShown(chatActivity, false);
            ChatActivity.getHeaderLayout(chatActivity).setVisibility(8);
            ChatActivity.getFooterLayout(chatActivity).setVisibility(0);
            this.message.selected = true;
            ChatActivity.getAttachments(this.chatActivity).add(this.message);
            ChatActivity.getCancelButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.shareCalendarTitle) + " (" + ChatActivity.getAttachments(this.chatActivity).size() + ")");
            if (this.chatActivity.expandMode) {
                this.chatActivity.findViewById(ViewIds.BOTTOM_PANEL).setVisibility(0);
            }
            ChatActivity.getMenuController(this.chatActivity).refresh();
        } else if (this.items [i].equals(ChatActivity.MessageAction.SAVETOCLOUD.getValue())) {
            ChatActivity.showMessage(chatActivity, this.message.fileName);
        } else if (this.items [i].equals(ChatActivity.MessageAction.DELETE_SYSTEM_MESSAGE.getValue())) {
            ChatActivity.showItemAt(chatActivity, chatActivity.chatId, this.message);
        } else if (this.items [i].equals(ChatActivity.MessageAction.DELETE.getValue())) {
            // The selection is updated before the mode flags change. Delete sets the forwarding
            // flag.
            ChatActivity.updateSelection(chatActivity);
            ChatActivity.setSelectionMode(chatActivity, false);
            ChatActivity.setForwarding(chatActivity, true);
            ChatActivity.setSharing(chatActivity, false);
            ChatActivity.setDownloading(chatActivity, false);
            ChatActivity.setUploading(chatActivity, false);
            ChatActivity.setMenuShown(chatActivity, false);
            // The count is fixed at 1 because exactly one message is selected on entry.
            ChatActivity.getCancelButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.deleteTitle) + " (1)");
            ChatActivity.getHeaderLayout(chatActivity).setVisibility(8);
            ChatActivity.getFooterLayout(chatActivity).setVisibility(0);
            this.message.selected = true;
            ChatActivity.getAttachments(this.chatActivity).add(this.message);
            if (this.chatActivity.expandMode) {
                this.chatActivity.findViewById(ViewIds.BOTTOM_PANEL).setVisibility(0);
            }
            ChatActivity.getMenuController(this.chatActivity).refresh();
        } else if (this.items [i].equals(ChatActivity.MessageAction.DOWNLOAD.getValue())) {
            // The click log is sent only when the "enableDownloadClickLogFlag" preference in
            // "DATA" is true. It defaults to false.
            if (MyApplication.appContext.getSharedPreferences("DATA", 0).getBoolean("enableDownloadClickLogFlag", false)) {
                ChatClient.instance.addDownloadClickLog(this.chatActivity.chatId, this.message.fileName);
            }
            // Request code 15 and the item are stored before the permission check. The item is
            // applied at once only when hasPermissions returns true.
            ChatActivity.setPermissionRequest(chatActivity,15);
            ChatActivity.setForwardItem(chatActivity,this.message);
            if (ChatActivity.hasPermissions(chatActivity)) {
                ChatActivity.applyPendingItem(chatActivity,this.message);
            }
        } else if (this.items [i].equals(ChatActivity.MessageAction.TERMINATE_MESSAGE.getValue())) {
            Activity activity = chatActivity;
            // A dialog is built only for a live activity. Showing one on a finishing or destroyed
            // activity fails at window attach.
            if (activity != null && !activity.isFinishing() && !chatActivity.isDestroyed()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(chatActivity);
                builder.s(this.chatActivity.getResources().getString(AppResourceIds.terminateConfirmMessage));
                builder.o(this.chatActivity.getResources().getString(AppResourceIds.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // onComplete reports failure with a toast. onCancel sends the termination,
                        // as a note comment in encrypted chats or as a message otherwise.
                        ChatActivity.runWithCallback(chatActivity, new ChatActivity.ActionCallback() {
                            @Override
                            public void onComplete() {
                                Toast.makeText(ChatActivity$MessageMenuListener.this.chatActivity, ChatActivity$MessageMenuListener.this.chatActivity.getResources().getString(AppResourceIds.terminateFailedMessage), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onCancel() {
                                if (ChatActivity$MessageMenuListener.this.chatActivity.encrypted) {
                                    ChatClient.instance.terminateNoteComment(message.id);
                                } else {
                                    ChatClient.instance.terminateMessage(message.id);
                                }
                            }
                        }, ChatActivity$MessageMenuListener.this.message.id);
                    }
                });
                builder.j(this.chatActivity.getResources().getString(AppResourceIds.cancelButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.u();
            }
        } else if (this.items [i].equals(ChatActivity.MessageAction.DELETE_NOTE_MESSAGE.getValue())) {
            // Deleting a note clears the pending delete list first and uses the menuShown flag as
            // its mode.
            ChatClient.instance.noteDeleteList.clear();
            ChatActivity.setForwarding(chatActivity, false);
            ChatActivity.setSelectionMode(chatActivity, false);
            ChatActivity.setSharing(chatActivity, false);
            ChatActivity.setDownloading(chatActivity, false);
            ChatActivity.setUploading(chatActivity, false);
            ChatActivity.setMenuShown(chatActivity, true);
            ChatActivity.getCancelButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.deleteNoteTitle) + " (1)");
            ChatActivity.getHeaderLayout(chatActivity).setVisibility(8);
            ChatActivity.getFooterLayout(chatActivity).setVisibility(0);
            this.message.selected = true;
            ChatActivity.getAttachments(this.chatActivity).add(this.message);
            ChatActivity.getMenuController(this.chatActivity).refresh();
        } else if (this.items [i].equals(ChatActivity.MessageAction.NOTE.getValue())) {
            // Note mode clears its share and group lists and uses the downloading flag.
            ChatClient.instance.noteShareList.clear();
            ChatClient.instance.noteGroupList.clear();
            ChatActivity.setForwarding(chatActivity, false);
            ChatActivity.setSelectionMode(chatActivity, false);
            ChatActivity.setSharing(chatActivity, false);
            ChatActivity.setDownloading(chatActivity, true);
            ChatActivity.setUploading(chatActivity, false);
            ChatActivity.setMenuShown(chatActivity, false);
            ChatActivity.getHeaderLayout(chatActivity).setVisibility(8);
            ChatActivity.getFooterLayout(chatActivity).setVisibility(0);
            this.message.selected = true;
            if (this.chatActivity.encrypted) {
                if (this.position < ((ArrayList) ChatClient.instance.groupMessages.get(this.chatActivity.chatId)).size()) {
                    ChatActivity.getAttachments(this.chatActivity).add(this.message);
                } else {
                    ChatActivity.getPendingAttachments(this.chatActivity).add(this.message);
                }
                ChatActivity.getCancelButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.noteTitle) + " (" + (ChatActivity.getAttachments(this.chatActivity).size() + ChatActivity.getPendingAttachments(this.chatActivity).size()) + ")");
            } else {
                ChatActivity.getAttachments(this.chatActivity).add(this.message);
                ChatActivity.getCancelButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.noteTitle) + " (" + ChatActivity.getAttachments(this.chatActivity).size() + ")");
            }
            if (this.chatActivity.expandMode) {
                this.chatActivity.findViewById(ViewIds.BOTTOM_PANEL).setVisibility(0);
            }
            ChatActivity.getMenuController(this.chatActivity).refresh();
        } else if (this.items [i].equals(ChatActivity.MessageAction.GALLERY.getValue())) {
            // Gallery mode uses the uploading flag.
            ChatClient.instance.galleryList.clear();
            ChatActivity.setForwarding(chatActivity,false);
            ChatActivity.setSelectionMode(chatActivity,false);
            ChatActivity.setSharing(chatActivity,false);
            ChatActivity.setDownloading(chatActivity,false);
            ChatActivity.setUploading(chatActivity,true);
            ChatActivity.setMenuShown(chatActivity,false);
            ChatActivity.getHeaderLayout(chatActivity).setVisibility(8);
            ChatActivity.getFooterLayout(chatActivity).setVisibility(0);
            this.message.selected = true;
            // In encrypted chats gallery mode is entered without adding the message, updating the
            // count or refreshing the menu.
            if (this.chatActivity.encrypted) {
                return;
            }
            ChatActivity.getAttachments(this.chatActivity).add(this.message);
            ChatActivity.getCancelButton(this.chatActivity).setText(this.chatActivity.getResources().getString(AppResourceIds.galleryTitle) + " (" + ChatActivity.getAttachments(this.chatActivity).size() + ")");
            if (this.chatActivity.expandMode) {
                this.chatActivity.findViewById(ViewIds.BOTTOM_PANEL).setVisibility(0);
            }
            ChatActivity.getMenuController(this.chatActivity).refresh();

        } else if (this.items [i].equals(ChatActivity.MessageAction.EXPAND_MESSAGE.getValue())) {
            this.chatActivity.onMessageSelected(this.message.id);
        } else if (this.items [i].equals(ChatActivity.MessageAction.GOTO_ORIGINAL_MESSAGE.getValue())) {
            // Precondition: message.originalMessage is set.
            this.chatActivity.openSearchResult(this.message.originalMessage.id);
        } else if (this.items [i].equals(ChatActivity.MessageAction.SET_AS_IMPORTANT_MESSAGE.getValue())) {
            // Marking as important is offered only in unencrypted chats outside expand mode.
            // Otherwise the tap does nothing.
            if (!this.chatActivity.encrypted && !this.chatActivity.expandMode) {
                FileUtils.showConfirmDialogWithCancel(this.chatActivity, this.chatActivity.getResources().getString(AppResourceIds.setImportantConfirmMessage), this.chatActivity.getResources().getString(AppResourceIds.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Text messages are marked with an empty note at once. Other types ask for
                        // a note first.
                        if (message.type == ChatMessage2.MessageType.Text.getCode()) {
                            ChatClient.instance.addImportantChannelMessage(message.id, "");
                            return;
                        }
                        Activity activity = chatActivity;
                        if (activity != null && !activity.isFinishing() && !chatActivity.isDestroyed()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(chatActivity);
                            builder.s(chatActivity.getResources().getString(AppResourceIds.importantNoteTitle));
                            final EditText editText = new EditText(chatActivity);
                            editText.setText("");
                            // 1 is InputType.TYPE_CLASS_TEXT.
                            editText.setInputType(1);
                            builder.t(editText);
                            builder.o(chatActivity.getResources().getString(AppResourceIds.confirmButton), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    String obj = editText.getText().toString();
                                    // The typed note is sent as is, and may be empty.
                                    ChatClient.instance.addImportantChannelMessage(message.id, obj);
                                }
                            });
                            builder.j(chatActivity.getResources().getString(AppResourceIds.cancelButton), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });
                            builder.u();
                        }
                    }
                });
            }
        }
    }
}
