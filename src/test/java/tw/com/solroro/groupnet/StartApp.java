package tw.com.solroro.groupnet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.core.ChatClient;
import app.core.ViewIds;
import chatserver.StandInChatServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Starts the app as Android would start it, with Robolectric as the host: the stand-in chat
 * server on loopback, its address entered under the company code STANDIN (the code's own table
 * of company servers), the application and the launcher activity. With -Daccount and -Dpassword
 * it logs in on the login screen as a user would. Each screen it reaches is written as a picture
 * into target/. Run: mvn -B test -Dtest=StartApp -Daccount=alice -Dpassword=alice123
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.host();
        StandInChatServer server = AppDriver.server();

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        picture(main, "start-main.png");
        Intent next = AppDriver.started(main, LoginActivity.class);
        if (next != null) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            picture(login, "start-login.png");
            String account = System.getProperty("account", "");
            if (!account.isEmpty()) {
                ((EditText) login.findViewById(ViewIds.companyInput)).setText(AppDriver.COMPANY);
                ((EditText) login.findViewById(ViewIds.accountInput)).setText(account);
                ((EditText) login.findViewById(ViewIds.passwordInput)).setText(System.getProperty("password", ""));
                login.findViewById(ViewIds.loginButton).performClick();
                waitFor(() -> login.isFinishing() && ChatClient.socketConnected);
                Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
                waitFor(() -> !ChatClient.instance.friendList.isEmpty() || !ChatClient.instance.channelList.isEmpty());
                picture(home, "start-home.png");
            }
        }
        server.stop();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static void picture(Activity activity, String name) throws Exception {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", name);
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + out.getAbsolutePath() + " (" + RuntimeEnvironment.getApplication().getPackageName() + ")");
    }
}
