/*
 * Single callback taking a channel id, its name and a group flag.
 */
package listener;

public interface ChannelCreatedListener {
    void onChannelCreated(int cid, String name, boolean isGroup);
}
