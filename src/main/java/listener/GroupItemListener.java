package listener;

/**
 * Chat and list events from ChatClient (messageListener, homeListener, listRefreshListener,
 * profileListener).
 */
public interface GroupItemListener {
    void onMessagesUpdated(int cid, boolean hasUnreadMessages, boolean jumpToEnd);

    void onMessagesReloaded(int cid, boolean hasUnreadMessages, Long timestamp, int offset);

    void onConnectError();

    void onReconnected();

    void onChannelListChanged();

    void onDataRefreshed();

    void onProfileLoaded(String avatar, String account, String name);
}
