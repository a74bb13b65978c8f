package callback;

import model.ChatMessage2;

/** Result of FileUtils.uploadFileWithCallback: the message made from the upload, or a failure. */
public interface ImportCallback {
    void onImported(ChatMessage2 message, Boolean isFail);
}
