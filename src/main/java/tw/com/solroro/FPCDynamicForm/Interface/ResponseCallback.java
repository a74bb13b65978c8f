/*
 * Receives a JSON string, an error code with an object, or failure.
 */
package tw.com.solroro.FPCDynamicForm.Interface;

public interface ResponseCallback {
    void response(String json);
    void processException(String errorCode, Object object);
    void failure();
}
