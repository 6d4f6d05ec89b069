/*
 * Covers logging in with a ticket code, including a wrong code, an empty code, a failed lookup and
 * leaving the screen during a login. It also covers the introducee dialog and the
 * forgotten-ticket-code dialog. Most tests start the login activity, type or pick a code and then
 * wait for either the event app or a snackbar. The mail test captures standard output to see the
 * mail that the backend prints.
 */
package nl.gartelix.eventapp.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

public class LoginTest extends AppTestBase {

    @Test
    public void aTicketCodeLogsInWithTheTicketCodesOfTheSubEvents() {
        login("CARLA1000");
        assertEquals("CARLA1000", Global.communityEventTicketCode);
        // The logged-in user carries the ticket codes of all its sub events, not just the code
        // that was typed.
        assertEquals(Arrays.asList("CARLA1000", "CARLA1002"), Helper.getLoggedInUser().allTicketCodes);
    }

    @Test
    public void aWrongTicketCodeFindsNoInformation() {
        LoginActivity login = startLogin();
        typeTicketCode(login, "WRONG999");
        waitForSnackbar(login, login.getString(R.string.no_information_found));
        // A failed lookup starts no activity and leaves the login button usable for another try.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertTrue(login.findViewById(R.id.loginBtn).isEnabled());
    }

    @Test
    public void aFailedSubEventsLookupLetsTheUserLogInAgain() {
        LoginActivity login = startLogin();
        typeTicketCode(login, "CARLA1000");
        // Requests run one after another: this stops the server after the user lookup, before the
        // sub events lookup that its answer starts.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The task only runs after the login's own queued request has finished, so the
                // backend is already gone by the time the sub events request is sent.
                backend.stop();
                return null;
            }
        }.execute();
        // The failure must end in the generic error, with the button enabled again and the
        // progress bar hidden.
        waitForSnackbar(login, login.getString(R.string.error_Unknown));
        assertTrue(login.findViewById(R.id.loginBtn).isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void leavingTheLoginScreenWhileItLogsInIsHarmless() {
        // setup() takes the activity through create, start and resume so that its views are
        // usable.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        typeTicketCode(controller.get(), "CARLA1000");
        // The activity is destroyed while the login request is still out.
        controller.pause().stop().destroy();
        // The answer then arrives at the destroyed activity; the test passes if that neither
        // crashes nor starts the event app.
        waitForRequests();
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    }

    @Test
    public void anEmptyTicketCodeAsksForOne() {
        LoginActivity login = startLogin();
        // An empty code is caught before any request is sent, so the progress bar must not be left
        // showing.
        typeTicketCode(login, "");
        waitForSnackbar(login, login.getString(R.string.error_InvalidFormNoTicketCode));
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void anIntroduceeLogsInThroughTheDialog() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.loginIntroducee).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In the introducee dialog the code field is the first child of the dialog's view.
        EditText code = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        code.setText("DIRK1000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        followToEventApp(login);
        assertEquals("DIRK1000", Global.communityEventTicketCode);
        assertEquals("dirk@example.net", Helper.getLoggedInUser().emailAddress);
    }

    @Test
    public void aForgottenTicketCodeIsMailedWithoutAMessage() {
        // The backend reports the mail on standard output, so output is redirected into a buffer
        // for the duration of the test.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            LoginActivity login = forgotTicketCode("bram@example.com");
            // The mail is printed from the backend's thread, so the test polls the buffer until
            // the line shows up.
            waitFor("the mail", () -> log.toString().contains("MAIL to bram@example.com: ticket code for event 1000 is BRAM1000"));
            waitForRequests();
            // A successful request shows no snackbar at all.
            assertNull(snackbar(login));
        } finally {
            // The original stream is restored first, and then the captured text is written to it
            // so that the test log still contains it.
            System.setOut(out);
            out.print(log);
        }
    }

    @Test
    public void anUnknownEmailShowsTheBackendsError() {
        LoginActivity login = forgotTicketCode("nobody@example.com");
        // The backend's own error text is shown as is.
        waitForSnackbar(login, "Unknown e-mail address: nobody@example.com");
    }

    /**
     * Unlike the introducee dialog, this dialog's view is itself the EditText that takes the
     * e-mail address.
     */
    private static LoginActivity forgotTicketCode(String email) {
        LoginActivity login = startLogin();
        login.findViewById(R.id.ticketcodeForgotten).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return login;
    }
}
