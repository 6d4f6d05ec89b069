/*
 * Exercises the guest-invite form in Workshop Day as BRAM. A guest is invited, a third guest is
 * refused by the limit of two, and the first guest can log in with the ticket the backend issued.
 * Empty required fields are reported one by one, and a full form is still sent when the user
 * leaves at once. invite and guestTicket are public so other tests can reuse them.
 */
package nl.gartelix.eventapp.Introduce;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.SubEvents.SubEventsTest;
import nl.gartelix.eventapp.Utils.Helper;

public class IntroduceTest extends AppTestBase {

    private static EventAppActivity openIntroduce() {
        EventAppActivity app = login("BRAM1000");
        SubEventsTest.chooseSubEvent(app, "Workshop Day");
        ((ListView) app.findViewById(R.id.list)).performItemClick(null, 5, 0);
        waitForFragment(app, IntroduceFragment.class);
        return app;
    }

    private static void type(EventAppActivity app, int field, String text) {
        ((TextView) app.findViewById(field)).setText(text);
    }

    /** Fills in a guest, sends the invite and waits for the snackbar. */
    public static void invite(EventAppActivity app, String firstName, String email, String snackbar) {
        type(app, R.id.firstName, firstName);
        // The last name and company are fixed, so every guest is named "<first name> Smit".
        type(app, R.id.lastName, "Smit");
        type(app, R.id.emailAddress, email);
        type(app, R.id.companyName, "Smit & Co");
        sendAndWaitFor(app, snackbar);
    }

    /** The guest's first ticket, as the backend lists it: eventId and ticketCode. */
    public static JSONObject guestTicket(String email) throws Exception {
        // The backend is asked for the tickets of this email under main event 1000; only the first
        // ticket is returned.
        return new JSONObject(post("pro/sub_events/main_event_id/1000/email/" + email, ""))
                .getJSONArray("ticketCodes").getJSONObject(0);
    }

    private static void sendAndWaitFor(EventAppActivity app, String snackbar) {
        app.findViewById(R.id.uitnodigenBtn).performClick();
        waitForSnackbar(app, snackbar);
    }

    @Test
    public void invitesAGuestToTheSubEventWhoCanThenLogIn() throws Exception {
        EventAppActivity app = openIntroduce();
        assertEquals("Workshop Day", app.getSupportActionBar().getTitle());
        invite(app, "Eva", "eva@example.net", "Eva " + app.getString(R.string.introduce_invited));
        // A successful invite empties the form.
        assertEquals("", ((TextView) app.findViewById(R.id.firstName)).getText().toString());
        // Workshop Day allows two guests for each member.
        invite(app, "Finn", "finn@example.net", "Finn " + app.getString(R.string.introduce_invited));
        // The third invite is refused, and the snackbar shows the backend's limit message.
        invite(app, "Gijs", "gijs@example.net", "Je kunt voor dit evenement niet meer dan 2 introducees uitnodigen");

        JSONObject ticket = guestTicket("eva@example.net");
        assertEquals("1001", ticket.getString("eventId"));
        // The saved "User" entry is removed before logging in as the guest with the backend's
        // ticket code.
        app.getSharedPreferences(app.getPackageName(), 0).edit().remove("User").commit();
        login(ticket.getString("ticketCode"));
        // The logged-in user carries the names typed in the invite.
        assertEquals("Eva Smit", Helper.getLoggedInUser().firstName + " " + Helper.getLoggedInUser().lastName);
    }

    @Test
    public void eachEmptyRequiredFieldIsNamedAndAFullFormIsSentEvenIfTheUserLeaves() throws Exception {
        EventAppActivity app = openIntroduce();
        // Each send with a field still empty names the first missing one, in the order first name,
        // last name, email, company.
        sendAndWaitFor(app, app.getString(R.string.enter_firstname));
        type(app, R.id.firstName, "Eva");
        sendAndWaitFor(app, app.getString(R.string.enter_lastname));
        type(app, R.id.lastName, "Smit");
        sendAndWaitFor(app, app.getString(R.string.enter_email));
        type(app, R.id.emailAddress, "eva@example.net");
        sendAndWaitFor(app, app.getString(R.string.company_name));
        type(app, R.id.companyName, "Smit & Co");
        app.findViewById(R.id.uitnodigenBtn).performClick();
        // The user leaves before the answer comes.
        leaveBeforeTheAnswer(app);
        waitForRequests();
        // The invite still reached the backend after the user left.
        assertEquals("1001", guestTicket("eva@example.net").getString("eventId"));
    }
}
