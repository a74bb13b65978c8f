/*
 * Sends an asynchronous form POST to the given URL and reports the outcome through a
 * DisposableTokenCallback. Each call builds its own OkHttp client with the timeout, adds the
 * stored access token when there is one, and then adds the caller's name/value pairs. A reply
 * reaches onResponse only when the HTTP status is a success and the body parses as JSON. Callbacks
 * run on OkHttp's worker thread.
 */
package tw.com.solroro.groupnet.Common;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.core.ChatClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

public abstract class DisposableTokenRequester {
    public static String tokenKey = "groupnetToken";
    public static String disposableTokenUrl = ChatClient.currentServerUrl + ChatClient.apiPath + "getDisposableToken";
    /**
     * This is read on every request, so a change applies to requests made after it.
     */
    public static int timeoutSeconds = 5;

    // params holds alternating form field names and values
    public static void requestDisposableToken(String action, String[] params, DisposableTokenCallback callback) {
        // An odd count such as {"a","b","c"} sends nothing and calls neither callback method.
        if (params.length % 2 != 0) {
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        // An empty token is left out of the form; when present, it comes before the caller's
        // fields.
        if (!ChatClient.accessToken.equals("")) {
            formBodyBuilder.add("accessToken", ChatClient.accessToken);
        }

        // This steps two at a time, so {"room","5","type","x"} adds room=5 and type=x.
        for (int i = 0; i < params.length; i += 2) {
            formBodyBuilder.add(params[i], params[i + 1]);
        }

        Request request = new Request.Builder().url(action).post(formBodyBuilder.build()).build();
        // The call returns at once, and the result arrives later on a background thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // When isSuccessful() is false the response is closed and onFailure runs.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFailure();
                    return;
                }

                // The whole body is read into memory before it is parsed, so this string is what
                // onResponse receives.
                String body = response.body().string();
                response.body().close();
                try {
                    JSONObject json = new JSONObject(body);

                    // If "result" is present, only "SUCCESS" leads to onResponse; any other value
                    // is silently dropped. If "result" is missing or null, the raw body is passed
                    // on.
                    if (!json.isNull("result")) {
                        // Gson fills only result, username and userId here, and result is compared
                        // case-sensitively.
                        BaseJson baseJson = new Gson().fromJson(body, BaseJson.class);

                        if (baseJson.result.equals("SUCCESS")) {
                            callback.onResponse(body);
                        }
                    } else {
                        callback.onResponse(body);
                    }

                } catch (Exception e) {
                    // A body that fails to parse logs and onFailure runs.
                    e.printStackTrace();
                    callback.onFailure();
                }
            }
        });
    }
}
