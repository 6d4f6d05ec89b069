/*
 * Walks a logged-in user through the location menu of a chosen sub event. It checks the name and
 * address fields, the two info pages opened from that menu and the map intent started for the
 * route. Each page is left with the back button, and the test waits for the location menu to come
 * back before pressing its next button.
 */
package nl.gartelix.eventapp.Location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Hoofdmenu.MainMenuFragment;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.SubEvents.SubEventsTest;
import nl.gartelix.eventapp.WebView.EventInfoTest;

public class LocationTest extends AppTestBase {

    @Test
    public void theLocationMenuShowsTheEventsLocationItsPagesAndTheRoute() {
        EventAppActivity app = login("ANNA1000");
        SubEventsTest.chooseSubEvent(app, "Workshop Day");
        ((ListView) waitForFragment(app, MainMenuFragment.class).getView().findViewById(R.id.list)).performItemClick(null, 1, 0);
        waitForFragment(app, LocatieMenuFragment.class);
        assertEquals("Zaal Noord", ((TextView) app.findViewById(R.id.locationName)).getText().toString());
        assertEquals("Havenkade 12", ((TextView) app.findViewById(R.id.locationAdress)).getText().toString());
        assertEquals("1011 AB Amsterdam", ((TextView) app.findViewById(R.id.locationPostalCity)).getText().toString());

        // The info page is read with the web view helper from EventInfoTest, and the action bar
        // title is checked with it.
        app.findViewById(R.id.locationInfoBtn).performClick();
        assertTrue(EventInfoTest.pageOf(app).contains("First floor of Congrescentrum De Haven"));
        assertEquals("Locatie-informatie", app.getSupportActionBar().getTitle());
        // Going back returns to the location menu, so the test waits for that fragment again
        // before finding the next button.
        app.onBackPressed();

        waitForFragment(app, LocatieMenuFragment.class);
        app.findViewById(R.id.locationMapBtn).performClick();
        assertTrue(EventInfoTest.pageOf(app).contains("/files/plattegrond-1001.png\" alt=\"floor map\""));
        assertEquals("Plattegrond", app.getSupportActionBar().getTitle());
        app.onBackPressed();

        waitForFragment(app, LocatieMenuFragment.class);
        // The route button starts an external activity instead of a fragment, so the test reads
        // the next started intent from the activity's shadow.
        app.findViewById(R.id.locationRouteBtn).performClick();
        Intent route = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The geo URI carries the coordinates twice, once as the map position and once in the
        // query with the location name; the space in "Zaal Noord" is encoded as %20.
        assertEquals("geo:52.3782,4.9010?q=52.3782,4.9010(Zaal%20Noord)", route.getData().toString());
    }
}
