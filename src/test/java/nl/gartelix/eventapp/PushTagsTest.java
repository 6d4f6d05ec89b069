/*
 * Robolectric test that OneSignal tags follow the session. Login sets the email, event id and
 * ticket code tags; choosing a sub event replaces the event id and ticket code with the sub
 * event's; and logging out from settings removes the email and ticket code tags.
 */
package nl.gartelix.eventapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.onesignal.OneSignal;

import java.util.TreeMap;

import org.junit.Test;

import nl.gartelix.eventapp.Settings.SettingsFragment;
import nl.gartelix.eventapp.SubEvents.SubEventsFragment;

public class PushTagsTest extends AppTestBase {

    @Test
    public void pushTagsFollowLoginTheChosenSubEventAndLogout() {
        // The tag map is cleared first, so tags left by an earlier test can't take part in the
        // comparisons.
        OneSignal.getTags().clear();
        EventAppActivity app = login("BRAM1000");
        assertEquals("{emailadres=bram@example.com, eventID=1000, ticketcode=BRAM1000}", tags());

        app.findViewById(R.id.tab_events).performClick();
        ListView events = waitForFragment(app, SubEventsFragment.class).getView().findViewById(R.id.eventsContainer);
        waitFor("the sub events", () -> events.getAdapter().getCount() == 1);
        events.performItemClick(null, 0, 0);
        // Waits for both the sub-event flag and the new eventID tag, so the tag check below
        // doesn't run before the switch finishes.
        waitFor("the sub event", () -> Global.isSubEvent && "1001".equals(OneSignal.getTags().get("eventID")));
        assertEquals("{emailadres=bram@example.com, eventID=1001, ticketcode=BRAM1001}", tags());

        shadowOf(app).clickMenuItem(R.id.action_edit);
        waitForFragment(app, SettingsFragment.class).getView().findViewById(R.id.instel_loguit).performClick();
        // Only the email and ticket code tags are checked after logout; eventID is not.
        assertNull(OneSignal.getTags().get("emailadres"));
        assertNull(OneSignal.getTags().get("ticketcode"));
    }

    private static String tags() {
        // Copying into a TreeMap sorts the tags by key, so the string has a fixed order to compare
        // against.
        return new TreeMap<>(OneSignal.getTags()).toString();
    }
}
