/*
 * Exercises the chats overview and the chat window against the backend. Messages from other users
 * are posted straight to the backend's HTTP API, and their stored times are rewritten through
 * reflection so the overview's time labels can be checked. The tests wait on badges, list counts
 * and snackbars, and they stop and restart the backend to cover failed refreshes and leaving a
 * screen during a request. holdRequests lets a test act while a request is held back.
 */
package nl.gartelix.eventapp.Networking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.roughike.bottombar.BottomBar;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.util.ReflectionHelpers;

import androidx.test.platform.app.InstrumentationRegistry;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.Model.ChatMessage;
import nl.gartelix.eventapp.Model.ChatSession;
import nl.gartelix.eventapp.R;
import standin.StandInBackend;

public class ChatTest extends AppTestBase {

    @Test
    public void chatsTabShowsOneRowPerPersonWithoutTheChatWithYourselfAndClearsTheBadge() throws Exception {
        // Bram already has a read message from Anna, of 2025.
        send("BRAM1000", "BRAM1000", "Note to self");
        // Carla's two messages are sent a second apart, so the second one is her newest.
        send("CARLA1000", "BRAM1000", "Hi Bram");
        Thread.sleep(1000); // the backend's times are to the second
        send("CARLA1000", "BRAM1000", "Train from Utrecht at 8?");
        send("ANNA1000", "BRAM1000", "Welcome!");
        // Anna's "Welcome!" is backdated to yesterday, and Dirk's message to a year ago.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        dateLastMessage(yesterday);
        send("DIRK1000", "BRAM1000", "Notes of last year");
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        dateLastMessage(lastYear);
        EventAppActivity app = login("BRAM1000");
        BottomBar bottomBar = (BottomBar) app.findViewById(R.id.bottom_navigation);
        // Bram has five unread messages: his note to himself, two from Carla, one from Anna and
        // one from Dirk. Anna's older message is already read.
        waitFor("the unread badge", () -> bottomBar.getTabAtPosition(3).getBadgeCount() == 5);

        app.findViewById(R.id.tab_chats).performClick();
        ListView list = waitForFragment(app, ChatsOverzichtFragment.class).getView().findViewById(R.id.chatoverzichtlist);
        waitFor("the chats", () -> list.getAdapter().getCount() > 0);

        // Opening the chats tab resets the badge to zero.
        assertEquals(0, bottomBar.getTabAtPosition(3).getBadgeCount());
        // The self chat gets no row. The rows run Dirk, Anna, Carla, with counts 1, 1 and 2 that
        // count only unread messages.
        assertEquals("[Dirk Visser: Notes of last year (1), Anna Vries: Welcome! (1), Carla Berg: Train from Utrecht at 8? (2)]",
                rows(list).toString());
        ChatSession anna = (ChatSession) list.getAdapter().getItem(1);
        // The session's last time is that of its newest message; ChatMessage is compared by
        // Collections.max.
        assertEquals("the time of the newest message", Collections.max(anna.chatberichten).datetime, anna.lastDateTime);
        // The time label is checked against HH:mm for last year's message, and against the
        // yesterday word plus H:mm, without a leading zero on the hour, for yesterday's.
        assertEquals(new SimpleDateFormat("HH:mm").format(lastYear.getTime()), text(row(list, 0), R.id.laatsteberichttijd));
        assertEquals(app.getString(R.string.yesterday) + " " + new SimpleDateFormat("H:mm").format(yesterday.getTime()),
                text(row(list, 1), R.id.laatsteberichttijd));

        // Leaving the chats before their answer arrives.
        app.findViewById(R.id.tab_chats).performClick();
        // Running the pending transactions makes each tab switch happen now, so the chats screen
        // is left before its load is answered.
        app.getFragmentManager().executePendingTransactions();
        app.findViewById(R.id.tab_home).performClick();
        app.getFragmentManager().executePendingTransactions();
        waitForRequests();
    }

    @Test
    public void chatWindowShowsBothDirectionsSendsAndRefreshes() throws IOException {
        EventAppActivity app = login("ANNA1000");
        View window = openChatWithBram(app);
        ListView list = window.findViewById(R.id.chatlijst);
        // Bram's message appears as received and Anna's reply as sent, in that order.
        assertEquals("[received Hi Anna, see you at the opening?, sent Sure, I will be at the entrance.]", messages(list).toString());

        ((TextView) window.findViewById(R.id.chattext)).setText("See you at 9:30");
        window.findViewById(R.id.sendChat).performClick();
        // The sent message is checked without waiting, so it must be in the list as soon as the
        // button is pressed.
        assertEquals("sent See you at 9:30", messages(list).get(2));
        // Bram's side is checked by fetching his messages from the backend until the new text is
        // there.
        waitFor("Bram to receive it", () -> post("pro/message/ticket_code/BRAM1000", "").contains("See you at 9:30"));

        send("BRAM1000", "ANNA1000", "Great, at the entrance");
        waitFor("the refresh", () -> messages(list).contains("received Great, at the entrance"));
        // The refresh adds only the new message: two loaded, one sent and one received.
        assertEquals(4, list.getAdapter().getCount());
        app.onBackPressed();
    }

    @Test
    public void chatWindowRefreshesAfterTheAppWasAwayAndAfterAFailureAndCanBeLeftDuringARefresh() throws Exception {
        EventAppActivity app = login("ANNA1000");
        ListView list = openChatWithBram(app).findViewById(R.id.chatlijst);

        // The app is paused (another app comes in front) and resumed.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app);
        // Pausing and resuming the activity is expected to start the refreshes again.
        reflector(ActivityReflector.class, app).performResume(true, "resume()");
        send("BRAM1000", "ANNA1000", "Still there?");
        waitFor("the refresh after coming back", () -> messages(list).contains("received Still there?"));

        // A refresh fails while the server is out of reach; the next one runs once it is back.
        backend.stop();
        // The failed refresh shows the generic error.
        waitForSnackbar(app, app.getString(R.string.error_Unknown));
        // The backend is started again on the port from the app's base URL, so the app reaches it
        // without any change.
        backend = StandInBackend.start(new URL(app.getString(R.string.SBAPI_BaseURL)).getPort());
        send("BRAM1000", "ANNA1000", "Back online");
        waitFor("the refresh after a failed one", () -> messages(list).contains("received Back online"));

        // The user leaves while a refresh is under way, which then fails.
        CountDownLatch held = holdRequests();
        // doneLoadingRefresh turning false means that a refresh has started and is held.
        waitFor("a refresh to start", () -> !Global.doneLoadingRefresh);
        backend.stop();
        app.onBackPressed();
        // The held request goes on only after the window is closed and the backend is down, so it
        // fails after the user has left.
        held.countDown();
        waitForRequests();
    }

    /**
     * Anna has a single chat, with Bram, which holds two messages.
     */
    private static View openChatWithBram(EventAppActivity app) {
        app.findViewById(R.id.tab_chats).performClick();
        ListView overview = waitForFragment(app, ChatsOverzichtFragment.class).getView().findViewById(R.id.chatoverzichtlist);
        waitFor("the chats", () -> overview.getAdapter().getCount() == 1);
        row(overview, 0).performClick();
        View window = waitForFragment(app, ChatVensterFragment.class).getView();
        ListView list = window.findViewById(R.id.chatlijst);
        waitFor("both directions", () -> list.getAdapter().getCount() == 2);
        return window;
    }

    /** Gives the message the backend stored last the time it would have had if sent then. */
    private void dateLastMessage(Calendar time) {
        // Reads the backend's private list of messages; its last element is the one that was sent
        // most recently.
        List<?> stored = ReflectionHelpers.getField(backend, "messages");
        // The time is written in the backend's stored format, for example 2024-03-05 14:07:00.
        ReflectionHelpers.setField(stored.get(stored.size() - 1), "datetime",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time.getTime()));
    }

    private static View row(ListView list, int position) {
        // Passing no convert view builds a fresh row each time, bound to the item at that
        // position.
        return list.getAdapter().getView(position, null, list);
    }

    /** The chats overview rows as the user reads them: name, last text and the unread count. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            TextView unread = row.findViewById(R.id.aantalChats);
            // The unread count is added in parentheses only when its view is visible, giving for
            // example "Carla Berg: Train from Utrecht at 8? (2)".
            rows.add(text(row, R.id.usernames) + ": " + text(row, R.id.messageexerp)
                    + (unread.getVisibility() == View.VISIBLE ? " (" + unread.getText() + ")" : ""));
        }
        return rows;
    }

    private static List<String> messages(ListView list) {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ChatMessage message = (ChatMessage) list.getAdapter().getItem(i);
            // A message counts as received when its receiver is the logged-in ticket code, and as
            // sent otherwise.
            messages.add((message.receiverTicketCode.equals(Global.communityEventTicketCode) ? "received " : "sent ") + message.text);
        }
        return messages;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A message sent by another person, straight to the backend. */
    private static void send(String from, String to, String text) throws IOException {
        // The JSON is URL-encoded into a messageData form field of the sender's send endpoint.
        post("pro/message/ticket_code/" + from + "/send", "messageData=" + URLEncoder.encode(
                "{\"text\":\"" + text + "\",\"recipientTicketCode\":\"" + to + "\"}", "UTF-8"));
    }
}
