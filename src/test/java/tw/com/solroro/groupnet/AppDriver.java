package tw.com.solroro.groupnet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.core.ChatClient;
import app.core.ViewIds;
import chatserver.StandInChatServer;

import com.squareup.picasso.PicassoProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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

    /** Lets queued work run for a short while, for answers that are expected not to come. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }
}
