/*
 * Drives the available-events screens as CARLA. The tests register for Workshop Day through the
 * confirm dialog and then invite a guest to it. They check that Partner Summit's button
 * disappears, and that leaving before the answers arrive still registers and does no harm when the
 * backend is down. openEvent is the shared path: options menu, event list, tap by name, event
 * screen.
 */
package nl.gartelix.eventapp.AvailableEvents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Introduce.IntroduceFragment;
import nl.gartelix.eventapp.Introduce.IntroduceTest;
import nl.gartelix.eventapp.Model.AvailableEvent;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.WebView.EventInfoTest;

public class AvailableEventsTest extends AppTestBase {

    /** Opens the available events from the options menu and taps the named one; returns its button. */
    private static TextView openEvent(EventAppActivity app, String name) {
        shadowOf(app).clickMenuItem(R.id.action_available_events);
        ListView list = (ListView) waitForFragment(app, AvailableEventsFragment.class).getView().findViewById(R.id.evenementenList);
        // The backend offers two events, so a count of 2 means the list has loaded before names
        // are compared.
        waitFor("the events", () -> list.getCount() == 2);
        for (int i = 0; i < list.getCount(); i++) {
            // Every matching row is clicked. If no name matches, nothing is clicked and the wait
            // for AvailableEventItemFragment times out.
            if (((AvailableEvent) list.getItemAtPosition(i)).naam.equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
        // The same button serves for registering and, once registered, for inviting.
        return (TextView) waitForFragment(app, AvailableEventItemFragment.class).getView().findViewById(R.id.inschrijvenBtn);
    }

    @Test
    public void registersForAnEventAndThenInvitesAGuestToIt() throws Exception {
        EventAppActivity app = login("CARLA1000");
        TextView button = openEvent(app, "Workshop Day");
        assertEquals("Workshop Day", app.getSupportActionBar().getTitle());
        assertEquals(app.getString(R.string.register_text), button.getText());
        // The event's description must appear in the WebView's page.
        assertTrue(EventInfoTest.shown((WebView) app.findViewById(R.id.webView)).contains("<h2>Workshop Day</h2><p>Hands-on workshops in small groups.</p>"));

        button.performClick();
        // Registration goes through the confirm button of the SweetAlert dialog.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitForSnackbar(app, app.getString(R.string.you_registered) + " Workshop Day");
        // After a successful registration the button switches to the invite text.
        assertEquals(app.getString(R.string.invite), button.getText());

        // Two backs leave the event and the list, so openEvent loads both again and the button's
        // state must come from the backend.
        app.onBackPressed();
        app.onBackPressed();
        TextView again = openEvent(app, "Workshop Day");
        // The reloaded screen starts out showing register until the backend's answer turns it into
        // invite.
        waitFor("the backend to know the registration", () -> again.getText().equals(app.getString(R.string.invite)));
        again.performClick();
        waitForFragment(app, IntroduceFragment.class);
        assertEquals("Workshop Day", app.getSupportActionBar().getTitle());
        IntroduceTest.invite(app, "Eva", "eva@example.net", "Eva " + app.getString(R.string.introduce_invited));
        // The guest's ticket is for event 1001, the id this test also uses for Workshop Day's
        // timeline.
        assertEquals("1001", IntroduceTest.guestTicket("eva@example.net").getString("eventId"));
    }

    @Test
    public void anEventWithoutGuestsHidesTheButtonOnceRegistered() {
        EventAppActivity app = login("CARLA1000");
        TextView button = openEvent(app, "Partner Summit");
        // For Partner Summit the button goes GONE once the answer arrives instead of offering
        // invite.
        waitFor("the button to hide", () -> button.getVisibility() == View.GONE);
    }

    @Test
    public void leavingTheEventBeforeTheAnswersStillRegistersAndDoesNoHarmOffline() {
        EventAppActivity app = login("CARLA1000");
        openEvent(app, "Workshop Day").performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Back is pressed right after confirming, before the registration request has answered.
        leaveBeforeTheAnswer(app);
        waitForRequests();
        // The registration still reached the backend: Workshop Day's timeline holds the entry.
        assertTrue(post("sb/getTimeline/", "eventcode=1001").contains("Carla van den Berg is registered for Workshop Day"));

        ListView list = (ListView) waitForFragment(app, AvailableEventsFragment.class).getView().findViewById(R.id.evenementenList);
        waitFor("the events", () -> list.getCount() == 2);
        // With the backend down, the next tap's requests fail while the user leaves again; the
        // test passes if nothing throws.
        backend.stop();
        list.performItemClick(null, 0, 0);
        leaveBeforeTheAnswer(app);
        waitForRequests();
    }
}
