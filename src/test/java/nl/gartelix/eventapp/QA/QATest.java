/*
 * Robolectric tests for the Q&A screen, opened from row 8 of the main menu. The question list
 * shows one question; tapping it expands the group to show the answer. With the server stopped,
 * the spinner is hidden after the unknown-error snackbar, and leaving before the answer arrives
 * still ends on the main menu.
 */
package nl.gartelix.eventapp.QA;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Hoofdmenu.MainMenuFragment;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.SubEvents.SubEventsTest;

public class QATest extends AppTestBase {

    @Test
    public void showsTheQuestionsOfTheSubEventAndATapShowsTheAnswer() {
        EventAppActivity app = login("BRAM1000");
        SubEventsTest.chooseSubEvent(app, "Workshop Day");
        ((ListView) app.findViewById(R.id.list)).performItemClick(null, 8, 0);
        ExpandableListView list = (ExpandableListView) waitForFragment(app, QAFragment.class).getView().findViewById(R.id.qaList);
        // While collapsed, the list holds only the one question group.
        waitFor("the questions", () -> list.getCount() == 1);
        assertEquals("Do I need a laptop?", text(list, 0, R.id.qaQuestion));

        list.performItemClick(null, 0, 0);
        // Expanding the group adds its answer row, so the flat count becomes 2 and the answer sits
        // at position 1.
        assertEquals(2, list.getCount());
        assertEquals("No, all material is provided.", text(list, 1, R.id.qaAnswer));
    }

    @Test
    public void anUnreachableServerEndsTheSpinnerAndLeavingBeforeItAnswersKeepsTheAppRunning() {
        EventAppActivity app = login("BRAM1000");
        SubEventsTest.chooseSubEvent(app, "Workshop Day");
        backend.stop();
        ((ListView) app.findViewById(R.id.list)).performItemClick(null, 8, 0);
        View spinner = waitForFragment(app, QAFragment.class).getView().findViewById(R.id.progressBar);
        waitForSnackbar(app, app.getString(R.string.error_Unknown));
        // After the failure the progress bar must be GONE, not just invisible.
        assertEquals(View.GONE, spinner.getVisibility());

        app.onBackPressed();
        ((ListView) waitForFragment(app, MainMenuFragment.class).getView().findViewById(R.id.list)).performItemClick(null, 8, 0);
        leaveBeforeTheAnswer(app);
        waitForRequests();
        waitForFragment(app, MainMenuFragment.class);
    }

    private static String text(ExpandableListView list, int position, int id) {
        // Builds the row at the given flat position straight from the adapter, so no layout pass
        // is needed.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
