/*
 * Robolectric tests of the web screens. page starts BaseWebActivity on an intent, runs the looper,
 * and returns its fragment's WebView so the last loaded URL can be checked. link builds the intent
 * with a URL, a token and an empty title. The first test covers the calendar menu, a portal page
 * and its back button, an http link handed to another app, and WebViewActivity. The second runs a
 * table of portal URLs through the token rules.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import app.core.ChatClient;
import app.core.ViewIds;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import tw.com.solroro.groupnet.AgentWeb.BaseWebActivity;

/** BaseWebActivity (from the main menu's calendar and from links) and the plain WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WebTest {

    /** Opens BaseWebActivity with that intent and returns the WebView its fragment loaded. */
    static WebView page(Intent intent) {
        BaseWebActivity web = Robolectric.buildActivity(BaseWebActivity.class, intent).setup().get();
        // The paused looper is run so the fragment is created and has loaded its page before the
        // WebView is read.
        shadowOf(Looper.getMainLooper()).idle();
        return web.webFragment.agentWeb.getWebCreator().getWebView();
    }

    static Intent link(MainActivity main, String url, String token) {
        return new Intent(main, BaseWebActivity.class).putExtra("webURL", url).putExtra("webToken", token).putExtra("title", "");
    }

    @Test
    public void pagesOpenInTheWebScreenOrTheBrowserAndGoBack() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        shadowOf(main).clickMenuItem(ViewIds.action_calendar);
        Intent[] calendar = new Intent[1];
        assertTrue(AppDriver.waitFor(() -> (calendar[0] = AppDriver.started(main, BaseWebActivity.class)) != null));
        // The expected token is the SHA-256 of the access token as 64 lowercase hex digits; %064x
        // pads digests that start with zero.
        String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(ChatClient.accessToken.getBytes(StandardCharsets.UTF_8))));
        assertEquals(sha, calendar[0].getStringExtra("webToken"));
        WebView calendarPage = page(calendar[0]);
        // The calendar URL carries the hashed token twice, as token1 and as token.
        assertEquals("https://calendar.example/Personal_Calendar/Mobile/Calendar.aspx?token1=" + sha + "&token=" + sha,
                shadowOf(calendarPage).getLastLoadedUrl());

        WebView portal = page(link(main, "https://news.portal.example/board?id=7", "T1"));
        // The link already has a query, so the token is added with an ampersand.
        assertEquals("https://news.portal.example/board?id=7&token=T1", shadowOf(portal).getLastLoadedUrl());
        // The shadow must report that the page can go back, so the back item calls goBack exactly
        // once rather than leaving.
        shadowOf(portal).setCanGoBack(true);
        BaseWebActivity screen = (BaseWebActivity) portal.getContext();
        shadowOf(screen).clickMenuItem(ViewIds.backButton);
        assertEquals(1, shadowOf(portal).getGoBackInvocations());

        BaseWebActivity plain = Robolectric.buildActivity(BaseWebActivity.class, link(main, "http://intranet.example/a", "T1")).setup().get();
        // The http link is not loaded in the web screen: it finishes at once and starts an
        // ACTION_VIEW intent for the same address.
        assertTrue(plain.isFinishing());
        Intent browser = shadowOf(plain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://intranet.example/a", browser.getDataString());

        WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(main, WebViewActivity.class).putExtra("url", "https://help.example/faq")).setup().get();
        assertEquals("https://help.example/faq", shadowOf((WebView) viewer.findViewById(ViewIds.webView)).getLastLoadedUrl());
    }

    @Test
    public void portalLinksCarryTheTokenAsTheirQueryAllows() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        // Each row is an input URL and the URL the page must load with token T. An empty token=
        // value at the end is filled in, and an empty id= gets T as well as an added token. Host
        // case is ignored, surrounding quotes are removed, and other hosts are loaded unchanged,
        // including one that only starts with portal.example.
        String[][] cases = {
                {"https://portal.example/login?token=", "https://portal.example/login?token=T"},
                {"https://portal.example/p?a=1&token=", "https://portal.example/p?a=1&token=T"},
                {"https://portal.example/p?id=", "https://portal.example/p?id=T&token=T"},
                {"https://PORTAL.example/p", "https://PORTAL.example/p?token=T"},
                {"\"https://portal.example/q?a=1\"", "https://portal.example/q?a=1&token=T"},
                {"https://notportal.example/p", "https://notportal.example/p"},
                {"https://portal.example.evil/p", "https://portal.example.evil/p"}};
        for (String[] c : cases) {
            WebView page = page(link(main, c[0], "T"));
            assertNotNull(page);
            // The input URL is the assertion's message, so a failure names the row that broke.
            assertEquals(c[0], c[1], shadowOf(page).getLastLoadedUrl());
        }
    }
}
