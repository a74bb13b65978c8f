/*
 * Single callback passing a channel id and a name to onGroupCreated.
 */
package listener;

public interface ChannelRenameListener {
    void onGroupCreated(int cid, String name);
}
