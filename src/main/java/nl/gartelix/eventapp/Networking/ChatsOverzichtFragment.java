/*
 * Loads every chat message for the current user's ticket code, parses the JSON reply into
 * ChatMessage objects, groups them into one ChatSession per conversation partner, and shows the
 * sessions through ChatsOverzichtAdapter. onCreateView creates the empty lists, starts the
 * request, clears the chats tab badge and attaches the adapter to the list view. The request
 * callback fills chatBerichten, builds chatSessies from it, sorts each session, drops the user's
 * own session when configured, and then calls notifyDataSetChanged. chatSessies is the list object
 * the adapter reads, so it is filled and trimmed in place.
 */
package nl.gartelix.eventapp.Networking;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;

import java.util.ArrayList;
import java.util.Collections;

import nl.gartelix.eventapp.API.ProcuriosAPIHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Model.ChatMessage;
import nl.gartelix.eventapp.Model.ChatSession;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatsOverzichtFragment extends Fragment {
    /**
     * One entry per conversation partner, shared with the adapter; it is filled by the request
     * callback after the view already exists.
     */
    private ArrayList<ChatSession> chatSessies;

    /**
     * Flat list of every parsed message from the reply, before grouping into sessions.
     */
    private ArrayList<ChatMessage> chatBerichten;
    private ChatsOverzichtAdapter chatsOverzichtAdapter;
    /**
     * Used in the request path, written as receiver of every parsed message, and compared against
     * both ticket codes of each message and session.
     */
    private String currentUserTicketCode;

    private ProgressBar progressBar;
    private CoordinatorLayout coordinatorLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View chatsOverzichtView = inflater.inflate(R.layout.fragment_chats_overzicht, container, false);
        ((EventAppActivity)getActivity()).setActionBarTitle(getString(R.string.chats), true);

        progressBar = (ProgressBar) chatsOverzichtView.findViewById(R.id.progressBar);
        coordinatorLayout = (CoordinatorLayout) chatsOverzichtView.findViewById(R.id.coordinatedLayoutChatOverzicht);

        // The spinner stays visible until the callback hides it, on success, on an empty result
        // and on a parse error.
        progressBar.setVisibility(View.VISIBLE);

        // The bottom bar is looked up in the activity's layout, not in this fragment's view.
        BottomBar bottomBar = (BottomBar) getActivity().findViewById(R.id.bottom_navigation);

        // Both lists are created before the request starts because the callback writes into them.
        chatSessies = new ArrayList<ChatSession>();
        chatBerichten = new ArrayList<ChatMessage>();

        currentUserTicketCode = Helper.getCurrentTicketCode();
        // Path built from the ticket code, e.g. code "T1" gives "message/ticket_code/T1".
        String requestStringGetMessages = "message/ticket_code/" + currentUserTicketCode;
        getChatMessages().execute(requestStringGetMessages);

        // The tab at index 3 is treated as the chats tab; opening this screen clears its badge.
        BottomBarTab chatsTab = bottomBar.getTabAtPosition(3);
        chatsTab.removeBadge();

        chatsOverzichtAdapter = new ChatsOverzichtAdapter(getActivity(), chatSessies);

        ListView listView = (ListView) chatsOverzichtView.findViewById(R.id.chatoverzichtlist);
        listView.setAdapter(chatsOverzichtAdapter);

        return  chatsOverzichtView;
    }

    /**
     * Returns the handle with its callback already registered but not yet started; the caller
     * starts it with execute and the request path.
     */
    private ProcuriosAPIHandle getChatMessages() {
        ProcuriosAPIHandle api = new ProcuriosAPIHandle();
        api.RegisterCallback(new ProcuriosAPIHandle.Callback() {
            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                // A null activity means the fragment is no longer attached, so getString and the
                // Snackbar are skipped.
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onResult(String result) {
                // Same detached check as in onError; the lists and views are left untouched when
                // the fragment is gone.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing or wrong-typed "messages" key throws JSONException and ends in the
                    // catch below.
                    JSONArray berichten = jsonObject.getJSONArray("messages");

                    if (berichten != null) {
                        for (int i = 0; i < berichten.length(); i++) {
                            JSONObject onepost = berichten.getJSONObject(i);
                            final ChatMessage chatbericht = new ChatMessage();

                            // The id arrives as a string in the JSON and is parsed into a long.
                            chatbericht.id = Long.parseLong(onepost.getString("id"));
                            chatbericht.text = onepost.getString("text");
                            chatbericht.setDatetime(onepost.getString("datetime"));
                            // Every parsed message gets the current user as receiver, whatever the
                            // reply says.
                            chatbericht.receiverTicketCode = currentUserTicketCode;

                            chatbericht.senderTicketCode = onepost.getString("senderTicketCode");
                            chatbericht.senderEmailAddress = onepost.getString("senderEmailAddress");
                            chatbericht.senderFirstName = onepost.getString("senderFirstName");
                            chatbericht.senderLastName = onepost.getString("senderLastName");
                            chatbericht.senderPictureUrl = onepost.getString("senderPictureUrl");

                            chatbericht.ontvangen = true;

                            // Kept as text; the adapter counts a message as unread when this is
                            // the string "null".
                            chatbericht.readDatetime = onepost.getString("readDatetime");

                            chatBerichten.add(chatbericht);
                        }

                        // Groups messages by the other party's ticket code.
                        // indexOfSessionWithTicketCode matches either side of an existing session,
                        // so a reply joins the session its counterpart started.
                        for (int a = 0; a < chatBerichten.size(); a++){
                            ChatMessage messageToCheck = chatBerichten.get(a);

                            // Messages with the current user on both sides are removed; the index
                            // steps back so the element that shifts into slot a is not skipped,
                            // e.g. removing the item at index 2 of 5 moves the old index 3 into
                            // index 2.
                            if (messageToCheck.receiverTicketCode.equals(currentUserTicketCode) && messageToCheck.senderTicketCode.equals(currentUserTicketCode)){
                                chatBerichten.remove(messageToCheck);
                                a--;
                                continue;
                            }

                            if (messageToCheck.receiverTicketCode.equals(currentUserTicketCode)) {
                                // The first message from a new sender creates a session and fills
                                // its header fields from that message; later messages from the
                                // same sender only join its chatberichten, so the header reflects
                                // the first message in reply order.
                                int indexOfExistingChatSession = indexOfSessionWithTicketCode(messageToCheck.senderTicketCode);

                                if (indexOfExistingChatSession != -1){
                                    chatSessies.get(indexOfExistingChatSession).chatberichten.add(messageToCheck);
                                }
                                else{
                                    ChatSession newChatSession = new ChatSession();
                                    newChatSession.chatberichten.add(messageToCheck);
                                    // lastDateTime is set only when the session is created and is
                                    // not updated when later messages are added or after sorting.
                                    newChatSession.lastDateTime = messageToCheck.datetime;
                                    newChatSession.receiverTicketCode = messageToCheck.receiverTicketCode;
                                    newChatSession.senderTicketCode = messageToCheck.senderTicketCode;
                                    newChatSession.senderEmailAddress = messageToCheck.senderEmailAddress;
                                    newChatSession.senderFirstName = messageToCheck.senderFirstName;
                                    newChatSession.senderLastName = messageToCheck.senderLastName;
                                    newChatSession.lastSentText = messageToCheck.text;
                                    newChatSession.senderPictureUrl = messageToCheck.senderPictureUrl;

                                    chatSessies.add(newChatSession);
                                }
                            }
                            else if (messageToCheck.senderTicketCode.equals(currentUserTicketCode)){
                                int indexOfExistingChatSession = indexOfSessionWithTicketCode(messageToCheck.receiverTicketCode);
                                if (indexOfExistingChatSession != -1){
                                    chatSessies.get(indexOfExistingChatSession).chatberichten.add(messageToCheck);
                                }
                                else{
                                    ChatSession newChatSession = new ChatSession();
                                    newChatSession.chatberichten.add(messageToCheck);
                                    newChatSession.lastDateTime = messageToCheck.datetime;

                                    // Sender and receiver are swapped so senderTicketCode holds
                                    // the other party, matching sessions built in the branch
                                    // above; name and picture are not filled here.
                                    newChatSession.receiverTicketCode = messageToCheck.senderTicketCode;
                                    newChatSession.senderTicketCode = messageToCheck.receiverTicketCode;

                                    newChatSession.senderEmailAddress = messageToCheck.receiverEmail;
                                    newChatSession.lastSentText = messageToCheck.text;

                                    chatSessies.add(newChatSession);
                                }
                            }
                        }

                        // Runs after all messages are grouped, so each session's lastSentText
                        // comes from its latest message, not its first.
                        sortChatMessagesInSessions();

                        // An empty result hides the spinner and shows a notice, then still runs
                        // the filter and the adapter refresh below.
                        if (chatSessies.size() == 0){
                            progressBar.setVisibility(View.GONE);
                            Snackbar.make(coordinatorLayout, R.string.no_chat_sessions, Snackbar.LENGTH_LONG).show();
                        }

                        // The user's own session is removed after sorting, so sorting still sees
                        // every session.
                        filterCurrentUser();

                        // The adapter reads chatSessies directly, so this refresh is all it needs
                        // to redraw.
                        chatsOverzichtAdapter.notifyDataSetChanged();

                        progressBar.setVisibility(View.GONE);
                    } else
                        Snackbar.make(coordinatorLayout, R.string.error_Unknown, Snackbar.LENGTH_LONG).show();
                } catch (JSONException e) {
                    // Parse errors are logged to Crashlytics, the spinner is hidden and a generic
                    // error is shown; sessions built before the failure stay in the list.
                    Crashlytics.logException(e);
                    progressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                    Snackbar.make(coordinatorLayout, R.string.error_Unknown, Snackbar.LENGTH_LONG).show();

                }
            }
        });

        return api;
    }

    /**
     * Runs only when the showYourselfInList resource is false. It drops the session whose other
     * party (senderTicketCode) is the current user.
     */
    private void filterCurrentUser(){
        if (!getResources().getBoolean(R.bool.showYourselfInList)){
            // Walks from the end so removing an entry does not shift entries that are still to be
            // checked.
            for (int i = chatSessies.size() - 1; i >= 0; i--){
                ChatSession chatSession = chatSessies.get(i);

                String ticketcode = chatSession.senderTicketCode;
                if (ticketcode.equals(currentUserTicketCode)){
                    chatSessies.remove(i);
                }
            }
        }
    }

    /**
     * Sorts each session's messages with ChatMessage's own ordering and takes the last one as the
     * session's latest text; every session is created with one message, so the list is never empty
     * here.
     */
    private void sortChatMessagesInSessions(){
        for (int a = 0; a < chatSessies.size(); a++){
            ChatSession chatSession = chatSessies.get(a);
            ArrayList<ChatMessage> chatberichtenOfSession = chatSession.chatberichten;
            Collections.sort(chatberichtenOfSession);

            ChatMessage latestChatMessage = chatberichtenOfSession.get(chatberichtenOfSession.size() - 1);
            chatSession.lastSentText = latestChatMessage.text;
            chatSessies.set(a, chatSession);
        }
    }

    /**
     * Linear search returning the index of the first session whose sender or receiver ticket code
     * equals the given code, or -1 if none does; e.g. sessions for codes [A, B] and code B give 1.
     */
    private int indexOfSessionWithTicketCode(String ticketcode){
        int sessionIndex = -1;

        for (int i = 0; i < chatSessies.size(); i++){
            ChatSession tempChatSession = chatSessies.get(i);
            if (tempChatSession.senderTicketCode.equals(ticketcode) || tempChatSession.receiverTicketCode.equals(ticketcode)){
                sessionIndex = i;
                break;
            }
        }

        return sessionIndex;
    }

}
