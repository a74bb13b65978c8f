/*
 * Records one successful upload on the UI thread. It parses the body as FileMainMenu, stores the
 * returned fileurl and originalname in the entry at cellIndex and fileIndex of the first form's
 * cells, and counts the file in alreadySendFile. When that count reaches FileAllSize it schedules
 * UploadFileDone to submit the form; otherwise it schedules a progress update.
 */
package tw.com.solroro.FPCDynamicForm;

import com.google.gson.Gson;

import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicFormDynamicfileList;
import tw.com.solroro.FPCDynamicForm.Model.FileMainMenu;

public class UploadFileResponse implements Runnable {
    public final UploadFileCallback parent;
    public final String data;

    public UploadFileResponse(UploadFileCallback parent, String data) {
        this.parent = parent;
        this.data = data;
    }

    @Override
    public void run() {
        FileMainMenu m = (new Gson()).fromJson(this.data, FileMainMenu.class);
        // The count goes up before the division, so alreadySendFile is at least 1 there and the
        // divisor is never zero.
        ++parent.form.alreadySendFile;
        // Integer division, e.g. with 4 files: after the first upload 4/1 = 4, shown as 25%; after
        // the second 4/2 = 2, shown as 50%; after the third 4/3 = 1, shown as 100%.
        int progressSize = parent.form.FileAllSize / parent.form.alreadySendFile;
        ((FPCDynamicFormDynamicfileList) parent.form.datalist.get(0).data.cells.get(parent.cellIndex).fileList.get(parent.fileIndex)).url = m.data.fileurl;
        ((FPCDynamicFormDynamicfileList) parent.form.datalist.get(0).data.cells.get(parent.cellIndex).fileList.get(parent.fileIndex)).title = m.data.originalname;

        String.valueOf(parent.form.alreadySendFile);
        String.valueOf(parent.form.FileAllSize);
        String.valueOf(progressSize);

        // The form is submitted once every file has been sent.
        if (parent.form.alreadySendFile == parent.form.FileAllSize) {
            // A failed upload runs UploadFileFailure instead of this class, so the count never
            // reaches FileAllSize and the form is not submitted.
            parent.form.runOnUiThread(new UploadFileDone(this));
        } else {
            parent.form.runOnUiThread(new UploadFileProgress(this, progressSize));
        }

    }
}
