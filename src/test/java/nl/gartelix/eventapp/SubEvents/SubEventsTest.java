/*
 * Tests the events tab. It checks the list of sub events the user holds tickets for, switching
 * into one, going back to the community event, and a pick whose answer arrives too late or fails.
 * Switching is observed through the globals subEventID, subEventTicketCode, isSubEvent and event,
 * through the action bar title, and through the action bar colour. chooseSubEvent is public and
 * static so that other test classes can enter a sub event the way a user does.
 */
package nl.gartelix.eventapp.SubEvents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.Hoofdmenu.MainMenuFragment;
import nl.gartelix.eventapp.Model.SmallEvent;
import nl.gartelix.eventapp.R;

public class SubEventsTest extends AppTestBase {

    @Test
    public void theEventsTabListsTheTicketedSubEventsAndPickingOneShowsItsMenu() {
        EventAppActivity app = login("ANNA1000");
        app.findViewById(R.id.tab_events).performClick();
        // The list order is part of the check.
        assertEquals(Arrays.asList("Workshop Day", "Partner Summit"), eventNames(waitForList(app)));

        chooseSubEvent(app, "Partner Summit");
        assertEquals("1002", Global.subEventID);
        assertEquals("ANNA1002", Global.subEventTicketCode);
        assertEquals("Partner Summit", app.getSupportActionBar().getTitle());
        // Each event has its own bar colour; actionBarColor reads it from the drawable of the bar
        // container.
        assertEquals(Color.parseColor("#8E24AA"), actionBarColor(app));
    }

    @Test
    public void theEventsTabInASubEventGoesBackToTheCommunityEvent() {
        EventAppActivity app = login("ANNA1000");
        chooseSubEvent(app, "Workshop Day");

        // Tapping the events tab while inside a sub event returns to the community event, which
        // the checks below confirm through isSubEvent, the event name and the colour.
        app.findViewById(R.id.tab_events).performClick();
        assertEquals(2, waitForList(app).getCount());
        assertFalse(Global.isSubEvent);
        assertEquals("Community Day 2030", Global.event.name);
        assertEquals(Color.parseColor("#1E5AA8"), actionBarColor(app));

        // Back from the events list leads to the community home, whose menu list has one row.
        app.onBackPressed();
        MainMenuFragment home = waitForFragment(app, MainMenuFragment.class);
        assertEquals(1, ((ListView) home.getView().findViewById(R.id.list)).getCount());
        assertEquals("Community Day 2030", app.getSupportActionBar().getTitle());
    }

    @Test
    public void aPickThatDoesNotArriveLeavesTheAppInTheCommunityEvent() {
        EventAppActivity app = login("ANNA1000");
        app.findViewById(R.id.tab_events).performClick();
        // A null view is allowed, because ListView.performItemClick only passes the view on to the
        // click listener.
        waitForList(app).performItemClick(null, 0, 0);
        // The user goes home before the event comes.
        app.findViewById(R.id.tab_home).performClick();
        // Runs the tab switch at once, so the home screen is shown before the reply to the pick
        // comes in.
        app.getFragmentManager().executePendingTransactions();
        // Once every request has settled, the late reply must not have switched the app into the
        // sub event.
        waitForRequests();
        assertFalse(Global.isSubEvent);
        assertEquals("Community Day 2030", Global.event.name);

        app.findViewById(R.id.tab_events).performClick();
        ListView list = waitForList(app);
        // The backend is stopped only after the list has loaded, so the pick alone fails.
        backend.stop();
        list.performItemClick(null, 0, 0);
        waitForSnackbar(app, app.getString(R.string.error_Unknown));
        assertFalse(Global.isSubEvent);
    }

    /** Picks the sub event on the events tab, as the user does, and waits for its home. */
    public static void chooseSubEvent(EventAppActivity app, String name) {
        app.findViewById(R.id.tab_events).performClick();
        ListView list = waitForList(app);
        list.performItemClick(null, eventNames(list).indexOf(name), 0);
        // Waits for all three conditions: the event name matches, the main menu is the current
        // fragment, and its view exists. The following waitForRequests keeps the new home's loads
        // from spilling into the caller's next step.
        waitFor(name, () -> Global.event.name.equals(name) && currentFragment(app) instanceof MainMenuFragment
                && currentFragment(app).getView() != null);
        waitForRequests();
    }

    private static int actionBarColor(EventAppActivity app) {
        View bar = app.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        // Reads the support library's private field mBackground by reflection, so a rename of that
        // field inside the library breaks this helper.
        return ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor();
    }

    private static ListView waitForList(EventAppActivity app) {
        ListView list = (ListView) waitForFragment(app, SubEventsFragment.class).getView().findViewById(R.id.eventsContainer);
        // The list is empty until the events arrive, so the helper waits for at least one row.
        waitFor("the sub events", () -> list.getCount() > 0);
        return list;
    }

    private static List<String> eventNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((SmallEvent) list.getItemAtPosition(i)).eventName);
        }
        return names;
    }
}
