package nl.gartelix.eventapp.WebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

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

    @Test
    public void thePageSurvivesATurnOfTheDeviceAndLeavingItWhileOffline() {
        EventAppActivity app = login("ANNA1000");
        SubEventsTest.chooseSubEvent(app, "Workshop Day");
        menu(app).performItemClick(null, 0, 0);
        waitForFragment(app, WebFragment.class);
        app = rotate(app);

        // Offline, and back before the failed request is reported
        backend.stop();
        menu(app).performItemClick(null, 0, 0);
        leaveBeforeTheAnswer(app);
        waitForRequests();
    }

    /** Turns the device: the system makes the activity anew from its saved state, and its fragments through their empty constructors. */
    public static EventAppActivity rotate(EventAppActivity app) {
        ActivityController<EventAppActivity> controller = ReflectionHelpers.getField(shadowOf(app), "controller");
        app.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Taps the item of the sub-event menu and returns the HTML its WebView gets. */
    static String openPage(EventAppActivity app, int item) {
        menu(app).performItemClick(null, item, 0);
        return pageOf(app);
    }

    private static ListView menu(EventAppActivity app) {
        return (ListView) waitForFragment(app, MainMenuFragment.class).getView().findViewById(R.id.list);
    }

    /** The HTML that the WebFragment on screen loads. */
    public static String pageOf(EventAppActivity app) {
        WebView webView = (WebView) waitForFragment(app, WebFragment.class).getView().findViewById(R.id.webView);
        waitFor("the page", () -> shadowOf(webView).getLastLoadData() != null);
        return shown(webView);
    }

    /** The HTML as the WebView reads it from loadData: any encoding but base64 is read as URL-encoded, cut at a '#'. */
    public static String shown(WebView webView) {
        ShadowWebView.LoadData load = shadowOf(webView).getLastLoadData();
        assertEquals("base64", load.encoding);
        return new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
