/*
 * Hands one result back to the caller as a plain Object.
 */
package tw.com.solroro.FPCDynamicForm.Interface;

public interface ObjectCallback {
    void returnObject(Object object);
}
