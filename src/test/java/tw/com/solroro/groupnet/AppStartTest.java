/*
 * Checks that a fresh launch with no saved login lands on the login screen. It follows the
 * launcher intent to MainActivity, takes the activity MainActivity starts, and checks that the
 * login form is visible.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import app.core.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStartTest {

    @Test
    public void launcherOpensTheLoginScreenWhenNoTokenIsSaved() throws Exception {
        // Clears any saved session first; without it a token from another test could send
        // MainActivity somewhere else.
        AppDriver.signedOut();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // Asks the package manager for the launcher intent, so the test also proves MainActivity
        // is the manifest's launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // started returns the intent MainActivity fired for LoginActivity, and the login screen is
        // then built from that exact intent.
        Intent next = AppDriver.started(main, LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Company, account, password and the login button must all be VISIBLE; one hidden field
        // fails the loop.
        for (int id : new int[] {ViewIds.companyInput, ViewIds.accountInput, ViewIds.passwordInput, ViewIds.loginButton}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
    }
}
