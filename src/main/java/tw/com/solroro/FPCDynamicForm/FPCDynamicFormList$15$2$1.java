package tw.com.solroro.FPCDynamicForm;

/**
 * Runs once every file has been uploaded. It closes the progress dialog and submits the form with
 * the stored url, token key and token.
 */
public class FPCDynamicFormList$15$2$1 implements Runnable {
    public final FPCDynamicFormList$15$2 parent;

    public FPCDynamicFormList$15$2$1(FPCDynamicFormList$15$2 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.parent.form.progress.dismiss();
        parent.parent.form.sendData(parent.parent.form.datalist.get(0).data.formID, parent.parent.sendUrl, parent.parent.tokenKey, parent.parent.token);
        parent.parent.form.progress.dismiss();
    }
}
