/*
 * Shows an invite form for an event, hides each input that its boolean resource turns off, checks
 * the entered values and sends the invite through one of two API handles, picked by the
 * inviteFromProcurios resource. The target event comes from the arguments bundle. If the bundle
 * has none, the event is either fetched from getEvents/ or, in community apps, built from
 * Global.event's name. onCreateView binds the views and settles the event, and onActivityCreated
 * then wires the send button to those views. On a successful relation invite, the per-event invite
 * count is raised and saved in the "mysettings" preferences, and that count caps later sends.
 */
package nl.gartelix.eventapp.Introduce;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;

import nl.gartelix.eventapp.API.ProcuriosAPIHandle;
import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.Model.AvailableEvent;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntroduceFragment extends Fragment {
    /**
     * Each input has a label view and both are hidden together, so the two lists must stay in the
     * same order of meaning.
     */
    private TextView
            name, insertion, lastName, emailAdress, companyName, phoneNumber,
            nameLabel, insertionLabel, lastNameLabel, emailAdressLabel, companyNameLabel, phoneNumberLabel;
    private Button sendButton;
    private CoordinatorLayout coordinatorLayout;
    private ProgressBar progressBar;
    /**
     * Logged-in user, read once per view creation; the relation path takes its ticketCode and the
     * other path takes its emailAddress and eventID.
     */
    private User user;
    private ArrayList<AvailableEvent> availableEvents;
    /**
     * Event being invited to: it starts from the bundle or a default, and the getEvents/ callback
     * may replace it later. Its invite count and introducee limit decide whether a relation invite
     * is sent.
     */
    private AvailableEvent availableEvent;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View introduceView = inflater.inflate(R.layout.fragment_introduce, container, false);

        progressBar = (ProgressBar) introduceView.findViewById(R.id.progressBar);

        availableEvents = new ArrayList<>();
        user = Helper.getLoggedInUser();

        // The bundle key "AvailableEvent" is the only place an event is read from the arguments.
        Bundle bundle = this.getArguments();
        // Default instance kept when the fragment was created without an arguments bundle, or
        // with one that holds no event.
        availableEvent = new AvailableEvent();

        if (bundle != null && bundle.getParcelable("AvailableEvent") != null) {
            availableEvent = (AvailableEvent) bundle.getParcelable("AvailableEvent");
        }

        // A null naam marks the default instance, meaning no usable event came in the bundle.
        if (availableEvent == null || availableEvent.naam == null) {
            System.out.println("AvailableEvent in introducefragment == null");

            // Community apps only take the name from Global.event, so their event has no eventcode
            // or limit set here. Other apps ask the server and fix the title again in the
            // callback.
            boolean isCommunityApp = Helper.getBoolean(R.bool.isCommunityApp);
            if (!isCommunityApp) {
                getAvailableEventsViaAPI();
            } else {
                availableEvent = new AvailableEvent();
                availableEvent.naam = Global.event.name;
            }
        }

        ((EventAppActivity) getActivity()).setActionBarTitle(availableEvent.naam, true);

        coordinatorLayout = (CoordinatorLayout) introduceView.findViewById(R.id.coordinatorLayoutIntroduce);
        name = (TextView) introduceView.findViewById(R.id.firstName);
        insertion = (TextView) introduceView.findViewById(R.id.insertion);
        lastName = (TextView) introduceView.findViewById(R.id.lastName);
        emailAdress = (TextView) introduceView.findViewById(R.id.emailAddress);
        companyName = (TextView) introduceView.findViewById(R.id.companyName);
        phoneNumber = (TextView) introduceView.findViewById(R.id.telNumber);

        nameLabel = (TextView) introduceView.findViewById(R.id.firstNameLabel);
        insertionLabel = (TextView) introduceView.findViewById(R.id.insertionLabel);
        lastNameLabel = (TextView) introduceView.findViewById(R.id.lastNameLabel);
        emailAdressLabel = (TextView) introduceView.findViewById(R.id.emailAddressLabel);
        companyNameLabel = (TextView) introduceView.findViewById(R.id.companyNameLabel);
        phoneNumberLabel = (TextView) introduceView.findViewById(R.id.telNumberLabel);


        sendButton = (Button) introduceView.findViewById(R.id.uitnodigenBtn);

        // Each block hides an input and its label when its introduction flag is false. Insertion
        // also needs useNameInsertion, the same pair of flags the click handler checks before
        // reading it.
        if (!Helper.getBoolean(R.bool.introductionFirstName)){
            name.setVisibility(View.GONE);
            nameLabel.setVisibility(View.GONE);
        }

        if (!Helper.getBoolean(R.bool.introductionInsertion) || !Helper.getBoolean(R.bool.useNameInsertion )){
            insertion.setVisibility(View.GONE);
            insertionLabel.setVisibility(View.GONE);
        }

        if (!Helper.getBoolean(R.bool.introductionLastName)){
            lastName.setVisibility(View.GONE);
            lastNameLabel.setVisibility(View.GONE);
        }

        if (!Helper.getBoolean(R.bool.introductionEmail)){
            emailAdress.setVisibility(View.GONE);
            emailAdressLabel.setVisibility(View.GONE);
        }

        if (!Helper.getBoolean(R.bool.introductionPhoneNumber)){
            phoneNumber.setVisibility(View.GONE);
            phoneNumberLabel.setVisibility(View.GONE);
        }

        if (!Helper.getBoolean(R.bool.introductionCompany)){
            companyName.setVisibility(View.GONE);
            companyNameLabel.setVisibility(View.GONE);
        }

        // The bar is hidden before the view is returned, so it does not show while the getEvents/
        // fetch started above is pending.
        progressBar.setVisibility(View.GONE);
        return introduceView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Set here rather than in onCreateView's body; it relies on sendButton and the inputs
        // already bound there, since onCreateView runs first.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create new user
                Gson gson = new Gson();
                // Only fields whose flag is on are copied, using the same conditions as the
                // visibility checks, so text in a hidden input is never read.
                User invitee = new User();

                if (Helper.getBoolean(R.bool.introductionFirstName)) {
                    invitee.firstName = name.getText().toString();
                }

                if (Helper.getBoolean(R.bool.introductionInsertion) && Helper.getBoolean(R.bool.useNameInsertion )) {
                    invitee.insertion = insertion.getText().toString();
                }

                if (Helper.getBoolean(R.bool.introductionLastName)) {
                    invitee.lastName = lastName.getText().toString();
                }

                if (Helper.getBoolean(R.bool.introductionEmail)) {
                    invitee.emailAddress = emailAdress.getText().toString();
                }

                if (Helper.getBoolean(R.bool.introductionPhoneNumber)) {
                    invitee.mobilePhoneNumber = phoneNumber.getText().toString();
                }

                if (Helper.getBoolean(R.bool.introductionCompany)) {
                    invitee.companyName = companyName.getText().toString();
                }

                // Chooses the relation API (ticket-code path plus a JSON parameter) or the plain
                // invite API (all values in the query string).
                boolean inviteFromProcurios = Helper.getBoolean(R.bool.inviteFromProcurios);
                if(inviteFromProcurios){
                    ProcuriosAPIHandle APIHandle = new ProcuriosAPIHandle();
                    // The path embeds the logged-in user's ticketCode, so the invite is filed
                    // under that user's relation.
                    String requestString = "relation/ticket_code/"+user.ticketCode+"/invite";

                    // Checks run in order first name, last name, email, then company only when its
                    // input is enabled; the first empty one shows its message and nothing is sent.
                    // Phone and insertion are never required.
                    if (invitee.firstName.isEmpty()) {
                        Snackbar.make(coordinatorLayout, getString(R.string.enter_firstname), Snackbar.LENGTH_LONG).show();
                    } else if (invitee.lastName.isEmpty()) {
                        Snackbar.make(coordinatorLayout, getString(R.string.enter_lastname), Snackbar.LENGTH_LONG).show();
                    } else if (invitee.emailAddress.isEmpty()) {
                        Snackbar.make(coordinatorLayout, getString(R.string.enter_email), Snackbar.LENGTH_LONG).show();
                    } else if (Helper.getBoolean(R.bool.introductionCompany) && invitee.companyName.isEmpty()) {
                        Snackbar.make(coordinatorLayout,getString(R.string.company_name), Snackbar.LENGTH_LONG).show();
                    } else {

                        // Any field left null is dropped from the object, because JSONObject.put
                        // with a null value removes the key.
                        JSONObject subpostMessage = new JSONObject();
                        try {
                            subpostMessage.put("firstName", invitee.firstName);
                            subpostMessage.put("lastName", invitee.lastName);
                            subpostMessage.put("mobilePhoneNumber", invitee.mobilePhoneNumber);
                            subpostMessage.put("emailAddress", invitee.emailAddress);
                            subpostMessage.put("insertion", invitee.insertion);
                            subpostMessage.put("companyName", invitee.companyName);
                            subpostMessage.put("jobTitle", invitee.jobTitle);
                            subpostMessage.put("gender", invitee.gender);
                            subpostMessage.put("isVisible", invitee.isVisible);
                            subpostMessage.put("branche", invitee.branche);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String relationData = subpostMessage.toString();
                        System.out.println("RELATION: "+relationData);
                        // The whole JSON text becomes one form parameter named relationData, and
                        // getEncodedQuery percent-encodes it, so for example '{' is sent as %7B.
                        Uri.Builder builder = new Uri.Builder().appendQueryParameter("relationData", subpostMessage.toString());
                        String query = builder.build().getEncodedQuery();
                        System.out.println("INTRO QUERY: "+query);


                        // The callback is registered before execute is reached, so a reply cannot
                        // arrive with no listener.
                        APIHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {

                            @Override
                            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                                // getString needs an attached fragment, so a reply after the
                                // screen closed is dropped.
                                if (getActivity() == null) {
                                    return;
                                }
                                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                            }

                            @Override
                            public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage) {
                                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
                            }

                            @SuppressLint("ApplySharedPref")
                            @Override
                            public void onResult(String result) {
                                System.out.println("heyy:" + result);
                                // Inputs are cleared before the snackbar, which still uses
                                // invitee, so the name shown is the one just invited.
                                emptyFields();

                                SharedPreferences settings = MainApplication.getContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();

                                // The count is raised only on success and saved as text under
                                // "uitnodigingen" plus the eventcode; a count of 2 is stored as
                                // "2".
                                availableEvent.aantalUitgenodigd++;

                                editor.putString("uitnodigingen" + availableEvent.eventcode, "" + availableEvent.aantalUitgenodigd);
                                System.out.println(availableEvent.aantalUitgenodigd + "; ");
                                // commit writes synchronously, so the new count is on disk before
                                // the snackbar shows; ApplySharedPref suppresses the lint hint to
                                // use apply.
                                editor.commit();

                                // The invite is counted above even when the screen was left before
                                // this reply came.
                                if (getActivity() == null) {
                                    return;
                                }
                                Snackbar.make(coordinatorLayout, invitee.getFullName() + " " + getString(R.string.introduce_invited), Snackbar.LENGTH_LONG).show();
                            }
                        });
                            // The limit string is parsed at send time. For example, a limit of "3"
                            // with 3 already invited skips execute and shows not_send_invite,
                            // while 2 invited lets the request go out.
                            int maxIntroduces = Integer.parseInt(availableEvent.aantalintroducees);
                            if (maxIntroduces > availableEvent.aantalUitgenodigd) {
                                APIHandle.execute(requestString, query);
                            } else {
                                Snackbar.make(coordinatorLayout, R.string.not_send_invite, Snackbar.LENGTH_LONG).show();
                                System.out.println("availableevent.aantaluitgenodigd:" + availableEvent.aantalUitgenodigd);
                            }
                        }
                } else {
                    // Check input values
                    if (invitee.firstName.isEmpty()) {
                        Snackbar.make(coordinatorLayout, getString(R.string.enter_firstname), Snackbar.LENGTH_LONG).show();
                    } else if (invitee.lastName.isEmpty()) {
                        Snackbar.make(coordinatorLayout, getString(R.string.enter_lastname), Snackbar.LENGTH_LONG).show();
                    } else if (invitee.emailAddress.isEmpty()) {
                        Snackbar.make(coordinatorLayout, getString(R.string.enter_email), Snackbar.LENGTH_LONG).show();
                    } else if (Helper.getBoolean(R.bool.introductionCompany) && invitee.companyName.isEmpty()) {
                        Snackbar.make(coordinatorLayout,getString(R.string.company_name), Snackbar.LENGTH_LONG).show();
                    } else {
                        // The plain invite path has no local limit or counter; only the server's
                        // reply decides the outcome.
                        SbApiHandle APIHandle = new SbApiHandle();
                        // Text values are passed through Uri.encode so characters like '&' or
                        // spaces cannot split the query. eventID is appended as is: the event the
                        // screen was opened for, else the user's event.
                        String requestString = "inviteIntroducee/?emailAddress=" + Uri.encode(invitee.emailAddress) + "&firstName=" + Uri.encode(invitee.firstName) + "&insertion=" + Uri.encode(invitee.insertion) + "&lastName=" + Uri.encode(invitee.lastName) + "&sender_emailaddress=" + Uri.encode(user.emailAddress) + "&eventID=" + (availableEvent.eventcode != null ? availableEvent.eventcode : user.eventID);
                        // Registered before execute, like the relation path.
                        APIHandle.RegisterCallback(new SbApiHandle.Callback() {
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
                                // Here the detach check comes first, so the inputs are kept if the
                                // screen is gone; the result text itself is not read.
                                if (getActivity() == null) {
                                    return;
                                }
                                emptyFields();
                                // Only the first name is shown, unlike the full name on the
                                // relation path.
                                Snackbar.make(coordinatorLayout, invitee.firstName + " " + getString(R.string.introduce_invited), Snackbar.LENGTH_LONG).show();
                            }
                        });
                        // The request path alone carries every value; no body is sent.
                        APIHandle.execute(requestString);
                    }
                }
            }
        });
    }

    /**
     * Requests getEvents/ and keeps the entry whose eventcode equals Helper.getCurrentEventID().
     * If several entries match, the last one wins, and if none match, availableEvent and the title
     * stay as they were.
     */
    @NonNull
    private void getAvailableEventsViaAPI() {
        SbApiHandle sbApiHandler = new SbApiHandle();
        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                // The error code is shown through its string form, as there is no API message in
                // this case.
                Snackbar.make(coordinatorLayout, "" + e, Snackbar.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(SbApiHandle.errorCode e, String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResult(String result) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    // The reply must be an object with an "events" array; any other shape lands in
                    // the JSONException handler.
                    JSONArray events = new JSONObject(result).getJSONArray("events");
                    if (events != null) {

                        for (int u = 0; u < events.length(); u++) {

                            JSONObject oneEvent = events.getJSONObject(u);
                            AvailableEvent event = new AvailableEvent();
                            // A missing key throws, which ends the loop early but keeps any match
                            // already stored.
                            if (Helper.getCurrentEventID().equals(oneEvent.getString("eventcode"))) {
                                event.naam = oneEvent.getString("naam");
                                event.datum = oneEvent.getString("datum");
                                event.content = oneEvent.getString("content");
                                event.eventcode = oneEvent.getString("eventcode");
                                // The limit is kept as a string and only parsed when an invite is
                                // sent.
                                event.aantalintroducees = oneEvent.getString("aantalintroducees");

                                // The title is refreshed with each match, so the screen shows the
                                // server's event name.
                                availableEvent = event;
                                ((EventAppActivity) getActivity()).setActionBarTitle(availableEvent.naam, true);
                            }
                        }
                        // The progress bar is hidden once the scan finishes, whether or not an
                        // event matched.
                        progressBar.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        // Called from onCreateView after the callback is set; the reply may come after the view is
        // shown, and the callback then updates availableEvent.
        sbApiHandler.execute("getEvents/");
    }

    /**
     * Clears all six inputs, hidden ones included. It uses the views bound in onCreateView, so it
     * must run while that view still exists.
     */
    private void emptyFields() {
        name.setText("");
        insertion.setText("");
        lastName.setText("");
        emailAdress.setText("");
        companyName.setText("");
        phoneNumber.setText("");
    }
}
