/*
 * Submits the form after the last file upload has been recorded. On the UI thread it dismisses the
 * progress dialog and calls sendData with the first form's formID and the address and token kept
 * on the callback.
 */
package tw.com.solroro.FPCDynamicForm;

public class UploadFileDone implements Runnable {
    public final UploadFileResponse parent;

    public UploadFileDone(UploadFileResponse parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.parent.form.progress.dismiss();
        parent.parent.form.sendData(parent.parent.form.datalist.get(0).data.formID, parent.parent.sendUrl, parent.parent.tokenKey, parent.parent.token);
        parent.parent.form.progress.dismiss();
    }
}
