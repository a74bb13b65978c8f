/*
 * Writes an upload percentage into the form's progress dialog, computed as 100 divided by the
 * progressSize it is given.
 */
package tw.com.solroro.FPCDynamicForm;

import java.text.DecimalFormat;

public class UploadFileProgress implements Runnable {
    public final UploadFileResponse parent;
    public final int progressSize;

    public UploadFileProgress(UploadFileResponse parent, int progressSize) {
        this.parent = parent;
        this.progressSize = progressSize;
    }

    public void run() {
        // Example: progressSize 2 gives "50" and 3 gives "33.33"; the pattern keeps at most two
        // decimals.
        String size = String.valueOf((new DecimalFormat("##.##")).format(100.0 / this.progressSize));
        parent.parent.form.progress.setMessage("上傳進度... " + size + " %");
    }
}
