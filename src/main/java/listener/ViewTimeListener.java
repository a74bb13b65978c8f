package listener;

/** Search results from ChatClient.searchMessage (viewTimeListener). */
public interface ViewTimeListener {
    void onSearchResult(int cid, long targetMessageId, int partakeCount);
}
