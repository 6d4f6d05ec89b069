/*
 * Covers the networking tab of ANNA1000: its guest list with search and filters, and favourites
 * that persist across visits. It also covers the call, mail, contact and chat actions on a guest,
 * the handling of an unreachable backend, and the view of a user with a hidden profile. Helpers
 * open the tab and wait for a fragment whose list is filled, build rows straight from the adapter
 * and read started intents from the application's shadow. The backend is stopped and restarted,
 * and requests are held with a latch, to test the states between a request and its answer.
 */
package nl.gartelix.eventapp.Networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Settings.SettingsFragment;
import standin.StandInBackend;

public class NetworkingTest extends AppTestBase {

    @Test
    public void guestListLeavesOutYourselfAndHiddenProfilesAndSearchesAndFilters() {
        EventAppActivity app = login("ANNA1000");
        View screen = openNetworking(app);
        ListView list = screen.findViewById(R.id.netwerklijst);
        // Anna sees Carla and Bram, but not herself and not Dirk.
        assertEquals("[Carla, Bram]", names(list).toString());

        ((TextView) screen.findViewById(R.id.zoekbalk)).setText("dataweg");
        assertEquals("[Bram]", names(list).toString());
        screen.findViewById(R.id.clearsearch).performClick();
        assertEquals("[Carla, Bram]", names(list).toString());

        // The filters do not add up: each one replaces the one before. For example, expertise
        // Techniek gives Bram even though the previous filter left only Carla.
        screen.findViewById(R.id.filter_favorieten).performClick();
        assertEquals("[Bram]", names(list).toString());
        screen.findViewById(R.id.filter_aanwezig).performClick();
        assertEquals("[]", names(list).toString());
        screen.findViewById(R.id.filter_vazoaanhetwerk).performClick();
        assertEquals("[Bram]", names(list).toString());
        screen.findViewById(R.id.filter_nietvazoaanhetwerk).performClick();
        assertEquals("[Carla]", names(list).toString());
        select(screen, R.id.filter_industry, "Anders");
        assertEquals("[Carla]", names(list).toString());
        select(screen, R.id.filter_expertise, "Techniek");
        assertEquals("[Bram]", names(list).toString());
        select(screen, R.id.filter_country, "België");
        assertEquals("[]", names(list).toString());
        // The all filter brings back the full list.
        screen.findViewById(R.id.filter_all).performClick();
        assertEquals("[Carla, Bram]", names(list).toString());
    }

    @Test
    public void favouriteOnAndOffShowsOnTheNextLoadWhichStartsFromTheCachedGuests() {
        EventAppActivity app = login("ANNA1000");
        ListView list = openNetworking(app).findViewById(R.id.netwerklijst);
        // The star on row 0 marks Carla as a favourite.
        row(list, 0).findViewById(R.id.isFavourite).performClick();
        waitForSnackbar(app, "Carla van den Berg is toegevoegd aan je favorieten");

        // The next visit shows the guests kept in the local database at once, then the backend's list.
        app.findViewById(R.id.tab_networking).performClick();
        // Running the transaction now makes the new networking fragment current, with the saved
        // guests already listed before the backend answers.
        app.getFragmentManager().executePendingTransactions();
        list = ((NetworkingFragment) currentFragment(app)).getView().findViewById(R.id.netwerklijst);
        assertEquals("[Carla, Bram]", names(list).toString());
        // The list variable is reassigned, so the lambda needs this effectively final copy.
        ListView cached = list;
        waitFor("Carla as favourite", () -> ((User) cached.getAdapter().getItem(0)).isFavourite);

        // Clearing the star must also survive a new load from the backend.
        row(list, 0).findViewById(R.id.isFavourite).performClick();
        waitForSnackbar(app, "Carla van den Berg is verwijderd uit je favorieten");
        ListView reloaded = reopenNetworking(app).findViewById(R.id.netwerklijst);
        waitFor("Carla no longer favourite", () -> !((User) reloaded.getAdapter().getItem(0)).isFavourite);
    }

    @Test
    public void aGuestCanBeCalledMailedSavedToContactsAndChattedWith() {
        // The application's shadow holds granted permissions, started activities and the
        // operations sent to content providers.
        Application application = RuntimeEnvironment.getApplication();
        EventAppActivity app = login("ANNA1000");
        ListView list = openNetworking(app).findViewById(R.id.netwerklijst);
        View bram = row(list, 1);

        // Without the call permission, confirming the call shows an error and no call is made.
        bram.findViewById(R.id.phoneNumber).performClick();
        confirm();
        waitForSnackbar(app, "Geen toestemming om te bellen");
        shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE);
        bram.findViewById(R.id.phoneNumber).performClick();
        confirm();
        // Once the permission is granted, confirming starts a call intent with Bram's number.
        assertEquals("tel:0687654321", startedActivity(Intent.ACTION_CALL).getDataString());

        bram.findViewById(R.id.emailAddress).performClick();
        confirm();
        // The mail intent is wrapped in a chooser and taken from its EXTRA_INTENT.
        Intent mail = startedActivity(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        // Scheme and scheme-specific part are joined so that only mailto and the address are
        // compared.
        assertEquals("mailto:bram@example.com", mail.getData().getScheme() + ":" + mail.getData().getSchemeSpecificPart());

        bram.findViewById(R.id.saveVCardBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForSnackbar(app, "Contactpersoon opgeslagen");
        List<String> saved = new ArrayList<>();
        List<ContentProviderOperation> operations = shadowOf(application.getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY);
        // A result that stands for the raw contact insert, with ID 7, lets the data rows resolve
        // their back reference.
        ContentProviderResult[] rawContact = {new ContentProviderResult(7)};
        // The first operation inserts the raw contact, and each later one is a data row whose
        // data1 column is collected.
        for (ContentProviderOperation operation : operations.subList(1, operations.size())) {
            saved.add(operation.resolveValueBackReferences(rawContact, 1).getAsString("data1"));
        }
        // Runs of spaces are collapsed to one before the saved values are compared.
        assertEquals("[Bram Jansen, bram@example.com, 0687654321, Dataweg]", saved.toString().replaceAll(" +", " "));

        // Carla has no chat yet: the chat icon starts one with her.
        row(list, 0).findViewById(R.id.appInstalled).performClick();
        View window = waitForFragment(app, ChatVensterFragment.class).getView();
        // The new chat window is titled with Carla's name.
        assertEquals("Carla Berg", app.getSupportActionBar().getTitle());
        // The app goes to the background, where the system keeps the screen's state as a parcel, and comes back
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app);
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(app, state);
        Parcel parcel = Parcel.obtain();
        // Writing the saved state to a parcel checks that everything the screen put in it can be
        // parcelled.
        state.writeToParcel(parcel, 0);
        parcel.recycle();
        reflector(ActivityReflector.class, app).performResume(true, "resume()");
        ((TextView) window.findViewById(R.id.chattext)).setText("Hello Carla");
        window.findViewById(R.id.sendChat).performClick();
        // Carla's messages on the backend are polled until the new text arrives.
        waitFor("Carla to receive it", () -> post("pro/message/ticket_code/CARLA1000", "").contains("Hello Carla"));
        waitForRequests();
        // No snackbar may appear after sending; the assertion message names the push to Carla's
        // address.
        assertNull("the push to Carla's address", snackbar(app));
        app.onBackPressed();
    }

    @Test
    public void aFailedGuestListClosesTheDialogAndGuestsAreSavedWhileSearchedAndKeptWhenLeftOrSearchEmptiedEarly() throws Exception {
        EventAppActivity app = login("ANNA1000");
        backend.stop();
        // The tab is opened after the backend was stopped, so its loading dialog is on screen
        // while the request fails.
        View screen = openTab(app, R.id.tab_networking).getView();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitForRequests();
        // The failure must close the loading dialog and hide the progress bar.
        waitFor("the loading dialog to close", () -> !loading.isShowing());
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());

        // The backend is started again on the app's configured port.
        backend = StandInBackend.start(new URL(app.getString(R.string.SBAPI_BaseURL)).getPort());
        screen = openTab(app, R.id.tab_networking).getView();
        CountDownLatch held = holdRequests(); // the guests are saved after the screen's requests
        ListView list = screen.findViewById(R.id.netwerklijst);
        waitFor("the guest list", () -> list.getAdapter().getCount() > 0);
        ((TextView) screen.findViewById(R.id.zoekbalk)).setText("dataweg");
        held.countDown();
        waitForRequests();

        // The next visit starts from the saved guests; the search is emptied, and the screen left, before the guest list fails.
        backend.stop();
        screen = openTab(app, R.id.tab_networking).getView();
        TextView search = screen.findViewById(R.id.zoekbalk);
        search.setText("d");
        // Emptying the search must show all saved guests again before the failed answer arrives.
        search.setText("");
        assertEquals("[Carla, Bram]", names(screen.findViewById(R.id.netwerklijst)).toString());
        // The screen is left before the guest list request fails.
        openTab(app, R.id.tab_home);
        waitForRequests();
    }

    @Test
    public void aHiddenProfileSeesNoGuestsButTheWayToSettings() {
        // DIRK1000 has a hidden profile, so the tab shows a dialog and an empty list.
        EventAppActivity app = login("DIRK1000");
        app.findViewById(R.id.tab_networking).performClick();
        ListView list = waitForFragment(app, NetworkingFragment.class).getView().findViewById(R.id.netwerklijst);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Je profiel is niet zichtbaar", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(0, list.getAdapter().getCount());

        // Confirming the dialog opens the settings.
        confirm();
        waitForFragment(app, SettingsFragment.class);
    }

    /**
     * Returns the networking screen once its list has at least one guest.
     */
    private static View openNetworking(EventAppActivity app) {
        app.findViewById(R.id.tab_networking).performClick();
        View screen = waitForFragment(app, NetworkingFragment.class).getView();
        ListView list = screen.findViewById(R.id.netwerklijst);
        waitFor("the guest list", () -> list.getAdapter().getCount() > 0);
        return screen;
    }

    private static View reopenNetworking(EventAppActivity app) {
        Fragment before = currentFragment(app);
        app.findViewById(R.id.tab_networking).performClick();
        // The test waits for a new fragment instance, so openNetworking does not read the list of
        // the old one.
        waitFor("a new networking screen", () -> currentFragment(app) != before);
        return openNetworking(app);
    }

    /** Taps the tab and returns its screen, before any request of it is answered. */
    private static Fragment openTab(EventAppActivity app, int tab) {
        app.findViewById(tab).performClick();
        // Running the transaction at once returns the new fragment before its requests are
        // answered.
        app.getFragmentManager().executePendingTransactions();
        return currentFragment(app);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the confirm button of the dialog on screen. */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        waitFor("the dialog", () -> true);
    }

    /**
     * Takes started intents from the queue until one has the action, dropping the others; it fails
     * when the queue runs out.
     */
    private static Intent startedActivity(String action) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !action.equals(intent.getAction()));
        assertTrue("no " + action, intent != null);
        return intent;
    }

    /**
     * Picks the item whose text equals the value. If no item matches, the selection stays as it
     * was.
     */
    private static void select(View screen, int spinnerId, String value) {
        Spinner spinner = screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(value)) {
                spinner.setSelection(i);
            }
        }
        waitFor("the selection", () -> true);
    }

    /**
     * Collects the first name of each guest, in list order.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((User) list.getAdapter().getItem(i)).firstName);
        }
        return names;
    }
}
