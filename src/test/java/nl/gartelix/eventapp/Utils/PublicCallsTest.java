/*
 * Calls the three API handle classes and the JSON and Helper utilities directly against the test
 * backend. Every handle callback adds one line to replies, cutting long bodies down to a marker
 * word. Tests then wait for the list to reach the number of calls they started and compare
 * strings, so that count must change whenever a call is added or removed. The tests cover how
 * getEventInfo switches on Global.isSubEvent, RegisterUserToTimeline, the error rule each handle
 * keeps, a stopped backend, and reading guests and chat messages.
 */
package nl.gartelix.eventapp.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import nl.gartelix.eventapp.API.GoogleMapsApiHandle;
import nl.gartelix.eventapp.API.ProcuriosAPIHandle;
import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.Model.ChatMessage;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;

public class PublicCallsTest extends AppTestBase {

    /**
     * Filled from callbacks as replies come in, in no fixed order; JUnit makes a new test instance
     * for each method, so every test starts with an empty list.
     */
    private final List<String> replies = new ArrayList<>();

    @Test
    public void eventInfoLoadsTheCurrentEventAndANewUserReachesTheTimeline() {
        // With isSubEvent set and subEventID "1001", getEventInfo fills only Global.event with
        // that sub event and leaves mainEvent null.
        Global.isSubEvent = true;
        Global.subEventID = "1001";
        APIHelper.getEventInfo(startLogin());
        waitFor("the sub event", () -> Global.event != null);
        assertEquals("Workshop Day #workshopday2030", Global.event.name + " #" + Global.event.hasthtag);
        assertNull(Global.mainEvent);

        Global.isSubEvent = false;
        // With isSubEvent cleared, the same call fills mainEvent, and event ends up as the same
        // object.
        APIHelper.getEventInfo(startLogin());
        waitFor("the community event", () -> Global.mainEvent != null);
        assertEquals("Community Day 2030", Global.mainEvent.name);
        assertEquals(Global.mainEvent, Global.event);

        // Registering ticket code CARLA1002 for event 1002 adds a "newuser" entry with the user's
        // full name to that event's timeline.
        APIHelper.RegisterUserToTimeline("CARLA1002", "1002");
        waitFor("the new user on the timeline", () -> post("sb/getTimeline/", "eventcode=1002").contains("\"what\":\"newuser\""));
        assertTrue(post("sb/getTimeline/", "eventcode=1002").contains("\"FullName\":\"Carla van den Berg\""));
    }

    @Test
    public void eachHandleKeepsItsOwnErrorRule() {
        // The maps handle takes a full URL, so the base URLs are read from resources; sb and pro
        // take paths relative to their own base.
        String base = RuntimeEnvironment.getApplication().getString(R.string.SBAPI_BaseURL);
        String proBase = RuntimeEnvironment.getApplication().getString(R.string.ProcuriosAPI_BaseURL);
        // GoogleMapsApiHandle: a full URL; as SbApiHandle, a reply without "error" or with "error": null is a
        // result, an error text is an error.
        maps(base + "getEvents/");
        maps(proBase + "relation/ticket_code/ANNA1000");
        maps(proBase + "relation/ticket_code/NOPE");
        // SbApiHandle: an error text is an error, no error is a result.
        sb("getInfoEvent/", "eventcode=999");
        sb("getEvents/", "");
        // ProcuriosAPIHandle: any reply with "error" is a result; the callers find the data missing.
        pro("relation/ticket_code/NOPE");
        // Six calls are started (three maps, two sb, one pro). Because the replies arrive in any
        // order, the checks below use contains.
        waitFor("the replies", () -> replies.size() == 6);

        assertTrue(replies.contains("maps result Workshop Day"));
        assertTrue(replies.contains("maps result Anna"));
        assertTrue(replies.contains("maps API_ERROR Unknown ticket code: NOPE"));
        assertTrue(replies.contains("sb API_ERROR Unknown event: 999"));
        assertTrue(replies.contains("sb result Workshop Day"));
        assertTrue(replies.contains("pro result {\"error\":\"Unknown ticket code: NOPE\"}"));
    }

    @Test
    public void aServerOutOfReachIsOneErrorOnTheMainThread() {
        // With the backend stopped, each handle is expected to report through its one-argument
        // onError, which adds the thread suffix.
        backend.stop();
        maps(RuntimeEnvironment.getApplication().getString(R.string.SBAPI_BaseURL) + "getEvents/");
        sb("getEvents/", "");
        pro("relation/ticket_code/ANNA1000");
        waitFor("the replies", () -> replies.size() == 3);
        waitForRequests();

        // Strips the handle name up to the first space and removes duplicates, so a single element
        // shows that all three reported the same code on the main thread.
        assertEquals("[HTTP_FAIL on the main thread]", replies.stream().map(reply -> reply.substring(reply.indexOf(' ') + 1))
                .distinct().collect(java.util.stream.Collectors.toList()).toString());
        // Checked again after the requests settle, so no call reports a second error.
        assertEquals(3, replies.size());
    }

    @Test
    public void helpersReadGuestsMessagesAndTheCurrentEventAndTicketCode() throws Exception {
        // The form body is the URL-encoded messageData JSON with a text and a recipient ticket
        // code, so there is a message to read back below.
        post("pro/message/ticket_code/ANNA1000/send", "messageData=%7B%22text%22%3A%22Hi%22%2C%22recipientTicketCode%22%3A%22CARLA1000%22%7D");
        JSONObject guestList = new JSONObject(post("pro/guest_list/ticket_code/ANNA1000", ""));
        JSONArray guests = guestList.getJSONArray("guestListData");
        List<String> read = new ArrayList<>();
        for (int i = 0; i < guests.length(); i++) {
            // Each guest is read together with the whole reply, which supplies the favourite and
            // member flags checked below.
            User guest = JSONHelper.getUserByJSON(guests.getJSONObject(i), guestList);
            read.add(guest.ticketCode + " " + guest.eventID + (guest.isFavourite ? " favourite" : "") + (guest.isVazoMember ? " member" : ""));
        }
        assertEquals("[ANNA1000 1000 member, BRAM1000 1000 favourite member, CARLA1000 1000]", read.toString());

        JSONObject message = new JSONObject(post("pro/message/ticket_code/CARLA1000", "")).getJSONArray("messages").getJSONObject(0);
        ChatMessage received = JSONHelper.getChatMessageByJSON(message, "CARLA1000");
        // An unread message has a null readDatetime.
        assertEquals("Hi ANNA1000>CARLA1000 unread:null", received.text + " " + received.senderTicketCode + ">"
                + received.receiverTicketCode + " unread:" + received.readDatetime);
        assertEquals(message.getLong("id"), received.id);
        // The parsed date must format back to the server's text in the yyyy-MM-dd HH:mm:ss
        // pattern.
        assertEquals(message.getString("datetime"), new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(received.getDatetime()));

        Global.communityEventTicketCode = "ANNA1000";
        Global.subEventTicketCode = "ANNA1001";
        Global.subEventID = "1001";
        // With isSubEvent false, the helpers give the community event id and community ticket
        // code.
        assertEquals("1000 ANNA1000", Helper.getCurrentEventID() + " " + Helper.getCurrentTicketCode());
        Global.isSubEvent = true;
        // With isSubEvent true, the helpers switch to subEventID and subEventTicketCode.
        assertEquals("1001 ANNA1001", Helper.getCurrentEventID() + " " + Helper.getCurrentTicketCode());

        // One full address counts as admin, and so does any address at the second domain, but that
        // domain with more appended does not.
        assertTrue(Helper.isUserAdmin("anna@firstagency.example"));
        assertTrue(Helper.isUserAdmin("someone@secondagency.example"));
        assertFalse(Helper.isUserAdmin("bram@example.com"));
        assertFalse(Helper.isUserAdmin("someone@secondagency.example.org"));
    }

    private static String onWhichThread() {
        // Tells whether a callback ran on the main looper, for the HTTP failure checks.
        return Looper.myLooper() == Looper.getMainLooper() ? " on the main thread" : " off the main thread";
    }

    private void maps(String url) {
        GoogleMapsApiHandle handle = new GoogleMapsApiHandle();
        handle.RegisterCallback(new GoogleMapsApiHandle.Callback() {
            public void onResult(String result) {
                // Long bodies are cut to the marker word they contain, and any other body is kept
                // whole.
                replies.add("maps result " + (result.contains("Workshop Day") ? "Workshop Day" : result.contains("Anna") ? "Anna" : result));
            }

            public void onError(GoogleMapsApiHandle.errorCode error, String errorMessage) {
                replies.add("maps " + error + " " + errorMessage);
            }

            public void onError(GoogleMapsApiHandle.errorCode error) {
                replies.add("maps " + error + onWhichThread());
            }
        });
        handle.execute(url);
    }

    private void sb(String path, String body) {
        SbApiHandle handle = new SbApiHandle();
        handle.RegisterCallback(new SbApiHandle.Callback() {
            public void onResult(String result) {
                replies.add("sb result " + (result.contains("Workshop Day") ? "Workshop Day" : result));
            }

            public void onError(SbApiHandle.errorCode error, String errorMessage) {
                replies.add("sb " + error + " " + errorMessage);
            }

            public void onError(SbApiHandle.errorCode error) {
                replies.add("sb " + error + onWhichThread());
            }
        });
        // Unlike maps, this handle takes a path and a form body.
        handle.execute(path, body);
    }

    private void pro(String path) {
        ProcuriosAPIHandle handle = new ProcuriosAPIHandle();
        handle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
            public void onResult(String result) {
                // Trimmed so that whitespace around the body does not enter the compared string.
                replies.add("pro result " + result.trim());
            }

            public void onError(ProcuriosAPIHandle.procuriosErrorCode error, String errorMessage) {
                replies.add("pro " + error + " " + errorMessage);
            }

            public void onError(ProcuriosAPIHandle.procuriosErrorCode error) {
                replies.add("pro " + error + onWhichThread());
            }
        });
        handle.execute(path);
    }
}
