package tw.com.solroro.FPCDynamicForm;

import com.google.gson.Gson;

import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicFormDynamicfileList;
import tw.com.solroro.FPCDynamicForm.Model.FileMainMenu;

/**
 * Handles one upload response on the UI thread. It stores the returned url and original name on
 * the file entry at cellIndex and fileIndex, then either submits the form or reports progress.
 */
public class FPCDynamicFormList$15$2 implements Runnable {
    public final FPCDynamicFormList$15 parent;
    public final String data;

    public FPCDynamicFormList$15$2(FPCDynamicFormList$15 parent, String data) {
        this.parent = parent;
        this.data = data;
    }

    @Override
    public void run() {
        FileMainMenu m = (new Gson()).fromJson(this.data, FileMainMenu.class);
        ++parent.form.alreadySendFile;
        // This is the integer quotient of FileAllSize by the number of files sent so far. The
        // counter is incremented before the division is done.
        int progressSize = parent.form.FileAllSize / parent.form.alreadySendFile;
        ((FPCDynamicFormDynamicfileList) parent.form.datalist.get(0).data.cells.get(parent.cellIndex).fileList.get(parent.fileIndex)).url = m.data.fileurl;
        ((FPCDynamicFormDynamicfileList) parent.form.datalist.get(0).data.cells.get(parent.cellIndex).fileList.get(parent.fileIndex)).title = m.data.originalname;

        String.valueOf(parent.form.alreadySendFile);
        String.valueOf(parent.form.FileAllSize);
        String.valueOf(progressSize);

        // A quotient of 1 or less is treated as the point where every file has been sent.
        if (progressSize <= 1) {
            parent.form.runOnUiThread(new FPCDynamicFormList$15$2$1(this));
        } else {
            parent.form.runOnUiThread(new FPCDynamicFormList$15$2$2(this, progressSize));
        }

    }
}
