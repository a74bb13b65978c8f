package tw.com.solroro.FPCDynamicForm;

import java.text.DecimalFormat;

/**
 * Puts the upload progress into the dialog message. It is posted only while progressSize is above
 * 1.
 */
public class FPCDynamicFormList$15$2$2 implements Runnable {
    public final FPCDynamicFormList$15$2 parent;
    public final int progressSize;

    public FPCDynamicFormList$15$2$2(FPCDynamicFormList$15$2 parent, int progressSize) {
        this.parent = parent;
        this.progressSize = progressSize;
    }

    public void run() {
        String size = String.valueOf((new DecimalFormat("##.##")).format(1 / this.progressSize));
        parent.parent.form.progress.setMessage("上傳進度... " + size + " %");
    }
}
