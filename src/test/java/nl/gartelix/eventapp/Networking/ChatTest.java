package nl.gartelix.eventapp.Networking;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.roughike.bottombar.BottomBar;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.Model.ChatMessage;
import nl.gartelix.eventapp.Model.ChatSession;
import nl.gartelix.eventapp.R;

public class ChatTest extends AppTestBase {

    @Test
    public void chatsTabShowsOneRowPerPersonWithoutTheChatWithYourselfAndClearsTheBadge() throws Exception {
        // Bram already has a read message from Anna, of 2025.
        send("BRAM1000", "BRAM1000", "Note to self");
        send("CARLA1000", "BRAM1000", "Hi Bram");
        Thread.sleep(1000); // the backend's times are to the second
        send("CARLA1000", "BRAM1000", "Train from Utrecht at 8?");
        send("ANNA1000", "BRAM1000", "Welcome!");
        EventAppActivity app = login("BRAM1000");
        BottomBar bottomBar = (BottomBar) app.findViewById(R.id.bottom_navigation);
        waitFor("the unread badge", () -> bottomBar.getTabAtPosition(3).getBadgeCount() == 4);

        app.findViewById(R.id.tab_chats).performClick();
        ListView list = waitForFragment(app, ChatsOverzichtFragment.class).getView().findViewById(R.id.chatoverzichtlist);
        waitFor("the chats", () -> list.getAdapter().getCount() > 0);

        assertEquals(0, bottomBar.getTabAtPosition(3).getBadgeCount());
        assertEquals("[Anna Vries: Welcome! (1), Carla Berg: Train from Utrecht at 8? (2)]", rows(list).toString());
        ChatSession anna = (ChatSession) list.getAdapter().getItem(0);
        assertEquals("the time of the newest message", Collections.max(anna.chatberichten).datetime, anna.lastDateTime);
    }

    @Test
    public void chatWindowShowsBothDirectionsSendsAndRefreshes() throws IOException {
        EventAppActivity app = login("ANNA1000");
        app.findViewById(R.id.tab_chats).performClick();
        ListView overview = waitForFragment(app, ChatsOverzichtFragment.class).getView().findViewById(R.id.chatoverzichtlist);
        waitFor("the chats", () -> overview.getAdapter().getCount() == 1);
        overview.getAdapter().getView(0, null, overview).performClick();

        View window = waitForFragment(app, ChatVensterFragment.class).getView();
        ListView list = window.findViewById(R.id.chatlijst);
        waitFor("both directions", () -> list.getAdapter().getCount() == 2);
        assertEquals("[received Hi Anna, see you at the opening?, sent Sure, I will be at the entrance.]", messages(list).toString());

        ((TextView) window.findViewById(R.id.chattext)).setText("See you at 9:30");
        window.findViewById(R.id.sendChat).performClick();
        assertEquals("sent See you at 9:30", messages(list).get(2));
        waitFor("Bram to receive it", () -> post("pro/message/ticket_code/BRAM1000", "").contains("See you at 9:30"));

        send("BRAM1000", "ANNA1000", "Great, at the entrance");
        waitFor("the refresh", () -> messages(list).contains("received Great, at the entrance"));
        assertEquals(4, list.getAdapter().getCount());
        app.onBackPressed();
    }

    /** The chats overview rows as the user reads them: name, last text and the unread count. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView unread = row.findViewById(R.id.aantalChats);
            rows.add(text(row, R.id.usernames) + ": " + text(row, R.id.messageexerp)
                    + (unread.getVisibility() == View.VISIBLE ? " (" + unread.getText() + ")" : ""));
        }
        return rows;
    }

    private static List<String> messages(ListView list) {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ChatMessage message = (ChatMessage) list.getAdapter().getItem(i);
            messages.add((message.receiverTicketCode.equals(Global.communityEventTicketCode) ? "received " : "sent ") + message.text);
        }
        return messages;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A message sent by another person, straight to the backend. */
    private static void send(String from, String to, String text) throws IOException {
        post("pro/message/ticket_code/" + from + "/send", "messageData=" + URLEncoder.encode(
                "{\"text\":\"" + text + "\",\"recipientTicketCode\":\"" + to + "\"}", "UTF-8"));
    }
}
