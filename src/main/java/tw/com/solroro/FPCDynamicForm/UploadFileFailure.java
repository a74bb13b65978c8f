/*
 * Runs on the UI thread after an upload fails, hiding the progress bar and showing a short toast
 * saying the file upload failed and the network connection should be checked.
 */
package tw.com.solroro.FPCDynamicForm;

import android.widget.Toast;

public class UploadFileFailure implements Runnable {
    public final UploadFileCallback parent;

    public UploadFileFailure(UploadFileCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.form.hideProgressBar(parent.form.context);
        Toast.makeText(parent.form.context, "上傳檔案失敗，請檢查您的網路連線狀態", Toast.LENGTH_SHORT).show();
    }
}
