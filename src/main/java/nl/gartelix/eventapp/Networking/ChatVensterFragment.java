/*
 * Shows one chat conversation between the logged-in user and another party, keeps it current by
 * polling, and sends new messages. onCreateView reads the ChatSession from the arguments and
 * orders its codes so senderTicketCode is the other party. It then fetches the user's messages to
 * that party into ownChatMessages, starts the refresh timer and binds allChatMessages to a
 * ChatVensterAdapter. Each tick fetches all messages for the user's code, keeps those between the
 * two codes, appends ownChatMessages and sorts. Sending adds the message locally, then posts it
 * and a push request. onPause cancels the timer and onResume restarts it through
 * Global.setRefreshTimer.
 */
package nl.gartelix.eventapp.Networking;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import nl.gartelix.eventapp.API.ProcuriosAPIHandle;
import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.Model.ChatMessage;
import nl.gartelix.eventapp.Model.ChatSession;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;
import nl.gartelix.eventapp.Utils.JSONHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alle chatberichten staan in het chatvenster
 */


public class ChatVensterFragment extends Fragment {

    private EditText chatText;
    private ChatSession chatSession;
    /**
     * ownChatMessages holds the user's own messages to the other party and is kept across
     * refreshes. allChatMessages is the adapter's list and is rebuilt on every refresh from the
     * filtered fetch plus ownChatMessages.
     */
    private ArrayList<ChatMessage> ownChatMessages,allChatMessages;
    private ProgressBar progressBar;
    private User user;
    /**
     * After the swap in onCreateView, otherUserTicketCode equals chatSession.senderTicketCode.
     * Together with currentUserTicketCode it forms the pair the refresh filter accepts.
     */
    private String currentUserTicketCode,otherUserTicketCode;
    private Timer refreshtimer;
    private ChatVensterAdapter chatVensterAdapter;
    private CoordinatorLayout coordinatorLayout;
    private TimerTask doAsynchronousTask;
    /**
     * Interval between refresh ticks in milliseconds, that is six seconds.
     */
    public static final int REFRESH_TIME = 6000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View chatvensterview = inflater.inflate(R.layout.fragment_chat_venster, container, false);
        progressBar = chatvensterview.findViewById(R.id.progressBar);


        ownChatMessages = new ArrayList<>();
        // Must be set before refreshMessagesfunc runs, which schedules the timer only while this
        // flag is true.
        Global.setRefreshTimer = true;

        // The arguments must hold a ChatSession under the key chatsessie, because the next line
        // dereferences it.
        chatSession = getArguments().getParcelable("chatsessie");
        System.out.println(" opening chat with: chatsession.sendertickecode =" + chatSession.senderTicketCode);

        currentUserTicketCode = Helper.getCurrentTicketCode();


        Button sendChatMessage = chatvensterview.findViewById(R.id.sendChat);
        coordinatorLayout = chatvensterview.findViewById(R.id.coordinatedLayoutChatVenster);
        chatText = chatvensterview.findViewById(R.id.chattext);
        allChatMessages = new ArrayList<>();
        // When the session carries messages, that list object itself becomes allChatMessages, so
        // later clears and refills change the session's list too.
        if (chatSession.chatberichten != null){
            allChatMessages = chatSession.chatberichten;
        }

        if (chatSession.senderFirstName != null) {
            ((EventAppActivity) getActivity()).setActionBarTitle(chatSession.senderFirstName + " " + chatSession.senderLastName, true);
        } else {
            ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.chat_dialog), true);
        }

        user = Helper.getLoggedInUser();

        // This ensures senderTicketCode names the other party. Later requests (sent_to,
        // recipientTicketCode), outgoing messages and the refresh filter take their address from
        // it.
        if (chatSession.senderTicketCode.equals(currentUserTicketCode)) {
            System.out.println("FREAKING WRONG SO FLIP============================");
            // Example: the sender is the user's own code U and the receiver O. After the swap the
            // sender is O and the receiver U.
            chatSession.senderTicketCode = chatSession.receiverTicketCode;
            chatSession.receiverTicketCode = currentUserTicketCode;
        }
        otherUserTicketCode = chatSession.senderTicketCode;


        // Its callback clears and refills ownChatMessages from the response and merges them into
        // allChatMessages.
        getSelfSendMessages();



        // Schedules the first fetch with no delay, then one every REFRESH_TIME.
        refreshMessagesfunc();

        sendChatMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChatMessage();
            }
        });


        // The adapter gets the allChatMessages reference, so every later change to that list shows
        // after notifyDataSetChanged.
        chatVensterAdapter= new ChatVensterAdapter(getActivity(),allChatMessages,currentUserTicketCode);

        ListView listView = chatvensterview.findViewById(R.id.chatlijst);
        // TRANSCRIPT_MODE_ALWAYS_SCROLL scrolls to the last row whenever the data changes, so new
        // messages come into view.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(chatVensterAdapter);

        progressBar.setVisibility(View.GONE);

        return chatvensterview;
    }

    /**
     * chatbericht wordt verzonden, dit gebeurd met de API op de server.
     */
    private void sendChatMessage() {
        // Empty input sends nothing.
        if (chatText.getText().toString().length() > 0) {

            final ChatMessage chatMessage = new ChatMessage();
            chatMessage.text = chatText.getText().toString();
            String sendText = chatMessage.text;
            chatMessage.ontvangen = false;
            chatMessage.senderTicketCode = currentUserTicketCode;
            // The receiver is the other party, taken from senderTicketCode after the swap in
            // onCreateView.
            chatMessage.receiverTicketCode = chatSession.senderTicketCode;
            chatMessage.receiverEmail = chatSession.senderEmailAddress;
            chatMessage.senderPictureUrl = user.pictureUrl;
            chatMessage.senderFirstName =user.firstName;
            chatMessage.senderLastName = user.lastName;
            chatMessage.senderEmailAddress = user.emailAddress;
            chatMessage.datetime = new Date();


            System.out.println("date:" + chatMessage.datetime);

            // Adding to ownChatMessages too keeps the message on screen. Each refresh clears
            // allChatMessages and re-adds only the filtered fetch plus ownChatMessages.
            ownChatMessages.add(chatMessage);
            allChatMessages.add(chatMessage);
            Collections.sort(ownChatMessages);
            Collections.sort(allChatMessages);
            // The list is updated and redrawn before any request goes out, so the message appears
            // without waiting for the server.
            chatVensterAdapter.notifyDataSetChanged();
            chatText.setText("");



            // Built from sendText, which was captured before the input field was cleared above.
            JSONObject subpostMessage = getJSONForSendingMessage(sendText);


            String username = user.getFullName();



                // The push text is the sender's full name, a colon and the message, sent to the
                // other party's email address. It goes out before, and apart from, the check
                // below.
                sendPushViaAPI(username + ": " + chatMessage.text, chatSession.senderEmailAddress);



            // With current code X the path reads message/ticket_code/X/send.
            String sentMessageRequestString = "message/ticket_code/" +currentUserTicketCode;
            sentMessageRequestString += "/send";

            // appendQueryParameter encodes the JSON, so getEncodedQuery gives messageData=<encoded
            // JSON> ready to pass with the request.
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("messageData", subpostMessage.toString());
            String query = builder.build().getEncodedQuery();


            ProcuriosAPIHandle sentMessageAPIHandle = sentMessage();

            // The message request is executed only when the session's sender code differs from the
            // current user's code.
            if (chatSession.senderTicketCode.equals(Helper.getCurrentTicketCode())) {
                System.out.println("SELFMESSAGE VOORKOMEN");
            } else {

                sentMessageAPIHandle.execute(sentMessageRequestString, query);



            }

        }
    }




    /**
     * Builds an object with text and recipientTicketCode for the send request. The replace turns
     * each two-character sequence backslash-n into a real newline, so a typed a\nb becomes two
     * lines. On JSONException the stack trace is printed and the object is returned with whatever
     * was put so far.
     */
    @NonNull
    private JSONObject getJSONForSendingMessage(String sendText) {
        JSONObject subpostMessage = new JSONObject();
        try {

            subpostMessage.put("text", sendText.replace("\\n", "\n"));
            subpostMessage.put("recipientTicketCode", chatSession.senderTicketCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return subpostMessage;
    }

    /**
     * Returns a new handle whose callbacks report errors in a Snackbar and hide the progress bar
     * on success. The caller must still execute it.
     */
    private ProcuriosAPIHandle sentMessage(){
        ProcuriosAPIHandle apiHandle = new ProcuriosAPIHandle();
        apiHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                // getString needs an attached fragment; once the fragment is detached, the error
                // is dropped.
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
                System.out.println("setntMessageResult -------------------:" + result);
                progressBar.setVisibility(View.GONE);
            }
        });

        return apiHandle;
    }



    /**
     * Fetches the current user's messages to the other party, with path
     * message/ticket_code/<current>/sent_to/<other>, and makes them ownChatMessages.
     */
    private void getSelfSendMessages() {
        System.out.println(" welke is null: + " + currentUserTicketCode + chatSession.senderTicketCode);
        String requestStringGetSentMessages = "message/ticket_code/" + currentUserTicketCode;
        requestStringGetSentMessages += "/sent_to/" + chatSession.senderTicketCode;
        System.out.println("getSentMessages sentto: " + chatSession.senderTicketCode);
        ProcuriosAPIHandle apiHandle = new ProcuriosAPIHandle();
        apiHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                System.out.println(" HIER DANNNNNN " + e.toString());
            }

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();

            }

            @Override
            public void onResult(String result) {
                System.out.println("getSelfSendMessages:" + result);
                try {
                    // optJSONArray gives null when messages is missing or not an array.
                    // ownChatMessages is still cleared, but then nothing is merged or redrawn.
                    JSONArray sentMessages = new JSONObject(result).optJSONArray("messages");

                    ownChatMessages.clear();

                    System.out.println(" sentMessages.length():" + (sentMessages != null ? sentMessages.length() : 0));
                    if (sentMessages != null) {

                        for (int i = 0; i < sentMessages.length(); i++) {
                            JSONObject onepost = sentMessages.getJSONObject(i);

                            ChatMessage chatbericht = new ChatMessage();

                            chatbericht.id = Long.parseLong(onepost.getString("id"));

                            chatbericht.text = onepost.getString("text");
                            chatbericht.setDatetime(onepost.getString("datetime"));
                            // The receiver is not read from the JSON: every message from this
                            // request went to the other party, so that code is set directly.
                            chatbericht.receiverTicketCode = chatSession.senderTicketCode;
                            chatbericht.senderTicketCode = onepost.getString("senderTicketCode");

                            System.out.println("chatbericht.receiver" +chatbericht.receiverTicketCode + ";;;;; chatbericht.senderticketcode" + chatbericht.senderTicketCode);
                            chatbericht.senderEmailAddress = onepost.getString("senderEmailAddress");
                            chatbericht.senderFirstName = onepost.getString("senderFirstName");
                            chatbericht.senderLastName = onepost.getString("senderLastName");
                            chatbericht.senderPictureUrl = onepost.getString("senderPictureUrl");
                            chatbericht.ontvangen = true;
                            chatbericht.readDatetime  = onepost.getString("readDatetime");


                            ownChatMessages.add(chatbericht);

                        }

                        Collections.sort(ownChatMessages);
                        // Merged into allChatMessages and sorted, since the adapter compares each
                        // row with the one before it.
                        allChatMessages.addAll(ownChatMessages);
                        Collections.sort(allChatMessages
                        );
                        chatVensterAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {

                    // A parse error is logged to Crashlytics and shown as a generic error. By then
                    // ownChatMessages may hold only the messages parsed before the failure.
                    Crashlytics.logException(e);
                    progressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                    System.out.println(" IN DE  TRY AGAIN DING");
                    Snackbar.make(coordinatorLayout,R.string.error_Unknown,Snackbar.LENGTH_LONG).show();
                }


            }
                             }
        );
        apiHandle.execute(requestStringGetSentMessages);
    }



    /**
     * TimerTask runs on the timer's thread. handler.post moves the fetch to the thread that
     * created the handler, the one running onCreateView. Global.doneLoadingRefresh gates the
     * fetches: it is set to false as a fetch starts and back to true when the fetch has ended,
     * parsed or failed. Until then, ticks start no new request.
     */
    public void refreshMessagesfunc(){
        final Handler handler = new Handler();
        // A new Timer is made on each call. A cancelled Timer cannot schedule again, so after
        // onPause cancels it, onResume calls this method anew.
        refreshtimer = new Timer();
        doAsynchronousTask =  new TimerTask() {

            @Override

            public void run() {

                handler.post(new Runnable() {

                    public void run() {

                        System.out.println("TESATTEN" + Global.doneLoadingRefresh);
                        if (Global.doneLoadingRefresh) {
                            getChatMessages();
                            Global.doneLoadingRefresh=false;
                        }
                    }

                });
            }};

        // Scheduling depends on the flag, which onCreateView and onResume both set true before
        // calling.
        if (Global.setRefreshTimer) {
            refreshtimer.schedule(doAsynchronousTask,0,REFRESH_TIME);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // onCreateView has already started the timer; after a pause it is started anew.
        if (!Global.setRefreshTimer) {
            Global.setRefreshTimer = true;
            refreshMessagesfunc();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The task and refreshtimer with its thread are cancelled. With the flag false, onResume
        // starts a new timer.
        doAsynchronousTask.cancel();
        refreshtimer.cancel();
        Global.setRefreshTimer = false;
    }

    /**
     * Fetches every message for the current user's code, not only this conversation; the filter
     * below narrows the result to the two codes.
     */
    private void getChatMessages() {
        String requestStringGetMessages = "message/ticket_code/" + currentUserTicketCode;


        ProcuriosAPIHandle apiHandle = new ProcuriosAPIHandle();
        apiHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                // The gate flag is reset before the detached check, so polling resumes even when
                // no Snackbar can be shown.
                Global.doneLoadingRefresh = true;
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage) {
                Global.doneLoadingRefresh = true;
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onResult(String result) {
                ArrayList<ChatMessage> tempChatMessages = new ArrayList<>();

                try {


                    // getJSONArray throws when messages is missing, which lands in the catch
                    // below.
                    JSONArray receivedMessages = new JSONObject(result).getJSONArray("messages");

                    if (receivedMessages != null) {

                        for (int i = 0; i < receivedMessages.length(); i++) {
                            JSONObject onepost = receivedMessages.getJSONObject(i);

                            // JSONHelper builds each message, given the current user's code.
                            ChatMessage chatbericht = JSONHelper.getChatMessageByJSON(onepost,currentUserTicketCode);
                            tempChatMessages.add(chatbericht);

                        }

                        // Cleared only once the whole response has parsed, so after a JSON error
                        // the messages shown stay.
                        allChatMessages.clear();

                        for (int i = 0; i < tempChatMessages.size();i++){
                            boolean receiverCorrect =false, senderCorrect = false;
                            ChatMessage currentChatMessage = tempChatMessages.get(i);
                            // Example with user U and other party O: O to U and U to O pass, and
                            // so does U to U, since both codes are in the pair. A message between
                            // U and any third code fails.
                            if (currentChatMessage.receiverTicketCode.equals(currentUserTicketCode) || currentChatMessage.receiverTicketCode.equals(otherUserTicketCode)) {
                                receiverCorrect = true;
                            }
                            if (currentChatMessage.senderTicketCode.equals(currentUserTicketCode) || currentChatMessage.senderTicketCode.equals(otherUserTicketCode)){
                                senderCorrect = true;
                            }

                            if ( receiverCorrect &&  senderCorrect){ // zowel de receiver als senderticketcode zitten dan in de ticketcodes -> chatbericht is uit deze chatvenster
                                    allChatMessages.add(currentChatMessage);
                            }
                        }
                        System.out.println("allchatmessages:" + allChatMessages.size());

                        // ownChatMessages is appended after the filter, so the locally sent
                        // messages and those from getSelfSendMessages appear on every refresh.
                        allChatMessages.addAll(ownChatMessages);
                        System.out.println(" adding: " + ownChatMessages.size());
                        Collections.sort(allChatMessages);
                        chatVensterAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        // Reopens the gate only after a successful rebuild; the catch below
                        // reopens it after a parse error.
                        Global.doneLoadingRefresh = true;

                    } else {
                        Snackbar.make(coordinatorLayout, R.string.error_Unknown, Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    progressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                    Snackbar.make(coordinatorLayout, R.string.error_Unknown, Snackbar.LENGTH_LONG).show();
                    Global.doneLoadingRefresh = true;
                }
            }
        });
        apiHandle.execute(requestStringGetMessages);


    }


    /**
     * Sends message and emailaddress as an encoded query to sendChatPushMessage/ through
     * SbApiHandle. The result is only printed, and errors show a Snackbar while the fragment is
     * attached.
     */
    public void sendPushViaAPI(String message, String email){
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("message", message);
        builder.appendQueryParameter("emailaddress",email);
        String queryString = builder.build().getEncodedQuery();

        System.out.println("wtf? oki");

        SbApiHandle sbApiHandler = new SbApiHandle();


        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();

            }

            @Override
            public void onError(SbApiHandle.errorCode e, String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onResult(String result) {
                System.out.println(" result sendpushviaapi" + result);
            }
        });

        sbApiHandler.execute("sendChatPushMessage/", queryString);
    }
}
