/*
 * Drives the message board opened from the main menu: listing the shouts, posting one, and
 * deleting with a long press. A user may delete only their own shouts, while an admin may delete
 * any shout. It also checks that leaving the board while the server is down does not stop the app.
 * Long presses call the list's listener directly, and deletions are confirmed through the
 * SweetAlert dialog.
 */
package nl.gartelix.eventapp.MessageBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Hoofdmenu.MainMenuFragment;
import nl.gartelix.eventapp.Media.ShowImageFragment;
import nl.gartelix.eventapp.Model.ShoutMessage;
import nl.gartelix.eventapp.R;

public class MessageBoardTest extends AppTestBase {

    /** Opens the message board, the one item of the main menu, once its shouts are shown. */
    private static ListView openBoard(EventAppActivity app, int shouts) {
        ((ListView) app.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Shouts are loaded asynchronously, so the helper waits until the list holds the expected
        // number.
        ListView list = (ListView) waitForFragment(app, MessageBoardFragment.class).getView().findViewById(R.id.shoutList);
        waitFor(shouts + " shouts", () -> list.getCount() == shouts);
        return list;
    }

    private static String content(ListView list, int position) {
        return ((ShoutMessage) list.getItemAtPosition(position)).content;
    }

    /** Long-presses a shout and confirms the delete dialog. */
    private static void delete(EventAppActivity app, ListView list, int position) {
        // The listener returns true when it takes the long press, which for a deletable shout
        // means that it opened the confirm dialog.
        assertEquals(true, list.getOnItemLongClickListener().onItemLongClick(list, null, position, position));
        // The confirm button's ID comes from the SweetAlert library's layout, not from the app's
        // resources.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitForSnackbar(app, app.getString(R.string.shout_deleted));
    }

    @Test
    public void listsTheShoutsAndPostsANewOne() {
        EventAppActivity app = login("BRAM1000");
        ListView list = openBoard(app, 2);
        // The two shouts of the test data are at positions 0 and 1, and Carla's is at position 0.
        assertEquals("Who else takes the train from Utrecht?", content(list, 0));
        assertEquals("Carla van den Berg", ((ShoutMessage) list.getItemAtPosition(0)).name);

        // An empty shout sends nothing: the list grows by the typed one only
        app.findViewById(R.id.sendShout).performClick();
        ((TextView) app.findViewById(R.id.shoutText)).setText("Coffee at the entrance?");
        app.findViewById(R.id.sendShout).performClick();
        waitForSnackbar(app, app.getString(R.string.added_new_shout));
        // The new shout goes on top, so the count rises from 2 to 3 with the new text at position
        // 0.
        waitFor("the new shout on top", () -> list.getCount() == 3 && content(list, 0).equals("Coffee at the entrance?"));
        // The text field is emptied after a successful post.
        assertEquals("", ((TextView) app.findViewById(R.id.shoutText)).getText().toString());
    }

    @Test
    public void leavingTheBoardBeforeAnUnreachableServerAnswersKeepsTheAppRunning() {
        EventAppActivity app = login("BRAM1000");
        // The login's own requests finish first, so stopping the backend affects only the board's
        // request.
        waitForRequests();
        backend.stop();
        ((ListView) app.findViewById(R.id.list)).performItemClick(null, 0, 0);
        leaveBeforeTheAnswer(app);
        waitForRequests();
        // The app is still running and shows the main menu.
        waitForFragment(app, MainMenuFragment.class);
    }

    @Test
    public void aUserDeletesOwnShoutsButNotThoseOfOthers() {
        EventAppActivity app = login("BRAM1000");
        ListView list = openBoard(app, 2);
        // Clearing the dialog record means the null check below sees only dialogs opened by this
        // long press.
        ShadowDialog.reset();
        // Position 0 is Carla's shout, which Bram may not delete, so the press is not taken and no
        // dialog opens.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        assertNull(ShadowDialog.getLatestDialog());

        // Position 1 is Bram's own shout.
        delete(app, list, 1);
        waitFor("Bram's shout gone", () -> list.getCount() == 1);
        assertEquals("Who else takes the train from Utrecht?", content(list, 0));
    }

    @Test
    public void anAdminDeletesAnyShout() {
        EventAppActivity app = login("ANNA1000");
        ListView list = openBoard(app, 2);
        // ANNA1000 can delete Carla's shout at position 0, leaving only Bram's shout.
        delete(app, list, 0);
        waitFor("Carla's shout gone", () -> list.getCount() == 1);
        assertEquals("Looking forward to it!", content(list, 0));
    }

    @Test
    public void theInfoButtonOpensTheInfoImage() {
        EventAppActivity app = login("BRAM1000");
        openBoard(app, 2);
        app.findViewById(R.id.messageBoardInfo).performClick();
        waitForFragment(app, ShowImageFragment.class);
        // The image page keeps the message board's title in the action bar.
        assertEquals(app.getString(R.string.title_messageboard_fragment), app.getSupportActionBar().getTitle());
    }
}
