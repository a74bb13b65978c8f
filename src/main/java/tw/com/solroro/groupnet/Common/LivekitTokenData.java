package tw.com.solroro.groupnet.Common;

/**
 * A server reply whose nested data object holds a room name, two user tokens and a server URL.
 */
public class LivekitTokenData extends BaseJson {
    public class data {
        public String roomName = "";
        public String user1Token = "";
        public String user2Token = "";
        public String livekitServerURL = "";
    }

    public LivekitTokenData.data data;
}
