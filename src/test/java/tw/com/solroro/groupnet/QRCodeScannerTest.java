/*
 * Tests the QR scanner opened from the main menu, with no camera behind it. The scan helper finds
 * the barcode detector's processor by reflection and feeds it a single detection, then runs the
 * main looper so the scanner's reaction happens before the asserts. Links ask before opening a web
 * screen with a hashed access token. Extension codes and phone numbers dial, and anything else
 * shows an unrecognized-code dialog and then asks for the camera again. A second test checks the
 * shapes accepted as mobile and landline numbers.
 */
package tw.com.solroro.groupnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.ViewIds;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import tw.com.solroro.groupnet.AgentWeb.BaseWebActivity;
import tw.com.solroro.groupnet.Common.ExtensionTableMenu;

/** The QR scanner from the main menu; the camera is a device these hosts lack, so the test hands the detector's processor what it would have seen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class QRCodeScannerTest {

    static QRCodeScanner open(MainActivity main) throws Exception {
        // The extension table URL is static, so it is pointed at the test server before the
        // scanner starts and loads its tables.
        QRCodeScanner.extensionTableUrl = AppDriver.server().url() + "appPermission/getExtensionTable";
        shadowOf(main).clickMenuItem(ViewIds.action_scan);
        QRCodeScanner scanner = Robolectric.buildActivity(QRCodeScanner.class, AppDriver.started(main, QRCodeScanner.class)).setup().get();
        // Extension codes can only be recognised once the tables are loaded, so open returns only
        // after they are.
        assertTrue(AppDriver.waitFor(() -> !scanner.extensionTables.isEmpty()));
        return scanner;
    }

    @SuppressWarnings("unchecked")
    static void scan(QRCodeScanner scanner, String value) throws Exception {
        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        barcode.displayValue = value;
        SparseArray<Barcode> seen = new SparseArray<>();
        seen.put(0, barcode);
        // The processor sits in a private field of Detector, found by its type instead of a name;
        // every such field gets the detection. The third argument marks the detector as
        // operational.
        for (Field f : Detector.class.getDeclaredFields()) {
            if (f.getType() == Detector.Processor.class) {
                f.setAccessible(true);
                ((Detector.Processor<Barcode>) f.get(scanner.barcodeDetector)).receiveDetections(new Detector.Detections<>(seen, new Frame.Metadata(), true));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the scanner started, passing over its requests for the camera permission. */
    static Intent next(QRCodeScanner scanner) {
        Intent next;
        // Skips every permission-request intent and returns the first other started activity, or
        // null once the queue is empty.
        while ((next = shadowOf(scanner).getNextStartedActivity()) != null && next.getAction() != null && next.getAction().endsWith("REQUEST_PERMISSIONS")) {
        }
        return next;
    }

    static AlertDialog answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Runs the main looper after the click so whatever the button starts is already queued
        // when the caller looks.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void linksOpenWithAOneTimeTokenCodesDialAndTheRestRestartsTheCamera() throws Exception {
        MainActivity main = AppDriver.login("alice", "alice123");
        QRCodeScanner scanner = open(main);
        scan(scanner, "https://portal.example/news");
        // A link is not opened straight away; the positive button of the confirm dialog opens it.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent[] web = new Intent[1];
        assertTrue(AppDriver.waitFor(() -> (web[0] = AppDriver.started(scanner, BaseWebActivity.class)) != null));
        assertEquals("https://portal.example/news", web[0].getStringExtra("webURL"));
        assertEquals(scanner.getString(AppResourceIds.webPageTitle), web[0].getStringExtra("title"));
        // The expected webToken is the SHA-256 of the access token's UTF-8 bytes as 64 lowercase
        // hex digits. BigInteger with signum 1 keeps the value positive, and %064x restores
        // leading zeros, so a digest starting 0x0a prints as "0a…" and not "a…".
        String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(ChatClient.accessToken.getBytes(StandardCharsets.UTF_8))));
        assertEquals(sha, web[0].getStringExtra("webToken"));

        ExtensionTableMenu extension = scanner.extensionTables.get(0).data.get(0);
        // An extension code followed by "-35" dials that extension's phone number, then a pause
        // (the comma) and 35, and the scanner finishes.
        scan(scanner, extension.code + "-35");
        Intent dial = next(scanner);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + extension.phoneNumber + ",35", dial.getDataString());
        assertTrue(scanner.isFinishing());

        QRCodeScanner again = open(main);
        // A plain mobile number is dialled as is, with no extension lookup.
        scan(again, "0912345678");
        assertEquals("tel:0912345678", next(again).getDataString());

        QRCodeScanner third = open(main);
        scan(third, "meeting room 4");
        AlertDialog unknown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(AppResourceIds.unrecognizedCode), ((TextView) unknown.findViewById(android.R.id.message)).getText().toString());
        // An unrecognized code starts no screen until its dialog is answered.
        assertTrue(next(third) == null);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(third.dialogShowing);
        // Dismissing the dialog clears dialogShowing and asks for the camera permission again,
        // which is how scanning resumes; the scanner stays open.
        assertTrue(shadowOf(third).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        assertFalse(third.isFinishing());
    }

    @Test
    public void mobileAndLandlineNumbersHaveTheirShapes() {
        // Accepted mobile shape: ten digits beginning 09. Nine digits, a leading 08 or a hyphen
        // each fail.
        assertTrue(QRCodeScanner.isMobileNumber("0912345678"));
        assertFalse(QRCodeScanner.isMobileNumber("091234567"));
        assertFalse(QRCodeScanner.isMobileNumber("0812345678"));
        assertFalse(QRCodeScanner.isMobileNumber("09-12345678"));
        // Landlines are accepted with or without a hyphen after the area code, as in "02-12345678"
        // and "037123456". A short subscriber part, a missing leading 0 or nine subscriber digits
        // each fail.
        assertTrue(QRCodeScanner.isLandlineNumber("02-12345678"));
        assertTrue(QRCodeScanner.isLandlineNumber("037123456"));
        assertFalse(QRCodeScanner.isLandlineNumber("02-12345"));
        assertFalse(QRCodeScanner.isLandlineNumber("2-12345678"));
        assertFalse(QRCodeScanner.isLandlineNumber("02-123456789"));
    }
}
