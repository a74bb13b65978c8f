package tw.com.solroro.groupnet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.core.ChatClient;
import app.core.ViewIds;
import chatserver.StandInChatServer;

import com.squareup.picasso.PicassoProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as a user would for the tests: one stand-in chat server on loopback for the whole
 * run, entered under the company code STANDIN in the app's own table of company servers, and the
 * way in through the launcher and the login screen.
 */
public final class AppDriver {
    public static final String COMPANY = "STANDIN";
    static StandInChatServer server;

    private AppDriver() {
    }

    public static StandInChatServer server() throws Exception {
        if (server == null) {
            server = new StandInChatServer();
            server.start(0);
        }
        MyApplication.serverUrls.put(COMPANY, server.url());
        MyApplication.socketUrls.put(COMPANY, server.url());
        return server;
    }

    /** Android creates the manifest's content providers as the app starts; Robolectric leaves that to the host. */
    public static void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Forgets the last test's session: no token saved, no socket, a fresh client. */
    public static void signedOut() throws Exception {
        host();
        server();
        if (ChatClient.socket != null) {
            ChatClient.socket.off();
            ChatClient.socket.disconnect();
        }
        ChatClient.socket = null;
        ChatClient.socketConnected = false;
        ChatClient.initialDataLoaded = false;
        ChatClient.accessToken = "";
        ChatClient.myAid = 0;
        ChatClient.currentChannelId = 0;
        ChatClient.messageListener = null;
        ChatActivity.currentChatPosition = 0; // a share's chat queued for opening does not outlive the process
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().clear().commit();
        ChatClient.instance = new ChatClient();
    }

    /** The next intent the activity started for the given screen, passing over the others (e.g. permission pages). */
    public static Intent started(Activity activity, Class<?> screen) {
        Intent next;
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** Types the company code, account and password into the login screen and presses login. */
    public static LoginActivity typeLogin(Activity launcher, String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(launcher, LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(ViewIds.companyInput)).setText(COMPANY.toLowerCase());
        ((EditText) login.findViewById(ViewIds.accountInput)).setText(account);
        ((EditText) login.findViewById(ViewIds.passwordInput)).setText(password);
        login.findViewById(ViewIds.loginButton).performClick();
        return login;
    }

    /** Starts the app signed out, logs in, and returns the main screen filled with the user's data. */
    public static MainActivity login(String account, String password) throws Exception {
        signedOut();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = typeLogin(launcher, account, password);
        waitFor(() -> login.isFinishing() && ChatClient.socketConnected);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ChatClient.initialDataLoaded);
        return main;
    }

    /** The public Downloads folder, with the device's media provider (its stand-in) and the app's FileProvider set up. */
    public static java.io.File downloads() {
        Robolectric.setupContentProvider(DownloadsStandIn.class, android.provider.MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(androidx.core.content.FileProvider.class);
        // FileProvider keeps its roots for the process; each test has its own data folder
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        java.io.File folder = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        return folder;
    }

    /** Uploads a file to the stand-in as bob, signed in elsewhere (as a chat attachment is), and returns its download URL. */
    public static String upload(String name, byte[] data) throws Exception {
        String url = server().url();
        String token = new org.json.JSONObject(new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url + "chatapi/login")
                .post(new okhttp3.FormBody.Builder().add("account", "bob").add("password", "bob123").add("appVersion", ChatClient.appVersion).build()).build())
                .execute().body().string()).getString("accessToken");
        org.json.JSONObject file = new org.json.JSONObject(new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(url + "upload/file").post(new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                        .addFormDataPart("accessToken", token).addFormDataPart("cid", "0")
                        .addFormDataPart("file", name, okhttp3.RequestBody.create(null, data)).build())
                .build()).execute().body().string());
        return url + "upload/mediafile/" + file.getString("path") + "/" + file.getString("uuid");
    }

    /** Another account signed in elsewhere: its login answer (accessToken, aid...) and a verified socket session, for sending commands. */
    public static io.socket.client.Socket otherSession(String account, String password, org.json.JSONObject[] login) throws Exception {
        String url = server().url();
        login[0] = new org.json.JSONObject(new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url + "chatapi/login")
                .post(new okhttp3.FormBody.Builder().add("account", account).add("password", password).add("appVersion", ChatClient.appVersion).build()).build())
                .execute().body().string());
        io.socket.client.IO.Options options = new io.socket.client.IO.Options();
        options.path = "/socket.io/socket4";
        options.forceNew = true;
        io.socket.client.Socket socket = io.socket.client.IO.socket(url, options);
        java.util.concurrent.CountDownLatch verified = new java.util.concurrent.CountDownLatch(1);
        socket.on("message", args -> verified.countDown());
        socket.on("connect", args -> socket.emit("tokenVerify", login[0]));
        socket.connect();
        verified.await(10, java.util.concurrent.TimeUnit.SECONDS);
        return socket;
    }

    /** Runs the main looper until the condition holds or 15 seconds pass; the network answers on its own threads. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(30);
        }
        return condition.getAsBoolean();
    }

    /** As waitFor, with the app's clock moving as real time does: for work posted with a delay (image loads, timed resets). */
    public static boolean waitWithClock(BooleanSupplier condition) throws InterruptedException {
        return waitFor(() -> {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(30));
            return condition.getAsBoolean();
        });
    }

    /** Lets queued work run for a short while, for answers that are expected not to come. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /** Taps the chat of that name in the main screen's conversation list and opens the chat screen it starts. */
    public static ChatActivity openChat(MainActivity main, String name) throws Exception {
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(ViewIds.channel_recycler_view);
        waitFor(() -> row(list, name) != null);
        row(list, name).performClick();
        return Robolectric.buildActivity(ChatActivity.class, started(main, ChatActivity.class)).setup().get();
    }

    static android.view.View row(androidx.recyclerview.widget.RecyclerView list, String name) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof model.ChannelInfo && name.equals(((model.ChannelInfo) tag).name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The dialog shown last, while it is still on screen; else null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The title line of an AlertDialog (the app puts its messages there). */
    public static String title(Dialog d) {
        TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
        return t == null ? null : t.getText().toString();
    }

    /** Picks the row with this label in the list of the dialog on screen, as a tap would. */
    public static void choose(String label) {
        ListView list = ((androidx.appcompat.app.AlertDialog) dialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                Shadows.shadowOf(list).performItemClick(i);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(" [").append(list.getAdapter().getItem(i)).append(']');
        }
        throw new AssertionError("no row " + label + " among" + rows);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE...) of the dialog on screen. */
    public static void press(int which) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(which).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
