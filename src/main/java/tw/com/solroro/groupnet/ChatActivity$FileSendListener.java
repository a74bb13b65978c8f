package tw.com.solroro.groupnet;

import compress.VideoCompressListener;

import app.core.FileUtils;

import model.ChatMessage2;

import android.net.Uri;

import java.io.File;

/**
 * Compression callback for one picked video: builds the chat message when compression starts and
 * uploads the compressed file on success.
 */
public class ChatActivity$FileSendListener implements VideoCompressListener {
    public final ChatActivity chatActivity;
    /**
     * One-slot array shared with the creator; slot 0 holds the built message that onSuccess
     * uploads.
     */
    public final ChatMessage2[] messageHolder;
    public final Uri uri;

    public ChatActivity$FileSendListener(ChatActivity chatActivity, ChatMessage2[] chatMessage2Arr, Uri uri) {
        this.chatActivity = chatActivity;
        this.messageHolder = chatMessage2Arr;
        this.uri = uri;
    }

    public static void logProgress(float f) {
        new StringBuilder().append("進度: ").append(f);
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
        new StringBuilder().append("開始壓縮: ").append(i);
        chatActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatMessage2 message = new ChatMessage2();
                // When the activity is not ready, buildMessage is given null instead of a prepared
                // message.
                if (ChatActivity.isReady(chatActivity)) {
                    ChatActivity.applyMediaSelection(chatActivity, message, true);
                } else
                    message = null;
                // The write happens inside a runnable posted to the UI thread, so slot 0 is set
                // only once that runnable runs.
                ChatMessage2[] chatMessage2Arr = messageHolder;
                chatMessage2Arr[0] = FileUtils.buildMessage(chatActivity.chatId, uri.getPath(), message, chatActivity.encrypted);
            }
        });
    }

    @Override
    public void onSuccess(int i, long j, String s) {
        new StringBuilder().append("大小: ").append(j);
        new StringBuilder().append("路徑: ").append(s);
        // The upload name is the last path segment of the compressed output, e.g. "/x/out/v1.mp4"
        // gives "v1.mp4".
        String name = new File(s).getName();
        ChatActivity chatActivity2 = chatActivity;
        FileUtils.uploadChatFile(name, s, chatActivity2.chatId, messageHolder[0], chatActivity2.encrypted, Boolean.FALSE);
    }

    @Override
    public void onFailure(int i, String str) {
        new StringBuilder().append("失敗: ").append(str);
    }
}
