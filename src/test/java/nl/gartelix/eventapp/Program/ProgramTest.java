/*
 * Robolectric tests for the programme screens. A programme with two days lists the days; a day
 * lists its items; an item shows its time and its HTML description and offers a calendar menu
 * entry that starts an ACTION_EDIT event intent. A programme with a single day skips the day list
 * and sets EventAppActivity.popTwoFragments, so that one back press from the day returns to the
 * main menu; the test then checks the flag is cleared. The helpers open the programme from the
 * main menu and wait for an exact number of rows.
 */
package nl.gartelix.eventapp.Program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.text.SimpleDateFormat;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Hoofdmenu.MainMenuFragment;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.SubEvents.SubEventsTest;
import nl.gartelix.eventapp.WebView.EventInfoTest;

public class ProgramTest extends AppTestBase {

    @Test
    public void theProgrammeListsTheDaysTheirItemsAndAddsAnItemToTheCalendar() throws Exception {
        EventAppActivity app = login("ANNA1000");
        SubEventsTest.chooseSubEvent(app, "Partner Summit");
        openProgramme(app);
        // This programme has two days; the second row is opened next.
        RecyclerView days = rows(waitForFragment(app, TotalProgramFragment.class), R.id.dayProgramList, 2);
        assertEquals("Friday afternoon", text(days.getChildAt(1), R.id.Title));

        days.getChildAt(1).performClick();
        RecyclerView items = rows(waitForFragment(app, DayProgramFragment.class), R.id.programmaList, 1);
        // The action bar takes the title of the chosen day.
        assertEquals("Friday afternoon", app.getSupportActionBar().getTitle());
        assertEquals("13:00", text(items.getChildAt(0), R.id.startTime));
        assertEquals("Round tables", text(items.getChildAt(0), R.id.Title));
        // The calendar entry is hidden on a day's list and shown only once an item is open.
        assertFalse(calendarShown(app));

        items.getChildAt(0).performClick();
        waitForFragment(app, ProgramItemFragment.class);
        assertEquals("Round tables", app.getSupportActionBar().getTitle());
        // The item screen's textView shows the item's start time.
        assertEquals("13:00", text(app.findViewById(R.id.fragmentContainer), R.id.textView));
        assertTrue(EventInfoTest.shown((WebView) app.findViewById(R.id.webView)).contains("<p>Talk with the partners in small groups.</p>"));
        assertTrue(calendarShown(app));

        shadowOf(app).clickMenuItem(R.id.calendar);
        Intent insert = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, insert.getAction());
        assertEquals("vnd.android.cursor.item/event", insert.getType());
        assertEquals("Round tables", insert.getStringExtra("title"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The expected times are parsed in the JVM's default time zone, so the item's 13:00 to
        // 14:30 is compared as local time in milliseconds.
        assertEquals(format.parse("2030-06-14 13:00").getTime(), insert.getLongExtra("beginTime", 0));
        assertEquals(format.parse("2030-06-14 14:30").getTime(), insert.getLongExtra("endTime", 0));

        // The device turns: the item comes back through the empty constructor
        EventInfoTest.rotate(app);
    }

    @Test
    public void aProgrammeOfOneDayOpensTheDayAndBackPopsBoth() {
        EventAppActivity app = login("ANNA1000");
        SubEventsTest.chooseSubEvent(app, "Workshop Day");
        openProgramme(app);
        RecyclerView items = rows(waitForFragment(app, DayProgramFragment.class), R.id.programmaList, 2);
        assertEquals("Thursday", app.getSupportActionBar().getTitle());
        // With only one day, the day screen opens directly and the static flag records that back
        // must remove two fragments.
        assertTrue(EventAppActivity.popTwoFragments);

        // Back from an item before its speaker's photo arrives, then the item again
        items.getChildAt(0).performClick();
        // Running the pending transactions makes sure the item fragment is really added before it
        // is popped; the next call does the same for the removal, before the item is opened again.
        app.getFragmentManager().executePendingTransactions();
        app.getFragmentManager().popBackStack();
        app.getFragmentManager().executePendingTransactions();
        rows(waitForFragment(app, DayProgramFragment.class), R.id.programmaList, 2).getChildAt(0).performClick();
        ImageView photo = (ImageView) waitForFragment(app, ProgramItemFragment.class).getView().findViewById(R.id.programItemImageView);
        // The speaker's photo is shown as a RoundedBitmapDrawable once it has loaded.
        waitFor("the speaker's photo", () -> photo.getDrawable() instanceof RoundedBitmapDrawable);
        app.getFragmentManager().popBackStack();

        // After the item is popped, one back press from the day must reach the main menu and clear
        // the flag.
        app.onBackPressed();
        waitForFragment(app, MainMenuFragment.class);
        assertFalse(EventAppActivity.popTwoFragments);
    }

    /**
     * Row 2 of the main menu list opens the programme.
     */
    private static void openProgramme(EventAppActivity app) {
        ((ListView) waitForFragment(app, MainMenuFragment.class).getView().findViewById(R.id.list)).performItemClick(null, 2, 0);
    }

    /** Whether the options menu, as the activity and the fragment on screen build it, shows the calendar item. */
    private static boolean calendarShown(EventAppActivity app) {
        // A fresh RoboMenu is filled through onCreatePanelMenu, so both the activity's and the
        // current fragment's menu items are included.
        Menu menu = new RoboMenu(app);
        app.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu.findItem(R.id.calendar).isVisible();
    }

    /**
     * Waits for an exact child count, so a list that shows more or fewer rows than expected fails
     * the wait.
     */
    private static RecyclerView rows(android.app.Fragment fragment, int list, int count) {
        RecyclerView rows = (RecyclerView) fragment.getView().findViewById(list);
        waitFor("the rows", () -> rows.getChildCount() == count);
        return rows;
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
