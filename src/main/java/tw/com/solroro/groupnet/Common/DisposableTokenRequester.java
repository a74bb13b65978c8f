package tw.com.solroro.groupnet.Common;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.core.ChatClient;
import p6.B_2;
import p6.D_2;
import p6.e_2;
import p6.f_2;
import p6.s_2;
import p6.z_2;

public abstract class DisposableTokenRequester {
    public static String tokenKey = "groupnetToken";
    /**
     * This is built once, when the class loads, so later changes to ChatClient.currentServerUrl or
     * apiPath are not reflected here.
     */
    public static String disposableTokenUrl = ChatClient.currentServerUrl + ChatClient.apiPath + "getDisposableToken";
    public static int timeoutSeconds = 5;

    // params holds alternating form field names and values
    public static void requestDisposableToken(String action, String[] params, DisposableTokenCallback callback) {
        if (params.length % 2 != 0) {
            return;
        }

        z_2 client = new z_2.a_2()
                .d(timeoutSeconds, TimeUnit.SECONDS)
                .L(timeoutSeconds, TimeUnit.SECONDS)
                .K(timeoutSeconds, TimeUnit.SECONDS)
                .b();

        s_2.a_2 formBodyBuilder = new s_2.a_2();
        // The stored accessToken goes in first and only when it is non-empty. The pairs from
        // params follow it.
        if (!ChatClient.accessToken.equals("")) {
            formBodyBuilder.a("accessToken", ChatClient.accessToken);
        }

        for (int i = 0; i < params.length; i += 2) {
            formBodyBuilder.a(params[i], params[i + 1]);
        }

        B_2 request = new B_2.a_2().j(action).h(formBodyBuilder.b()).b();
        client.c(request).W(new f_2() {
            @Override
            public void a(e_2 call, IOException e) {
                callback.onFailure();
            }

            @Override
            public void b(e_2 call, D_2 response) {
                // When S() is false the method returns and neither callback runs.
                if (!response.S()) {
                    return;
                }

                String body = response.a().o();
                response.a().close();
                try {
                    JSONObject json = new JSONObject(body);

                    // If "result" is present, only "SUCCESS" leads to onSuccess; any other value
                    // is silently dropped. If "result" is missing or null, the raw body is passed
                    // on.
                    if (!json.isNull("result")) {
                        BaseJson baseJson = new Gson().fromJson(body, BaseJson.class);

                        if (baseJson.result.equals("SUCCESS")) {
                            callback.onSuccess(body);
                        }
                    } else {
                        callback.onSuccess(body);
                    }

                } catch (Exception e) {
                    // A body that fails to parse only logs, and neither callback runs.
                    e.printStackTrace();
                }
            }
        });
    }
}
