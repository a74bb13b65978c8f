package tw.com.solroro.groupnet.Common;

/**
 * onResponse receives the raw response body. In some paths neither method is called.
 */
public interface DisposableTokenCallback {
    void onResponse(String response);
    void onFailure();
}
