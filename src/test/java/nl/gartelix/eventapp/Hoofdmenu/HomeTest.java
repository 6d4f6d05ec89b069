/*
 * Checks what the home menu lists. In the main event, ANNA sees one item that opens the message
 * board. After choosing Workshop Day she sees the ten-item sub-event menu, whose location entry
 * and final events entry open their screens. titles reads each row's title through the adapter.
 */
package nl.gartelix.eventapp.Hoofdmenu;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Location.LocatieMenuFragment;
import nl.gartelix.eventapp.MessageBoard.MessageBoardFragment;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.SubEvents.SubEventsFragment;
import nl.gartelix.eventapp.SubEvents.SubEventsTest;

public class HomeTest extends AppTestBase {

    @Test
    public void homeShowsTheMainEventMenuAndATapOpensItsScreen() {
        EventAppActivity app = login("ANNA1000");
        ListView menu = menu(app);
        assertEquals("Community Day 2030", app.getSupportActionBar().getTitle());
        // The main event's menu has a single entry.
        assertEquals(Arrays.asList("Vraag of deel"), titles(menu));

        menu.performItemClick(null, 0, 0);
        waitForFragment(app, MessageBoardFragment.class);
    }

    /** ANNA holds tickets for two sub events, so their menu ends with the way to the other events. */
    @Test
    public void inASubEventHomeShowsTheSubEventMenu() {
        EventAppActivity app = login("ANNA1000");
        SubEventsTest.chooseSubEvent(app, "Workshop Day");
        assertEquals("Workshop Day", app.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Informatie", "Locatie", "Programma", "Updates", "Prikbord", "Introducé uitnodigen",
                "Foto's", "Video's", "Vragen en antwoorden", "Evenementen"), titles(menu(app)));

        // Position 1 is "Locatie" in the list checked above.
        menu(app).performItemClick(null, 1, 0);
        waitForFragment(app, LocatieMenuFragment.class);
        app.onBackPressed();
        // Position 9, the last entry "Evenementen", opens the list of ANNA's two sub events.
        menu(app).performItemClick(null, 9, 0);
        ListView events = (ListView) waitForFragment(app, SubEventsFragment.class).getView().findViewById(R.id.eventsContainer);
        waitFor("the events", () -> events.getCount() == 2);
    }

    private static ListView menu(EventAppActivity app) {
        return (ListView) waitForFragment(app, MainMenuFragment.class).getView().findViewById(R.id.list);
    }

    private static List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            // Each row is built through the adapter with no recycled view, so rows outside the
            // visible area are counted too.
            titles.add(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.menuTitle)).getText().toString());
        }
        return titles;
    }
}
