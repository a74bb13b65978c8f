package model;

import java.util.ArrayList;

/**
 * A chat, note or comment message as ChatClient reads it from the server or queues it to send.
 * Messages are the same when their mid is equal (pending ones have mid 0).
 */
public class ChatMessage2 {
    /** The message types the server sends in "type". */
    public enum MessageType {
        Text(0), Photo(1), File(2), Audio(3), Video(4), Sticker(5), OuterLink(6), Note(7), Gallery(8),
        DynamicForm(9), SystemMessage(10), DeletedMessage(11);

        private final int code;

        MessageType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** The quoted message of a reply ("quoteMessage"). */
    public static class Quote {
        public long mid;
        public String name = "";
        public String message = "";
        public String avatar = "";
        public int type;
        public String extra = "";
        public String extra2 = "";
        public String extra3 = "";
        public String extra4 = "";
        public String uuid = "";
        public int aid;
        public String account = "";
        public long timestamp;
    }

    public long mid;
    public int aid;
    public int type;
    public String senderName = "";
    public String message = "";
    public long timestamp;
    public String uuid = "";
    public String extra = "";
    public String extra2 = "";
    public String extra3 = "";
    public String extra4 = "";
    public boolean isRead;
    public int readCount;
    public int cellType;
    public String localData = "";
    public long quoteMid;
    public Quote quote = new Quote();
    public ArrayList tagAids = new ArrayList();
    public String tagUsers = "";
    public String extraData = "";
    public boolean isFirstUnread;
    public boolean isSendFailed;
    // state of the message on screen
    public boolean selected;
    public boolean highlighted;
    public ArrayList<LinkPreview> linkPreviews = new ArrayList<>();
    public String account = "";
    public ArrayList<TaggedUser> mentionedUsers = new ArrayList<>();
    public AttachmentState attachmentState = new AttachmentState();
    public boolean uploadFlag;
    public boolean truncated;
    public boolean marked;

    @Override
    public boolean equals(Object o) {
        // messages not stored yet (mid 0) are told apart by their uuid
        return o instanceof ChatMessage2 && ((ChatMessage2) o).mid == mid && (mid != 0 || uuid.equals(((ChatMessage2) o).uuid));
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mid);
    }
}
