/*
 * Drives the QR scanning flow under Robolectric: it logs in while keeping the activity controller,
 * opens the scanner screen from the options menu, runs the scanner activity itself, and hands its
 * result back to the app. The app is paused while the scanner runs and resumed after the result.
 * The tests check that a decoded text is stored and listed first, that the list is cut to the
 * maxAmountOfQRScans resource, and that a cancelled or empty scan stores nothing. Each test calls
 * loginKeepingController before scanned, because scanned pauses and resumes through the controller
 * field.
 */
package nl.gartelix.eventapp.QR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.Login.LoginActivity;
import nl.gartelix.eventapp.Model.QRScan;
import nl.gartelix.eventapp.R;

public class QRTest extends AppTestBase {

    /**
     * Set by loginKeepingController and used by scanned, so scanned fails with a null controller
     * if no login came first.
     */
    private ActivityController<EventAppActivity> controller;

    /** Logs in as followToEventApp does, keeping the controller that pauses and resumes the activity around the scanner. */
    private EventAppActivity loginKeepingController() {
        LoginActivity login = startLogin();
        typeTicketCode(login, "BRAM1000");
        waitFor("login to finish", () -> shadowOf(login).peekNextStartedActivity() != null);
        // Builds the activity from the intent the login started, through a controller the test
        // keeps, so the test itself drives pause and resume; setup() runs create, start and
        // resume.
        controller = Robolectric.buildActivity(EventAppActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // Waits for both the loaded event and a current fragment, so the menu click in startScan
        // has a screen to act on.
        waitFor("the event to load", () -> Global.event != null && currentFragment(controller.get()) != null);
        return controller.get();
    }

    /** Opens the scanner screen from the options menu and taps start; returns the scanner it started. */
    private static Intent startScan(EventAppActivity app) {
        // The camera permission is granted before the screen opens, since the scanner uses the
        // camera.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app).clickMenuItem(R.id.action_qr);
        waitForFragment(app, QRFragment.class);
        app.findViewById(R.id.startQRScan).performClick();
        // The same intent is later used to build the scanner and as the key that receiveResult
        // matches against the launch.
        Intent scanner = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(QRScanner.class.getName(), scanner.getComponent().getClassName());
        return scanner;
    }

    /**
     * The scanner runs and decodes the text (or is cancelled); the app is paused meanwhile and resumed after
     * the scanner's result.
     */
    private ListView scanned(Intent intent, int resultCode, String text) {
        // Pausing here matches the app going to the background while the scanner is in front.
        controller.pause();
        QRScanner scanner = Robolectric.buildActivity(QRScanner.class, intent).setup().get();
        // Only an OK run gets a decoded Result (no raw bytes or points, QR format); a cancelled
        // run handles nothing, so the scanner keeps the Activity default result code,
        // RESULT_CANCELED.
        if (resultCode == Activity.RESULT_OK) {
            scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        }
        // Passes the scanner's own result code and data to the app as the answer to its launch.
        shadowOf(controller.get()).receiveResult(intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        controller.resume();
        return (ListView) controller.get().findViewById(R.id.listScans);
    }

    private static String message(ListView list, int position) {
        return ((QRScan) list.getItemAtPosition(position)).message;
    }

    @Test
    public void aScanIsSavedAndListedNewestFirstUpToTheCap() {
        // Ten scans are stored before login. With the new scan that makes eleven, and the
        // assertions below expect ten to remain: the new scan first, then "scan 10" down to "scan
        // 2", with "scan 1" gone from both the list and the store.
        for (int i = 1; i <= 10; i++) {
            QRScan scan = new QRScan();
            scan.message = "scan " + i;
            scan.save();
        }
        EventAppActivity app = loginKeepingController();
        ListView list = scanned(startScan(app), Activity.RESULT_OK, "https://example.org/stand/12");

        assertEquals(app.getResources().getInteger(R.integer.maxAmountOfQRScans), list.getCount());
        // The stored message has a prefix before ": ", so only its end is compared.
        assertTrue(message(list, 0).endsWith(": https://example.org/stand/12"));
        assertEquals("scan 10", message(list, 1));
        assertEquals("scan 2", message(list, 9));
        assertEquals(10, QRScan.listAll(QRScan.class).size());
    }

    @Test
    public void aCancelledScanShowsAnError() {
        EventAppActivity app = loginKeepingController();
        // The text is never read, because a cancelled run handles no Result.
        scanned(startScan(app), Activity.RESULT_CANCELED, null);
        waitForSnackbar(app, "Fout bij het scannen");
        assertEquals(0, QRScan.listAll(QRScan.class).size());
    }

    @Test
    public void anEmptyScanIsNotSaved() {
        EventAppActivity app = loginKeepingController();
        // An empty decoded text leaves both the shown list and the store empty.
        assertEquals(0, scanned(startScan(app), Activity.RESULT_OK, "").getCount());
        assertEquals(0, QRScan.listAll(QRScan.class).size());
    }
}
