package model;

/**
 * A channel (personal chat or group) as ChatClient reads it from the server's channel list.
 * Two entries are the same channel when their cid is equal.
 */
public class ChannelInfo {
    public int cid;
    public int fid;
    public String name = "";
    public String alias = "";
    public String lastMsg = "";
    public int lastMsgType;
    public long lastTime;
    public long deleteTime;
    public int members;
    public int unread;
    public boolean isGroup;
    public boolean isHide;
    public boolean isHint;
    public boolean isFavorite;
    public boolean isOnTop;
    public String avatar = "";
    public String departName = "";
    public int type;
    // marked in a selection list (ChannelEditingActivity)
    public boolean selected;

    public String getAvatar() {
        return avatar;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChannelInfo && ((ChannelInfo) o).cid == cid;
    }

    @Override
    public int hashCode() {
        return cid;
    }
}
