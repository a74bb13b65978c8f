package tw.com.solroro.groupnet.Common;

/**
 * onSuccess receives the raw response body. In some paths neither method is called.
 */
public interface DisposableTokenCallback {
    void onSuccess(String response);
    void onFailure();
}
