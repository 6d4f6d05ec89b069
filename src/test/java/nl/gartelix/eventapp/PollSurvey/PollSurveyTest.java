/*
 * Robolectric tests for polls: listing them, voting through a confirmation dialog, and showing
 * votes through circle drawables. Further cases cover leaving while the answers or the vote are
 * still pending, a failed swipe refresh, and a vote the server refuses. The helpers wait for fixed
 * counts from the backend data: two polls, and four rows (a header plus three answers) for the
 * first poll.
 */
package nl.gartelix.eventapp.PollSurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.R;

public class PollSurveyTest extends AppTestBase {

    private static ListView polls(EventAppActivity app) {
        ListView list = (ListView) waitForFragment(app, PollSurveyFragment.class).getView().findViewById(R.id.polllijst);
        // The list counts as loaded only when both polls are present.
        waitFor("the polls", () -> list.getCount() == 2);
        return list;
    }

    /** Taps the first poll and waits for its header row and three answers. */
    private static ListView answersOfFirstPoll(EventAppActivity app, ListView polls) {
        polls.performItemClick(null, 0, 0);
        ListView list = (ListView) waitForFragment(app, PollVoteFragment.class).getView().findViewById(R.id.stemlijst);
        waitFor("the answers", () -> list.getCount() == 4);
        return list;
    }

    /** Votes for the answer in the given row, confirming the dialog that names it. */
    private static void vote(ListView answers, int position, String answer) {
        // The row's position is passed as both the position and the id of the click.
        answers.performItemClick(null, position, position);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The expected message is the you_vote_on string, the answer, then a closing double quote.
        assertEquals(answers.getContext().getString(R.string.you_vote_on) + answer + "\"", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The drawable of the circle in a row: circle_checked marks a vote. */
    private static int circle(ListView list, int position, int id) {
        // Builds a fresh row from the adapter rather than using a laid-out child, and returns the
        // resource id the circle's drawable was created from.
        return shadowOf(((ImageView) list.getAdapter().getView(position, null, list).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void votesOnAPollAndMarksItAsVoted() {
        EventAppActivity app = login("BRAM1000");
        shadowOf(app).clickMenuItem(R.id.action_polls);
        ListView polls = polls(app);
        assertEquals("Which session did you like best?", polls.getItemAtPosition(0));
        assertEquals(R.drawable.circle_empty, circle(polls, 0, R.id.algestemd));

        // Row 2 is the answer "Panel" (row 0 is the header). After the vote only the first poll is
        // checked, and the second stays empty.
        vote(answersOfFirstPoll(app, polls), 2, "Panel");
        ListView after = polls(app);
        assertEquals(R.drawable.circle_checked, circle(after, 0, R.id.algestemd));
        assertEquals(R.drawable.circle_empty, circle(after, 1, R.id.algestemd));

        ListView answers = answersOfFirstPoll(app, after);
        assertEquals(R.drawable.circle_checked, circle(answers, 2, R.id.cirkelafb));
        assertEquals(R.drawable.circle_empty, circle(answers, 1, R.id.cirkelafb));
        // Tapping another answer of a poll already voted on must show the already_voted_poll
        // snackbar.
        answers.performItemClick(null, 1, 1);
        waitForSnackbar(app, app.getString(R.string.already_voted_poll));
    }

    @Test
    public void leavingBeforeTheAnswersOrTheVoteComeKeepsTheVote() {
        EventAppActivity app = login("BRAM1000");
        shadowOf(app).clickMenuItem(R.id.action_polls);
        polls(app).performItemClick(null, 0, 0);
        leaveBeforeTheAnswer(app);
        ListView answers = answersOfFirstPoll(app, polls(app));
        // holdRequests returns a latch; the vote request waits until countDown, so the test can
        // leave while the vote is still pending.
        CountDownLatch vote = holdRequests();
        vote(answers, 2, "Panel");
        // Idling the main looper runs the dialog's click handling before the test leaves.
        shadowOf(Looper.getMainLooper()).idle();
        leaveBeforeTheAnswer(app);
        vote.countDown();
        // Once the held request is released, the first poll must show as voted even though the
        // vote fragment was gone.
        assertEquals(R.drawable.circle_checked, circle(polls(app), 0, R.id.algestemd));
    }

    @Test
    public void aFailedRefreshStopsTheSpinnerAndTheNextSwipeFetchesAgain() {
        EventAppActivity app = login("BRAM1000");
        shadowOf(app).clickMenuItem(R.id.action_polls);
        polls(app);
        SwipeRefreshLayout swipe = app.findViewById(R.id.swipe_container);
        // With the backend stopped, the first swipe fails with the unknown-error snackbar; the
        // second swipe must still start a new fetch.
        backend.stop();
        swipe(swipe);
        waitForSnackbar(app, app.getString(R.string.error_Unknown));
        swipe(swipe);
        waitForRequests();
        // After both fetches finish, the spinner must no longer be shown.
        assertFalse(swipe.isRefreshing());
    }

    /** Pulls the list down as the user does. */
    private static void swipe(SwipeRefreshLayout layout) {
        // The listener is read from the private mListener field by reflection, because
        // SwipeRefreshLayout has no public getter for it.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    @Test
    public void aRefusedVoteIsNotStored() throws IOException {
        EventAppActivity app = login("BRAM1000");
        // The same vote is registered on the backend first, so the app's own vote for that answer
        // comes back refused.
        post("sb/registerVote/", "answerid=11&questionid=1&ticketCode=BRAM1000");
        shadowOf(app).clickMenuItem(R.id.action_polls);
        vote(answersOfFirstPoll(app, polls(app)), 2, "Panel");
        waitForRequests();
        // A refused vote leaves the vote screen open.
        assertTrue(currentFragment(app) instanceof PollVoteFragment);

        app.onBackPressed();
        // Back on the list, the first poll must still show the empty circle.
        assertEquals(R.drawable.circle_empty, circle(polls(app), 0, R.id.algestemd));
    }
}
