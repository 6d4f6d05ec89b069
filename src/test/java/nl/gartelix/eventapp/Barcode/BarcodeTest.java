/*
 * Checks the barcode screen opened from the options menu. BRAM has a ticket and a parking barcode,
 * so the toggle shows and switches between them. ANNA has no parking barcode, so the toggle hides.
 * Leaving before the answer returns to the main menu. openBarcode counts the screen as open only
 * once its number text is filled.
 */
package nl.gartelix.eventapp.Barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Hoofdmenu.MainMenuFragment;
import nl.gartelix.eventapp.R;

public class BarcodeTest extends AppTestBase {

    @Test
    public void barcodeScreenShowsTheTicketAndTheParkingBarcode() {
        View screen = openBarcode(login("BRAM1000"));
        ImageView ticket = screen.findViewById(R.id.img);
        ImageView parking = screen.findViewById(R.id.parking);
        assertEquals("1000000002", ((TextView) screen.findViewById(R.id.barcodenummer)).getText().toString());
        // The image is drawn after the number appears, so it is waited for separately.
        waitFor("the ticket barcode image", () -> ticket.getDrawable() != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.segmented2).getVisibility());

        // Tapping button22 switches to the parking code: the number changes and the ticket image
        // is hidden.
        screen.findViewById(R.id.button22).performClick();
        assertEquals("P2030000042", ((TextView) screen.findViewById(R.id.barcodenummer)).getText().toString());
        assertEquals(View.GONE, ticket.getVisibility());
        waitFor("the parking barcode image", () -> parking.getDrawable() != null);
    }

    @Test
    public void withoutAParkingBarcodeTheToggleIsHidden() {
        View screen = openBarcode(login("ANNA1000"));
        // The toggle starts out visible and hides only when the answer shows no parking barcode,
        // hence the wait.
        waitFor("the toggle to hide", () -> screen.findViewById(R.id.segmented2).getVisibility() == View.GONE);
        assertEquals("1000000001", ((TextView) screen.findViewById(R.id.barcodenummer)).getText().toString());
    }

    @Test
    public void leavingBeforeTheBarcodeComesIsHarmless() {
        EventAppActivity app = login("BRAM1000");
        shadowOf(app).clickMenuItem(R.id.action_barcode);
        leaveBeforeTheAnswer(app);
        waitForRequests();
        // After leaving, the main menu is back and the late answer has not replaced it.
        assertTrue(currentFragment(app) instanceof MainMenuFragment);
    }

    private static View openBarcode(EventAppActivity app) {
        shadowOf(app).clickMenuItem(R.id.action_barcode);
        View screen = waitForFragment(app, BarcodeFragment.class).getView();
        TextView number = screen.findViewById(R.id.barcodenummer);
        // The number text is filled only from the backend's answer, so an empty field means it is
        // still loading.
        waitFor("the barcode number", () -> number.getText().length() > 0);
        return screen;
    }
}
