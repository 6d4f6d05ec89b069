/*
 * Covers registration, which runs from the login menu through a ticket-code form to a registration
 * form. It then ends in a login with the newly created ticket code, or else in an error snackbar
 * while the current form stays on screen. The helpers find the fragment shown in the login
 * container and drive both forms by their field IDs.
 */
package nl.gartelix.eventapp.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.widget.TextView;

import org.junit.Test;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

public class RegisterTest extends AppTestBase {

    @Test
    public void aValidTicketCodeLeadsToRegistrationAndALoginWithTheNewKey() {
        // CARLA1000 is a valid code, and its holder registers with new details.
        LoginActivity login = openRegisterForm("CARLA1000");
        fillAndSend(login, "Eva", "Smit", "geheim", "eva@example.com");
        followToEventApp(login);
        User user = Helper.getLoggedInUser();
        assertEquals("eva@example.com", user.emailAddress);
        assertEquals("Smit", user.lastName);
        // The login after registering uses the ticket code that the new user received, which must
        // be non-empty.
        assertEquals(user.ticketCode, Global.communityEventTicketCode);
        assertNotEquals("", user.ticketCode);
    }

    @Test
    public void anUnknownTicketCodeIsNotValid() {
        LoginActivity login = startLogin();
        shadowOf(login).clickMenuItem(R.id.action_register);
        // The ticket code form replaces the login fragment in the container, so the test waits for
        // it before filling in the form.
        waitFor("the ticket code form", () -> shown(login) instanceof PreRegisterFragment);
        ((TextView) login.findViewById(R.id.registerByTicketCode)).setText("NOPE123");
        login.findViewById(R.id.registerVerderBtn).performClick();
        waitForSnackbar(login, login.getString(R.string.ticketcode_not_valid));
        // After a refused code the ticket code form stays on screen.
        assertTrue(shown(login) instanceof PreRegisterFragment);
    }

    @Test
    public void anEmptyFieldIsRefused() {
        LoginActivity login = openRegisterForm("BRAM1000");
        // Only the last name is left empty, which is enough for the form to be refused.
        fillAndSend(login, "Eva", "", "geheim", "eva@example.com");
        waitForSnackbar(login, login.getString(R.string.error_InvalidForm));
        assertTrue(shown(login) instanceof RegisterFragment);
    }

    @Test
    public void aRegisteredEmailShowsTheBackendsError() {
        LoginActivity login = openRegisterForm("BRAM1000");
        fillAndSend(login, "Bram", "Jansen", "geheim", "bram@example.com");
        // The e-mail address already belongs to BRAM1000, and the backend's message is shown word
        // for word.
        waitForSnackbar(login, "bram@example.com is already registered");
        assertTrue(shown(login) instanceof RegisterFragment);
    }

    /**
     * Returns the fragment that currently fills the login container.
     */
    private static Fragment shown(LoginActivity login) {
        return login.getFragmentManager().findFragmentById(R.id.loginContainer);
    }

    /** From the login screen's menu through the ticket-code check to the registration form. */
    private static LoginActivity openRegisterForm(String ticketCode) {
        LoginActivity login = startLogin();
        shadowOf(login).clickMenuItem(R.id.action_register);
        waitFor("the ticket code form", () -> shown(login) instanceof PreRegisterFragment);
        ((TextView) login.findViewById(R.id.registerByTicketCode)).setText(ticketCode);
        login.findViewById(R.id.registerVerderBtn).performClick();
        // The fragment alone is not enough, because fillAndSend looks up the form fields through
        // the activity and they exist only once the fragment's view has been built.
        waitFor("the registration form", () -> shown(login) instanceof RegisterFragment && shown(login).getView() != null);
        return login;
    }

    /**
     * Values are set as given, including empty strings, and the create button is pressed with no
     * check of its own.
     */
    private static void fillAndSend(LoginActivity login, String firstName, String lastName, String password, String email) {
        ((TextView) login.findViewById(R.id.registerVoornaam)).setText(firstName);
        ((TextView) login.findViewById(R.id.registerAchternaam)).setText(lastName);
        ((TextView) login.findViewById(R.id.registerPassword)).setText(password);
        ((TextView) login.findViewById(R.id.registerEmail)).setText(email);
        login.findViewById(R.id.registerAanmakenBtn).performClick();
    }
}
