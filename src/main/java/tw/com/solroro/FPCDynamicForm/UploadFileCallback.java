/*
 * Receives the OkHttp result of uploading one form file and hands it to the UI thread. A network
 * error or an unsuccessful status runs UploadFileFailure, while a successful body goes to
 * UploadFileResponse. cellIndex and fileIndex name the file entry that receives the returned
 * address, and sendUrl, tokenKey and token are carried for the final form submission.
 */
package tw.com.solroro.FPCDynamicForm;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class UploadFileCallback implements Callback {
    public final FPCDynamicFormList form;
    public final int cellIndex;
    public final int fileIndex;
    public final String sendUrl;
    public final String tokenKey;
    public final String token;

    public UploadFileCallback(FPCDynamicFormList form, int cellIndex, int fileIndex, String sendUrl, String tokenKey, String token) {
        this.form = form;
        this.cellIndex = cellIndex;
        this.fileIndex = fileIndex;
        this.sendUrl = sendUrl;
        this.tokenKey = tokenKey;
        this.token = token;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        form.runOnUiThread(new UploadFileFailure(this));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // OkHttp counts only status codes 200–299 as successful. The response is closed here
        // because its body is never read on this path.
        if (!response.isSuccessful()) {
            response.close();
            form.runOnUiThread(new UploadFileFailure(this));
            return;
        }
        // string() reads the whole body on OkHttp's background thread, so only the finished text
        // is passed to the UI thread.
        String data = response.body().string();
        form.runOnUiThread(new UploadFileResponse(this, data));
    }
}
