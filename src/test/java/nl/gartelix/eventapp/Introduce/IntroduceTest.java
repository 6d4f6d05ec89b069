package nl.gartelix.eventapp.Introduce;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.MessageBoard.MessageBoardTest;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.SubEvents.SubEventsTest;
import nl.gartelix.eventapp.Utils.Helper;

public class IntroduceTest extends AppTestBase {

    @Before
    public void freeMenuScreens() {
        MessageBoardTest.releaseMenuScreens();
    }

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

        JSONObject ticket = new JSONObject(post(app, "sub_events/main_event_id/1000/email/eva@example.net"))
                .getJSONArray("ticketCodes").getJSONObject(0);
        assertEquals("1001", ticket.getString("eventId"));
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

    /** A request to the Procurios stand-in, as a second client reads what the backend holds. */
    private static String post(EventAppActivity app, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(app.getString(R.string.ProcuriosAPI_BaseURL) + path).openConnection();
        connection.setRequestMethod("POST");
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
