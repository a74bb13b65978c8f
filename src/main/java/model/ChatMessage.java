package model;

/** A message of a channel's history list (important messages), as ChatClient reads it. */
public class ChatMessage {
    public long mid;
    public int aid;
    public int type;
    public long time;
    public boolean isDeletable;
    public long messageTimestamp;
    public String extra = "";
    public String extra2 = "";
    public String extra3 = "";
    public String extra4 = "";
    public String creatorName = "";
    public int senderId;
    public String message = "";
}
