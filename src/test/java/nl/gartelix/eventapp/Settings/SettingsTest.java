/*
 * Exercises the settings screen that the options menu opens. It reads the profile, changes the
 * city through a dialog, makes the profile invisible, saves, picks a new picture and logs out. A
 * saved change is checked in three places: the logged-in user that Helper returns, the
 * SettingsFragment shown afterwards, and the backend's relation data for each of the user's ticket
 * codes, read through post. Other tests cover a save whose read-back answers after the screen is
 * left, and a save against a stopped backend.
 */
package nl.gartelix.eventapp.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.Login.LoginActivity;
import nl.gartelix.eventapp.Media.ChooseImageFragment;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsShowTheProfileAndSaveItsChangesForEveryTicketCode() throws Exception {
        EventAppActivity app = login("ANNA1000");
        View screen = openSettings(app);
        // Joins the six profile fields into one string, so one assertion covers the whole profile.
        assertEquals("Anna de Vries, First Agency, anna@firstagency.example, Amsterdam", text(screen, R.id.set_naam) + " "
                + text(screen, R.id.set_tussenv) + " " + text(screen, R.id.set_lastName) + ", " + text(screen, R.id.set_bedrijf)
                + ", " + text(screen, R.id.set_email) + ", " + text(screen, R.id.set_city));

        screen.findViewById(R.id.verandercity).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("Utrecht");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The label is not updated at the moment of the click, so the test polls until it shows
        // the new city.
        waitFor("the new city", () -> text(screen, R.id.set_city).equals("Utrecht"));
        screen.findViewById(R.id.set_nietzichtbaar).performClick();
        screen.findViewById(R.id.instell_slaopbtn).performClick();
        waitForSnackbar(app, "Je profiel is opgeslagen");

        // The profile read back after the save is the one stored and shown.
        assertEquals("Utrecht", Helper.getLoggedInUser().city);
        // The fragment is looked up again instead of reusing screen, so the checks apply to the
        // view shown after the save.
        View shown = waitForFragment(app, SettingsFragment.class).getView();
        assertEquals("Utrecht", text(shown, R.id.set_city));
        assertTrue(((RadioButton) shown.findViewById(R.id.set_nietzichtbaar)).isChecked());
        // Every ticket code of Anna's now reads the new profile.
        for (String ticketCode : new String[]{"ANNA1000", "ANNA1001", "ANNA1002"}) {
            JSONObject relation = new JSONObject(post("pro/relation/ticket_code/" + ticketCode, ""));
            assertEquals("Utrecht", relation.getJSONObject("relationData").getString("city"));
            // The boolean is boxed so it can be compared with assertEquals.
            assertEquals(false, relation.getBoolean("isVisible"));
        }
    }

    @Test
    public void aSavedProfileIsKeptWhenTheScreenIsLeftAndAFailedStoreEndsTheDialog() {
        EventAppActivity app = login("ANNA1000");
        View screen = openSettings(app);
        screen.findViewById(R.id.set_nietzichtbaar).performClick();
        screen.findViewById(R.id.instell_slaopbtn).performClick();
        // Holds back the profile read that the last store starts.
        CountDownLatch readBack = holdRequests();
        Dialog saving = ShadowDialog.getLatestDialog();
        waitFor("the stores", () -> !saving.isShowing());
        leaveBeforeTheAnswer(app);
        readBack.countDown();
        waitForRequests();
        // Even though its reply came late, the read-back still leaves the user with the saved
        // visibility.
        assertFalse(Helper.getLoggedInUser().isVisible);

        screen = openSettings(app);
        // The backend is stopped after the screen opens, so only the save fails. The test expects
        // the error_Unknown snackbar and the progress dialog closed, not left showing.
        backend.stop();
        screen.findViewById(R.id.instell_slaopbtn).performClick();
        waitForSnackbar(app, app.getString(R.string.error_Unknown));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aNewPictureIsSavedAndPostedToTheTimeline() throws Exception {
        EventAppActivity app = login("BRAM1000");
        openSettings(app).findViewById(R.id.veranderprofielfoto).performClick();
        ChooseImageFragment chooser = waitForFragment(app, ChooseImageFragment.class);
        // The camera app returns its picture.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        chooser.onActivityResult(1, Activity.RESULT_OK, photo);
        waitForSnackbar(app, "Je profiel is opgeslagen");

        String pictureUrl = Helper.getLoggedInUser().pictureUrl;
        // The URL is passed as the failure message, so a mismatch shows what was stored.
        assertTrue(pictureUrl, pictureUrl.contains("/files/upload-"));
        // The timeline entry may appear after the snackbar, so the test polls for it.
        waitFor("the timeline entry", () -> post("sb/getTimeline/", "eventcode=1000").contains("\"what\":\"updateUser\""));
        // Expects the picture update to be the first entry in the result array.
        JSONObject entry = new JSONObject(post("sb/getTimeline/", "eventcode=1000")).getJSONArray("result").getJSONObject(0);
        assertEquals("updateUser Bram Jansen", entry.getString("what") + " " + entry.getString("FullName"));
    }

    @Test
    public void logoutForgetsTheUserAndOpensLogin() {
        EventAppActivity app = login("BRAM1000");
        openSettings(app).findViewById(R.id.instel_loguit).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app.isFinishing());
        assertNull(Helper.getLoggedInUser());
        // Logging out resets the community ticket code to an empty string rather than to null.
        assertEquals("", Global.communityEventTicketCode);
    }

    private static View openSettings(EventAppActivity app) {
        shadowOf(app).clickMenuItem(R.id.action_edit);
        return waitForFragment(app, SettingsFragment.class).getView();
    }

    private static String text(View view, int id) {
        // Casting to TextView also covers EditText fields, because EditText extends TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
