/*
 * Opens the members menu from the action bar and follows its two entries: a general web page, and
 * a company list that is loaded from the backend with a description page per company. A second
 * test stops the backend, leaves the list before its failed answer arrives and then opens the list
 * again to see the error.
 */
package nl.gartelix.eventapp.Members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Model.Member;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.WebView.EventInfoTest;

public class MembersTest extends AppTestBase {

    @Test
    public void membersShowTheGeneralPageTheCompaniesAndACompanysDescription() {
        EventAppActivity app = login("ANNA1000");
        shadowOf(app).clickMenuItem(R.id.action_members);
        // Position 0 of the members menu opens the general page, whose title the test checks.
        menu(app).performItemClick(null, 0, 0);
        assertTrue(EventInfoTest.pageOf(app).contains("<h2>Members at work</h2>"));
        assertEquals("VAZO aan het werk", app.getSupportActionBar().getTitle());
        app.onBackPressed();

        menu(app).performItemClick(null, 1, 0);
        ListView companies = (ListView) waitForFragment(app, CompanyListFragment.class).getView().findViewById(R.id.ledenlijst);
        // The companies arrive asynchronously, so the test waits for all three before reading
        // them.
        waitFor("the companies", () -> companies.getCount() == 3);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < companies.getCount(); i++) {
            names.add(((Member) companies.getItemAtPosition(i)).naam);
        }
        assertEquals(Arrays.asList("Havenlicht BV", "Dataweg", "Kade Catering"), names);

        // Position 1 is Dataweg, which becomes the action bar title of its description page.
        companies.performItemClick(null, 1, 0);
        WebView description = (WebView) waitForFragment(app, CompanyInfoWebView.class).getView().findViewById(R.id.webViewDescription);
        assertEquals("Dataweg", app.getSupportActionBar().getTitle());
        assertTrue(EventInfoTest.shown(description).contains("<p>Software for registrations and badges.</p>"));
    }

    @Test
    public void offlineTheCompanyListSaysSoAlsoWhenLeftBeforeTheAnswer() {
        EventAppActivity app = login("ANNA1000");
        shadowOf(app).clickMenuItem(R.id.action_members);
        // With the backend stopped, each request of the company list fails.
        backend.stop();
        menu(app).performItemClick(null, 1, 0);
        // The list is left right away, so the failure arrives at a fragment that is no longer
        // shown.
        leaveBeforeTheAnswer(app);
        waitForRequests();

        // A second visit fails while it is on screen, and it must report the failure and hide its
        // progress bar.
        menu(app).performItemClick(null, 1, 0);
        View list = waitForFragment(app, CompanyListFragment.class).getView();
        waitForSnackbar(app, app.getString(R.string.error_Unknown));
        assertEquals(View.GONE, list.findViewById(R.id.progressBar).getVisibility());
    }

    /**
     * Waits for the members menu fragment and returns its list.
     */
    private static ListView menu(EventAppActivity app) {
        return (ListView) waitForFragment(app, VAZOAanhetWerkFragment.class).getView().findViewById(R.id.list);
    }
}
