package listener;

/**
 * Upload results from FileUtils: uploadAvatarFile and the single-file uploads report the remote
 * file name, uploadFilesSequentially the index of each finished part. Each caller overrides the
 * one it needs.
 */
public interface UploadCallback {
    default void onUploaded(String remoteFileName) {
    }

    default void onProgress(int partIdx) {
    }
}
