package model;

import java.util.Comparator;

/** Orders channels with pinned ones first, then by last message time, newest first. */
public class ChannelComparator implements Comparator<ChannelInfo> {
    @Override
    public int compare(ChannelInfo a, ChannelInfo b) {
        if (a.isOnTop != b.isOnTop) {
            return a.isOnTop ? -1 : 1;
        }
        return Long.compare(b.lastTime, a.lastTime);
    }
}
