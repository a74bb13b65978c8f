package model;

import java.util.Comparator;

/** Orders messages by time, oldest first. */
public class MessageComparator implements Comparator<ChatMessage2> {
    @Override
    public int compare(ChatMessage2 a, ChatMessage2 b) {
        return Long.compare(a.timestamp, b.timestamp);
    }
}
