/*
 * Checks the first screen of the app: which login fields the settings turn on, and that a user
 * kept in shared preferences is logged in without typing anything.
 */
package nl.gartelix.eventapp.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.R;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsTheLoginFieldsTheSettingsTurnOn() {
        LoginActivity login = startLogin();
        // The launcher shows the login fragment, with the ticket code field and the introducee
        // button visible and the e-mail and Facebook logins hidden.
        assertTrue(login.getFragmentManager().findFragmentById(R.id.loginContainer) instanceof LoginFragment);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginTicketCode).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loginEmail).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.button_FacebookLogin).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginIntroducee).getVisibility());
    }

    @Test
    public void aStoredUserLogsInByItself() {
        Context context = RuntimeEnvironment.getApplication();
        // The user is stored as JSON under the key "User" in preferences named after the package,
        // holding only a ticket code.
        context.getSharedPreferences(context.getPackageName(), 0).edit()
                .putString("User", "{\"ticketCode\":\"BRAM1000\"}").commit();
        EventAppActivity app = followToEventApp(startLogin());
        assertEquals("BRAM1000", Global.communityEventTicketCode);
        // The stored JSON holds no e-mail address, so this value can only have come from the login
        // lookup that was made with the stored code.
        assertEquals("bram@example.com", nl.gartelix.eventapp.Utils.Helper.getLoggedInUser().emailAddress);
    }
}
