package model;

import java.util.Comparator;

/** Orders history messages by their message time, oldest first. */
public class HistoryMessageComparator implements Comparator<ChatMessage> {
    @Override
    public int compare(ChatMessage a, ChatMessage b) {
        return Long.compare(a.messageTimestamp, b.messageTimestamp);
    }
}
