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

    private static void sendAndWaitFor(EventAppActivity app, String snackbar) {
        app.findViewById(R.id.uitnodigenBtn).performClick();
        waitForSnackbar(app, snackbar);
    }

    @Test
    public void invitesAGuestToTheSubEventWhoCanThenLogIn() throws Exception {
        EventAppActivity app = openIntroduce();
        assertEquals("Workshop Day", app.getSupportActionBar().getTitle());
        type(app, R.id.firstName, "Eva");
        type(app, R.id.lastName, "Smit");
        type(app, R.id.emailAddress, "eva@example.net");
        type(app, R.id.companyName, "Smit & Co");
        sendAndWaitFor(app, "Eva " + app.getString(R.string.introduce_invited));
        assertEquals("", ((TextView) app.findViewById(R.id.firstName)).getText().toString());

        JSONObject ticket = new JSONObject(post("pro/sub_events/main_event_id/1000/email/eva@example.net", ""))
                .getJSONArray("ticketCodes").getJSONObject(0);
        assertEquals("1001", ticket.getString("eventId"));
        app.getSharedPreferences(app.getPackageName(), 0).edit().remove("User").commit();
        login(ticket.getString("ticketCode"));
        assertEquals("Eva Smit", Helper.getLoggedInUser().firstName + " " + Helper.getLoggedInUser().lastName);
    }

    @Test
    public void eachEmptyRequiredFieldIsNamed() {
        EventAppActivity app = openIntroduce();
        sendAndWaitFor(app, app.getString(R.string.enter_firstname));
        type(app, R.id.firstName, "Eva");
        sendAndWaitFor(app, app.getString(R.string.enter_lastname));
        type(app, R.id.lastName, "Smit");
        sendAndWaitFor(app, app.getString(R.string.enter_email));
        type(app, R.id.emailAddress, "eva@example.net");
        sendAndWaitFor(app, app.getString(R.string.company_name));
    }
}
