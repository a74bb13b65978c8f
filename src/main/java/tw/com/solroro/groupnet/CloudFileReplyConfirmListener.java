/*
 * Sends the chosen cloud file into the chat when the send prompt is confirmed. It builds a message
 * whose type, text and extra fields carry the file's type, name, path, uuid and image size. In
 * note mode the message is added as a pending note comment and sent. In chat mode the pending
 * reply's quote and mentions may first be copied onto it, and it is then added and sent as a
 * pending message. Finally it returns result code 152 with the close-reply flag and finishes
 * CloudFileActivity.
 */
package tw.com.solroro.groupnet;

import model.ChatMessage2;

import app.core.ChatClient;

import android.content.DialogInterface;
import android.content.Intent;

public class CloudFileReplyConfirmListener implements DialogInterface.OnClickListener {

    private final CloudFileActionMenuListener actionMenu;

    public CloudFileReplyConfirmListener(CloudFileActionMenuListener actionMenu) {
        this.actionMenu = actionMenu;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

        ChatMessage2 replyMsg = new ChatMessage2();

        replyMsg.type = actionMenu.fileType;
        replyMsg.message = actionMenu.cloudFile.fileName;
        replyMsg.extra = actionMenu.cloudFile.path;
        replyMsg.extra2 = actionMenu.cloudFile.uuid;

        // An empty width or height stays empty, and only the width falls back. A non-image with
        // imageWidth "" and size 2048 gets extra3 "2048" and extra4 "".
        String imgWidth = actionMenu.cloudFile.imageWidth;
        if (actionMenu.cloudFile.imageWidth.equals("")){
            imgWidth = "";
        }else{
            imgWidth = actionMenu.cloudFile.imageWidth;
        }

        String imgHeight = actionMenu.cloudFile.imageHeight;
        if (actionMenu.cloudFile.imageHeight.equals("")){
            imgHeight = "";
        }else{
            imgHeight = actionMenu.cloudFile.imageHeight;
        }

        if (imgWidth.equals("")){
            imgWidth = String.valueOf(actionMenu.cloudFile.size);
        }
        replyMsg.extra3 = imgWidth;
        replyMsg.extra4 = imgHeight;

        if (CloudFileActivity.isNoteMode(actionMenu.itemListener.activity)) {

            // The pending entry returned by ChatClient, not replyMsg itself, is what gets sent.
            ChatMessage2 pendingNote = ChatClient.instance.addPendingNoteComment(CloudFileActivity.getChatId(actionMenu.itemListener.activity), replyMsg);
            ChatClient.instance.sendNoteComment(CloudFileActivity.getChatId(actionMenu.itemListener.activity), pendingNote);
        }else{

            if (CloudFileActivity.isMultimediaReplyEnabled(actionMenu.itemListener.activity)){

                // Reply data is copied before the message is queued. The close flag is raised so
                // the result intent tells the caller to close its reply and tag UI.
                CloudFileActivity.copyReplyMessage(CloudFileActivity.getPendingReplyMessage(actionMenu.itemListener.activity), replyMsg);
                CloudFileActivity.setCloseReplyAndTagUi(actionMenu.itemListener.activity, true);

            }

            ChatMessage2 newMessage = ChatClient.instance.addPendingMessage(CloudFileActivity.getChatId(actionMenu.itemListener.activity), replyMsg);

            ChatClient.instance.sendMessage(CloudFileActivity.getChatId(actionMenu.itemListener.activity), newMessage);

        }

        Intent resultIntent = new Intent();
        // The flag is true only if the multimedia-reply branch ran. setResult must come before
        // finish for the result to reach the caller.
        resultIntent.putExtra("isCloseReplyAndTagUI", CloudFileActivity.isCloseReplyAndTagUi(actionMenu.itemListener.activity));
        actionMenu.itemListener.activity.setResult(152, resultIntent);

        actionMenu.itemListener.activity.finish();
    }

};
