/*
 * Robolectric test for event updates: row 3 of the main menu opens the push messages, which show
 * under the title "Updates" with a salutation before each message text and a placement date. It
 * then opens the screen again and leaves it before the answer arrives, checking the app ends on
 * the main menu once the requests finish.
 */
package nl.gartelix.eventapp.PushMessages;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Hoofdmenu.MainMenuFragment;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.SubEvents.SubEventsTest;

public class PushTest extends AppTestBase {

    @Test
    public void eventUpdatesListTheMessagesWithTheSalutation() {
        EventAppActivity app = login("ANNA1000");
        SubEventsTest.chooseSubEvent(app, "Workshop Day");
        ((ListView) waitForFragment(app, MainMenuFragment.class).getView().findViewById(R.id.list)).performItemClick(null, 3, 0);

        RecyclerView rows = (RecyclerView) waitForFragment(app, PushFragment.class).getView().findViewById(R.id.programmaList);
        waitFor("the messages", () -> rows.getChildCount() == 1);
        assertEquals("Updates", app.getSupportActionBar().getTitle());
        // The content text is the salutation with the user's first name, followed by the message
        // itself.
        assertEquals("Beste Anna, Workshop rooms are on the first floor.",
                ((TextView) rows.getChildAt(0).findViewById(R.id.content)).getText().toString());
        // The placement date is shown as year-month-day then hours and minutes.
        assertEquals("2025-05-04 08:45", ((TextView) rows.getChildAt(0).findViewById(R.id.PlacementDate)).getText().toString());

        // Back before the messages arrive
        app.onBackPressed();
        ((ListView) waitForFragment(app, MainMenuFragment.class).getView().findViewById(R.id.list)).performItemClick(null, 3, 0);
        // Leaving while the request is still open, then waiting for it, must end on the main menu.
        leaveBeforeTheAnswer(app);
        waitForRequests();
        waitForFragment(app, MainMenuFragment.class);
    }
}
