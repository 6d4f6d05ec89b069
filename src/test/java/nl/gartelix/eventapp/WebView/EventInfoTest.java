package nl.gartelix.eventapp.WebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Hoofdmenu.MainMenuFragment;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.SubEvents.SubEventsTest;

public class EventInfoTest extends AppTestBase {

    @Test
    public void theSubEventMenuShowsTheEventInformationAndTheVideosPage() {
        EventAppActivity app = login("ANNA1000");
        SubEventsTest.chooseSubEvent(app, "Workshop Day");

        assertTrue(openPage(app, 0).contains("<h2>About Workshop Day</h2><p>Choose one morning and one afternoon workshop.</p>"));
        assertEquals("Over het evenement", app.getSupportActionBar().getTitle());
        app.onBackPressed();

        // The sub event has no videos page of its own: the community event's is shown
        assertTrue(openPage(app, 7).contains("The aftermovie of last year."));
        assertEquals("Video's", app.getSupportActionBar().getTitle());
    }

    /** Taps the item of the sub-event menu and returns the HTML its WebView gets. */
    static String openPage(EventAppActivity app, int item) {
        ((ListView) waitForFragment(app, MainMenuFragment.class).getView().findViewById(R.id.list)).performItemClick(null, item, 0);
        return pageOf(app);
    }

    /** The HTML that the WebFragment on screen loads. */
    public static String pageOf(EventAppActivity app) {
        WebView webView = (WebView) waitForFragment(app, WebFragment.class).getView().findViewById(R.id.webView);
        waitFor("the page", () -> shadowOf(webView).getLastLoadData() != null);
        return shadowOf(webView).getLastLoadData().data;
    }
}
