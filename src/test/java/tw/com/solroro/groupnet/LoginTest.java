/*
 * Exercises the login screen and the launch path through MainActivity, reading outcomes from the
 * app's "DATA" shared preferences, ChatClient's static fields and the dialogs shown. The tests
 * cover a restart that reuses a saved session, refusals for a wrong password and empty fields, a
 * main route that refuses connections with a backup that answers once and then goes down, version
 * checks that force or offer an update, and the EULA consent screen. Tests that change
 * ChatClient.appVersion, ChatClient.backupServerUrl or MyApplication.serverUrls set them back in
 * finally blocks so later tests do not see the changed values.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.ViewIds;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** The login screen's answers, the start with a saved session, and the EULA screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginTest {

    /**
     * The preferences file the app keeps its session in. Reads below default to "", so a missing
     * key and an empty value look the same.
     */
    static SharedPreferences data() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE);
    }

    static String message(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void aSavedSessionStartsStraightIntoTheMainScreen() throws Exception {
        AppDriver.login("carol", "carol123");
        // A completed login must have written the company code, the account and the aid, and the
        // aid must match ChatClient.myAid.
        assertEquals("STANDIN", data().getString("companyCode", ""));
        assertEquals("carol", data().getString("account", ""));
        assertEquals(ChatClient.myAid, data().getInt("aid", 0));

        // the app is started again: the process forgets the session, the preferences keep it
        ChatClient.instance.disconnectSocket();
        ChatClient.instance.clearSession();
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The restart succeeds when the initial data arrives and the account comes back into
        // MainActivity.userAccount, with no LoginActivity started along the way.
        assertTrue(AppDriver.waitFor(() -> ChatClient.initialDataLoaded && "carol".equals(MainActivity.userAccount)));
        assertEquals(null, AppDriver.started(main, LoginActivity.class));
        assertEquals(2, ChatClient.instance.friendList.size());
    }

    @Test
    public void eachRefusalShowsItsDialog() throws Exception {
        AppDriver.signedOut();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row holds the account, the password and the expected dialog title. Titles are read
        // from resources, so each row matches whatever its string resolves to.
        String[][] cases = {{"alice", "wrong", message(AppResourceIds.wrongLoginError)},
                {"", "x", message(AppResourceIds.errorMissingCompanyCode)},
                {"alice", "", message(AppResourceIds.errorEmptyPassord)}};
        // One intent, taken from the launcher's redirect, is reused to build a fresh LoginActivity
        // for each case, so no case sees text typed for the one before.
        Intent loginIntent = AppDriver.started(launcher, LoginActivity.class);
        for (String[] c : cases) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
            ((android.widget.EditText) login.findViewById(ViewIds.companyInput)).setText("standin");
            ((android.widget.EditText) login.findViewById(ViewIds.accountInput)).setText(c[0]);
            ((android.widget.EditText) login.findViewById(ViewIds.passwordInput)).setText(c[1]);
            login.findViewById(ViewIds.loginButton).performClick();
            // The expected title also serves as the assertion message, which names the failing
            // case.
            assertTrue(c[2], AppDriver.waitFor(() -> AppDriver.dialog() != null && c[2].equals(AppDriver.title(AppDriver.dialog()))));
            AppDriver.dialog().dismiss();
            // A refusal keeps the login screen open.
            assertFalse(login.isFinishing());
        }
        // No case may leave an access token behind.
        assertEquals("", data().getString("accessToken", ""));
    }

    @Test
    public void anUnreachableServerShowsTheConnectionErrorOnceTheBackupRouteFailsToo() throws Exception {
        AppDriver.signedOut();
        // Binding port 0 takes a free port, and closing it at once leaves an address on which
        // connections are refused.
        ServerSocket closed = new ServerSocket(0);
        String down = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        // the backup route says the system is servicing, then goes down itself
        ServerSocket backup = new ServerSocket(0);
        // A one-shot HTTP server on a background thread accepts a single connection and reads up
        // to 8192 bytes of the request without parsing them. It answers 200 with a JSON body
        // flagging system servicing, then closes its listener so any further call to the backup
        // route fails too.
        Thread route = new Thread(() -> {
            try (Socket s = backup.accept()) {
                byte[] body = "{\"result\":\"SUCCESS\",\"isSystemServicingFlag\":true}".getBytes(StandardCharsets.UTF_8);
                s.getInputStream().read(new byte[8192]);
                OutputStream out = s.getOutputStream();
                // Content-Length must equal the body's byte count, and Connection: close tells the
                // client not to reuse the socket.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(body);
                out.flush();
                backup.close();
            } catch (Exception ignored) {
            }
        });
        route.start();
        String backupUrl = ChatClient.backupServerUrl;
        try {
            ChatClient.backupServerUrl = "http://127.0.0.1:" + backup.getLocalPort() + "/";
            // The company's main URL points at the refused port, so the login's first request
            // fails.
            MyApplication.serverUrls.put(AppDriver.COMPANY, down);
            MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppDriver.typeLogin(launcher, "alice", "alice123");
            String error = message(AppResourceIds.errorConnecting);
            assertTrue(AppDriver.waitFor(() -> AppDriver.dialog() != null && error.equals(AppDriver.title(AppDriver.dialog()))));
            // currentServerUrl equal to the backup URL shows the client had switched routes before
            // the error dialog appeared.
            assertEquals(ChatClient.backupServerUrl, ChatClient.currentServerUrl);
        } finally {
            ChatClient.backupServerUrl = backupUrl;
            backup.close();
            AppDriver.server();
        }
    }

    @Test
    public void anOutdatedAppMustUpdateAndAnOlderOneIsOfferedTheUpdate() throws Exception {
        String version = ChatClient.appVersion;
        try {
            AppDriver.signedOut();
            MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            // With version 5.9 the login must stop at the update dialog without saving a session.
            ChatClient.appVersion = "5.9";
            LoginActivity login = AppDriver.typeLogin(launcher, "bob", "bob123");
            String title = message(AppResourceIds.appUpdate);
            assertTrue(AppDriver.waitFor(() -> AppDriver.dialog() != null && title.equals(AppDriver.title(AppDriver.dialog()))));
            AppDriver.press(DialogInterface.BUTTON_POSITIVE);
            Intent store = Shadows.shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=tw.com.solroro.groupnet", store.getDataString());
            assertFalse(login.isFinishing());
            assertEquals("", data().getString("accessToken", ""));

            // a version between the minimum and the latest logs in; the main screen then offers the update
            ChatClient.appVersion = "6.5";
            // With 6.5 the login goes through, and the main screen shows the update tip instead.
            MainActivity main = AppDriver.login("bob", "bob123");
            String tip = message(core.StringIds.update_available);
            assertTrue(AppDriver.waitFor(() -> {
                // Every dialog shown so far is scanned, with isShowing skipping closed ones, so
                // the tip is found even if it is not the most recent dialog.
                for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.isShowing() && tip.equals(AppDriver.title(d))) {
                        return true;
                    }
                }
                return false;
            }));
            // A positive updateTipTime shows that showing the tip was timestamped, while the
            // default 0 means it never was.
            assertTrue(data().getLong("updateTipTime", 0) > 0);
            assertNotNull(main);
        } finally {
            ChatClient.appVersion = version;
        }
    }

    @Test
    public void theEulaScreenShowsTheAgreementAndRecordsTheConsent() throws Exception {
        EULAActivity eula = Robolectric.buildActivity(EULAActivity.class, new Intent(RuntimeEnvironment.getApplication(), EULAActivity.class))
                .setup().get();
        WebView page = eula.findViewById(ViewIds.userAgreementWebView);
        // Only that some URL was loaded is checked, not which one.
        assertNotNull(Shadows.shadowOf(page).getLastLoadedUrl());
        // Back is swallowed, so the screen stays open until the user agrees.
        eula.onBackPressed();
        assertFalse(eula.isFinishing());
        eula.findViewById(ViewIds.iAgreeButton).performClick();
        // Agreeing records consent in preferences and closes the screen.
        assertTrue(data().getBoolean("isEULAAccepted", false));
        assertTrue(eula.isFinishing());
    }
}
