package tw.com.solroro.FPCDynamicForm.Util;

import tw.com.solroro.FPCDynamicForm.Interface.ResponseCallback;
import tw.com.solroro.groupnet.Common.DisposableTokenCallback;
import tw.com.solroro.groupnet.Common.DisposableTokenRequester;

/**
 * Addresses of the form server. rootPath is the setting that points the module at a server; the
 * addresses below it are built from it when this class loads.
 */
public class API {
    public static String rootPath = "https://api.example/dynamicFormCommonAPI/";
    public static String getDisposableToken = DisposableTokenRequester.disposableTokenUrl;

    public static class DynamicForm {
        public static String getFormList = rootPath + "getFormList";
        public static String getFormById = rootPath + "getFormById";
    }

    /**
     * Posts the alternating field names and values of pairs to url, with the app's access token,
     * through the app's one-time-token requester; callback gets the body of a successful answer.
     */
    public static void post(String url, String[] pairs, final ResponseCallback callback) {
        DisposableTokenRequester.requestDisposableToken(url, pairs, new DisposableTokenCallback() {
            @Override
            public void onResponse(String response) {
                callback.response(response);
            }

            @Override
            public void onFailure() {
                callback.failure();
            }
        });
    }
}
