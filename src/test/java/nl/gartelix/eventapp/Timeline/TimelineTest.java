/*
 * Tests the timeline tab. One test checks the unread badge and the per-row "new" circles, which
 * are derived from the lastLookedAtTimeline time stored in the "mysettings" preferences. The other
 * checks that leaving the tab while an unreachable server has not yet answered keeps the app
 * running.
 */
package nl.gartelix.eventapp.Timeline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.roughike.bottombar.BottomBarTab;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Hoofdmenu.MainMenuFragment;
import nl.gartelix.eventapp.R;

public class TimelineTest extends AppTestBase {

    @Test
    public void marksWhatIsNewSinceTheLastLookAndClearsTheBadge() {
        // The last-look time is stored before login, so the app reads it when it starts. The badge
        // of two and the mark pattern below depend on exactly which fixture entries come after
        // this time; commit writes it synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit()
                .putString("lastLookedAtTimeline", "2025-05-03 00:00:00").commit();
        EventAppActivity app = login("BRAM1000");
        BottomBarTab tab = (BottomBarTab) app.findViewById(R.id.tab_timeline);
        waitFor("the badge of the two shouts", () -> tab.getBadgeCount() == 2);

        tab.performClick();
        RecyclerView list = timeline(app);
        assertEquals("#communityday2030", app.getSupportActionBar().getTitle());
        // Opening the tab sets the badge back to zero.
        assertEquals(0, tab.getBadgeCount());
        assertEquals("Who else takes the train from Utrecht?", ((TextView) list.getChildAt(0).findViewById(R.id.contentTxt)).getText());
        assertEquals("Carla van den Berg - " + app.getString(R.string.added_new_shout), ((TextView) list.getChildAt(0).findViewById(R.id.usernameTxt)).getText());
        assertEquals("VISIBLE VISIBLE GONE", marks(list));

        // Leaving and reopening the tab moves the last-look time forward, so afterwards no row is
        // marked.
        app.findViewById(R.id.tab_home).performClick();
        waitForFragment(app, MainMenuFragment.class);
        tab.performClick();
        assertEquals("GONE GONE GONE", marks(timeline(app)));
    }

    @Test
    public void leavingTheTimelineBeforeAnUnreachableServerAnswersKeepsTheAppRunning() {
        EventAppActivity app = login("BRAM1000");
        // Lets the login's own loads finish first, so stopping the backend fails only the timeline
        // request.
        waitForRequests();
        backend.stop();
        app.findViewById(R.id.tab_timeline).performClick();
        // Carries out each tab switch at once, so the timeline is gone before its failing request
        // reports.
        app.getFragmentManager().executePendingTransactions();
        app.findViewById(R.id.tab_home).performClick();
        app.getFragmentManager().executePendingTransactions();
        waitForFragment(app, MainMenuFragment.class);
        waitForRequests();
    }

    private static RecyclerView timeline(EventAppActivity app) {
        RecyclerView list = (RecyclerView) waitForFragment(app, TimelineFragment.class).getView().findViewById(R.id.timelineList);
        // The adapter holds four entries, but the test only waits for three laid-out rows, since
        // marks reads the first three and a RecyclerView creates views only for rows it lays out.
        waitFor("the four entries", () -> list.getAdapter().getItemCount() == 4 && list.getChildCount() >= 3);
        return list;
    }

    /** Whether each of the first three rows shows the new-since-last-look circle. */
    private static String marks(RecyclerView list) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            boolean shown = list.getChildAt(i).findViewById(R.id.notification_circle).getVisibility() == View.VISIBLE;
            // Puts a space before every word but the first, for example "VISIBLE VISIBLE GONE".
            marks.append(i > 0 ? " " : "").append(shown ? "VISIBLE" : "GONE");
        }
        return marks.toString();
    }
}
