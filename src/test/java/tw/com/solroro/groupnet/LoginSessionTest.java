/*
 * Checks that logging in fills the ChatClient singleton with the user's friends and channels, and
 * that the live socket session picks up a message written by another account. Bob logs in over
 * plain HTTP with OkHttp, opens a Socket.IO connection of his own, verifies his token and sends a
 * message into a group he shares with alice. The test then waits until that text is the newest
 * entry in alice's cached messages for the channel.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.core.ChatClient;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import model.ChannelInfo;
import model.ChatMessage2;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Login on the login screen and the socket session of ChatClient, against the stand-in chat server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginSessionTest {

    @Test
    public void loginOpensTheSessionWithTheUsersDataAndAnotherAccountsMessageArrives() throws Exception {
        AppDriver.login("alice", "alice123");
        assertEquals(2, ChatClient.instance.friendList.size());
        ChannelInfo group = null;
        // The last match wins, and group stays null unless some group channel is named exactly
        // "Sales team".
        for (ChannelInfo ch : ChatClient.instance.channelList) {
            group = ch.isGroup && ch.name.equals("Sales team") ? ch : group;
        }
        assertNotNull(group);

        // bob, logged in elsewhere, writes to the group; alice's session is told and fetches it
        String url = AppDriver.server().url();
        // The login response body is parsed as JSON and later sent back unchanged as the
        // tokenVerify payload.
        JSONObject bob = new JSONObject(new OkHttpClient().newCall(new Request.Builder().url(url + "chatapi/login")
                .post(new FormBody.Builder().add("account", "bob").add("password", "bob123").build()).build())
                .execute().body().string());
        IO.Options options = new IO.Options();
        options.path = "/socket.io/socket4";
        // forceNew gives bob a connection of his own rather than one shared with any connection
        // already open in the process.
        options.forceNew = true;
        Socket socket = IO.socket(url, options);
        CountDownLatch verified = new CountDownLatch(1);
        // Any "message" event counts as the reply to tokenVerify. Both handlers are registered
        // before connect so that neither event can be missed.
        socket.on("message", args -> verified.countDown());
        socket.on("connect", args -> socket.emit("tokenVerify", bob));
        socket.connect();
        // Commands are sent only after verification, waiting at most 10 seconds.
        assertTrue(verified.await(10, TimeUnit.SECONDS));
        socket.emit("command", new JSONObject().put("command", "sendMessage").put("cid", group.cid).put("type", 1)
                .put("message", "hello alice").put("uuid", "from-bob"));
        // Copied to a local because group is reassigned inside the loop and so cannot be captured
        // by the lambda.
        int cid = group.cid;
        assertTrue(AppDriver.waitFor(() -> {
            ArrayList<ChatMessage2> messages = ChatClient.instance.channelMessages.get(cid);
            // Only the last cached message is compared, so the check holds once bob's text is the
            // newest in that channel.
            return messages != null && !messages.isEmpty() && messages.get(messages.size() - 1).message.equals("hello alice");
        }));
        socket.close();
    }
}
