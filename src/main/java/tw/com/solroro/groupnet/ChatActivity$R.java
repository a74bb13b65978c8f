package tw.com.solroro.groupnet;

/**
 * Posted task that scrolls the chat to its latest message.
 */
public class ChatActivity$R implements Runnable {

    public final ChatActivity chatActivity;
    public ChatActivity$R(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public void run()  {
        chatActivity.scrollToBottom();
    }

}
