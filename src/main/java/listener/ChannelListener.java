/*
 * Reports a server error, or a forced or suggested update with a store link.
 */
package listener;

/** Server events from ChatClient.clientEventListener. */
public interface ChannelListener {
    void onServerError();

    void onForceUpdate(String storeAppUrl);

    void onSuggestUpdate(String storeAppUrl);
}
