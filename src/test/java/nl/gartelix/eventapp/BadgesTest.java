package nl.gartelix.eventapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BadgesTest extends AppTestBase {

    @Test
    public void theBottomBarCountsNewTimelineEntriesAndUnreadChats() {
        // Seen the timeline at 11:00: of the community event's entries only Carla's shout of 11:20 is newer.
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit()
                .putString("lastLookedAtTimeline", "2025-05-03 11:00:00").commit();
        EventAppActivity app = login("ANNA1000");
        BottomBar bottomBar = (BottomBar) app.findViewById(R.id.bottom_navigation);
        waitFor("the badges", () -> Global.doneLoadingRefresh && bottomBar.getTabAtPosition(3).getBadgeCount() > 0);

        assertEquals(1, bottomBar.getTabAtPosition(1).getBadgeCount());
        // Bram's message to Anna is still unread.
        assertEquals(1, bottomBar.getTabAtPosition(3).getBadgeCount());
    }
}
