/*
 * Single callback passing the new unread count as an int.
 */
package listener;

public interface ChatSessionListener {
    void onUnreadCountChanged(int unread);
}
