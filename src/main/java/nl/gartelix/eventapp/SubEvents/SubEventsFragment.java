/*
 * Lists the sub-events that Procurios returns for the logged-in user and switches the app to the
 * one chosen. Creating the view asks Procurios for these sub-events. A non-community app with
 * exactly one opens it at once. Otherwise the SB event list is fetched, and compareLists puts the
 * Procurios entries whose eventId matches an SB eventcode into registeredEvents, the list the
 * adapter shows. A tap or the auto-pick goes through getNewEvent, which loads details from SB,
 * saves event and user to SharedPreferences and updates static Global fields, OneSignal tags and
 * the activity.
 */
package nl.gartelix.eventapp.SubEvents;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.onesignal.OneSignal;

import java.util.ArrayList;

import nl.gartelix.eventapp.API.ProcuriosAPIHandle;
import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.Model.AvailableEvent;
import nl.gartelix.eventapp.Model.Event;
import nl.gartelix.eventapp.Model.SmallEvent;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.APIHelper;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubEventsFragment extends Fragment{
    /**
     * Set from Helper.getLoggedInUser in onCreateView. Its emailAddress builds the Procurios
     * request, and its eventID is overwritten when a sub-event is opened before the user is saved
     * again.
     */
    private User user;

    /**
     * Sub-events from the Procurios response, refilled on each result that parses as an object
     * with a ticketCodes array.
     */
    private ArrayList<SmallEvent> procuriousEvents = new ArrayList<>();
    /**
     * Events from SB getEvents, replaced as a whole only after every entry of a response has
     * parsed.
     */
    private ArrayList<AvailableEvent> availableEventsSB = new ArrayList<>();

    /**
     * The same list object the adapter reads, so it is cleared and refilled in place, never
     * reassigned.
     */
    private ArrayList<SmallEvent> registeredEvents = new ArrayList<>();


    private SubEventsAdapter adapter;
    private ListView eventsList;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Built anew from each getInfoEvent result before it is stored and made the global event.
     */
    private  Event currentEvent;
    private ProgressBar progressBar;
    /**
     * Read from a boolean resource when the view is created. It blocks the single-event auto-pick
     * and decides how a chosen event is applied.
     */
    private boolean isCommunityApp;
    /**
     * Only setNavigateToSubEvents sets this to true, so a plainly constructed fragment has it
     * false.
     */
    private boolean navigateToSubEventsFragment = false;

    //Zorgt ervoor dat eerst naar het beginscherm genavigeerd wordt, als een event al geselecteerd is
    public Fragment setNavigateToSubEvents(){
        // The flag only matters if it is set before onCreateView runs. Returning this lets the
        // call be chained onto construction.
        System.out.println("---------------SHOULD BE TRUE NOW");
        this.navigateToSubEventsFragment = true;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Create the fragment view
        View subeventsView = inflater.inflate(R.layout.fragment_subevents, container, false);
        isCommunityApp =  Helper.getBoolean(R.bool.isCommunityApp);

        System.out.println("Show sub event list!");

        // Either flag resets the app to the main event. The top back-stack entry is popped, both
        // global flags are cleared and Global.event goes back to Global.mainEvent, all before the
        // bottom bar and action bar colour are rebuilt.
        if(Global.navigateBackToCommunity || navigateToSubEventsFragment) { //Als de app vanuit beginscherm geopend moet worden

            System.out.println("navigateback wtf?" + navigateToSubEventsFragment);

            //Eerst de backstack weer lekker leegrommelen
            getFragmentManager().popBackStack();

            Global.navigateBackToCommunity = false;
            Global.isSubEvent = false;

            Global.event = Global.mainEvent;



            ((EventAppActivity) getActivity()).setupBottomBar();
            ((EventAppActivity) getActivity()).setActionbarColor();

            // The replacing fragment is built with the flag false, and navigateBackToCommunity was
            // just cleared, so its own onCreateView does not repeat this replace. This instance
            // still goes on to build its view below.
            if(navigateToSubEventsFragment){
                System.out.println("in de 2de if");
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                SubEventsFragment fragment = new SubEventsFragment();

                fragmentTransaction.replace(R.id.fragmentContainer, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }

        }


        // Community apps always get the sub-events title. Other apps get it only when marked
        // multi-event, and a failure there is printed, not thrown.
        if(isCommunityApp){
            ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.title_subevents_fragment), true);

        }else {
            // compareLists, which sets this flag, is only reached from the request started further
            // down, so this check sees the value left by an earlier load.
            if (Helper.isMultiEvent()) {
                try{
                    ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.title_subevents_fragment), false); //Als het een multi event is
                }catch (Exception e){
                    System.out.println("mislukt om naamgeving ");
                e.printStackTrace();
                }

            }
        }

        //Haal de coordinatedLayout weer op, om Snackbar toe te kunnen voegen
        coordinatorLayout = (CoordinatorLayout) subeventsView.findViewById(R.id.coordinatedLayoutSubEvents);

        // The spinner is hidden by each callback of the request chain that reaches an end, whether
        // it succeeds or fails.
        progressBar = (ProgressBar) subeventsView.findViewById(R.id.progressBar);

        //Get de huidige user
        user = Helper.getLoggedInUser();

        // The request is started before eventsList and adapter are set up below. compareLists,
        // reached from its results, refreshes that adapter.
        getProSubEventsByEmail();

        //Toon de lijst
        eventsList = (ListView) subeventsView.findViewById(R.id.eventsContainer);

        //Initialiseer de adapter
        adapter = new SubEventsAdapter(getActivity(), registeredEvents);
        eventsList.setAdapter(adapter);

        //Voeg OnItemClickListener toe
        eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag is raised before the request. Every failure path of getNewEvent lowers
                // it again. position matches registeredEvents because that list backs the adapter.
                Global.isSubEvent = true;
                getNewEvent(registeredEvents.get(position));
            }

        });

        return subeventsView;
    }


    /**
     * Fetches full details for one sub-event from SB getInfoEvent, then makes it the current
     * event: it stores Event and User JSON in the package-named SharedPreferences, sets Global
     * fields and OneSignal tags, and hands over to the activity. Callers set Global.isSubEvent to
     * true first; the two error callbacks, a detached fragment and a parse failure each set it
     * back to false.
     */
    private void getNewEvent(final SmallEvent smallEvent){
        //Maak een nieuwe url address aan, met alle informatie van deze sub event
        Uri.Builder builder = new Uri.Builder();
        // A builder with only a query yields just the encoded pair, e.g. eventId "ab 1" gives
        // "eventcode=ab%201".
        builder.appendQueryParameter("eventcode", smallEvent.eventId); //Deze is nodig voor de SB api

        String queryString = builder.build().getEncodedQuery();

        SbApiHandle sbApiHandler = new SbApiHandle();
        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                // The pick did not go through, so the app stays in the event it was in.
                Global.isSubEvent = false;
                // getString needs the fragment attached, so a detached fragment only gets the flag
                // cleared.
                if (getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onError(SbApiHandle.errorCode e, String ApiMessage) {
                // Here the API's own message is shown instead of the generic error text.
                Global.isSubEvent = false;
                progressBar.setVisibility(View.GONE);
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onResult(String result) {
                // Left before the event came: the app stays in the event it was in.
                if (getActivity() == null) {
                    Global.isSubEvent = false;
                    return;
                }
                try {

                    currentEvent = new Event();
                    // The response must hold a "result" object. A missing key among the required
                    // ones throws JSONException and lands in the catch below.
                    JSONObject eventObject = new JSONObject(result).getJSONObject("result");

                    currentEvent.name = eventObject.getString("eventnaam");
                    currentEvent.info = eventObject.getString("info");
                    currentEvent.locationName = eventObject.getString("locationName");
                    currentEvent.locationAdress = eventObject.getString("locationAdress");
                    currentEvent.postal_city = eventObject.getString("postal_city");
                    currentEvent.lat = eventObject.getString("lat");
                    currentEvent.lon = eventObject.getString("lon");

                    currentEvent.plattegrond = eventObject.getString("plattegrond");

                    currentEvent.primaireColor = eventObject.getString("primaireColor");
                    currentEvent.secundaireColor = eventObject.getString("secundaireColor");
                    currentEvent.tertiereColor = eventObject.getString("tertiereColor");

                    // locationInfo is the only optional field. When absent, it keeps whatever
                    // value a new Event starts with.
                    if (eventObject.has("locationInfo")) {
                        currentEvent.locationInfo = eventObject.getString("locationInfo");
                    }


                    //Creatie van de event string om op te slaan van de voorkeurs informatie
                    Gson EventGson = new Gson();
                    // The event is committed first. The same editor is reused below to add the
                    // user and commit again.
                    String EventObjectJson = EventGson.toJson(currentEvent);
                    SharedPreferences shared = MainApplication.getContext().getSharedPreferences((MainApplication.getContext().getPackageName()), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putString("Event", EventObjectJson);
                    editor.commit();

                    //Zet het juiste eventID van de gekozen event bij de gebruiker
                    user.eventID = smallEvent.eventId;
                    Global.subEventID = smallEvent.eventId;
                    Global.subEventTicketCode = smallEvent.ticketCode;

                    // Global.event is replaced with the freshly parsed event before getEventInfo
                    // is asked to load event info again.
                    Global.event = currentEvent;


                    //Haal de nieuwe event informatie op via SB API
                    System.out.println("get info event again!");
                    APIHelper.getEventInfo(getActivity());


                    //voeg de event tags weer toe, zodat je een notificatie krijgt van alleen jouw event
                    OneSignal.sendTag("emailadres", user.emailAddress);
                    OneSignal.sendTag("ticketcode", smallEvent.ticketCode);
                    OneSignal.sendTag("eventID", smallEvent.eventId);



                    //Gooi alles weer naar de Shared Preferences
                    Gson UserGson = new Gson();
                    // The serialized user now carries the eventID set above.
                    String UserObjectJson = UserGson.toJson(user);
                    editor.putString("User", UserObjectJson);
                    editor.commit();

                    //Als het een community app is, ga dan niet naar event activity, maar ernaast
                    if (isCommunityApp) {
                        System.out.println("hierzooooooooo");
                        ((EventAppActivity) getActivity()).selectItemFromSubEventsFragment();

                    } else {
                        //Anders, start EventAppActivity weer opnieuw op
                        Intent intent = new Intent(getActivity(), EventAppActivity.class);
                        startActivity(intent);
                    }
                }catch (JSONException e){
                    // Every JSON read comes before anything is stored or put in Global, so a parse
                    // error changes nothing but the sub-event flag and the screen.
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    Global.isSubEvent = false;
                    progressBar.setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                }

            }

        });
        sbApiHandler.execute("getInfoEvent/", queryString);
    }

    /**
     * For each Procurios entry, every SB event is checked, and the entry is added once per match.
     * Example: Procurios A, B, C and SB B, C, D give registeredEvents B, C in Procurios order. If
     * SB lists a code twice, that entry appears twice.
     */
    private void compareLists() { //hierbij vergelijken we de eventcodes van de 2 lijsten & behouden we de overeenkomende elementen
        registeredEvents.clear(); //om te zorgen dat hij niet wordt gedupliceerd

        for(int i = 0; i < procuriousEvents.size(); i++){
            SmallEvent eventPro = procuriousEvents.get(i); //die vergelijken we met de availableEvents van SB api
            for(int j = 0; j < availableEventsSB.size(); j++){
                AvailableEvent eventSB = availableEventsSB.get(j);

                if(eventSB.eventcode.equals(eventPro.eventId)){
                    registeredEvents.add(eventPro); //majoor verschil met andersom is dat, voor in de adapter, er een PRO-eventObject wordt meegegeven
                }
            }
        }
        System.out.println("registeredsize" + registeredEvents.size());
        // With two or more matches the app is marked multi-event. With fewer, the flag stays as it
        // was, since nothing here clears it.
        if(registeredEvents.size() >=2) { //Hier bevestigd hij of het een multi-event is
            Helper.setIsMultiEvent();
        }

        //ga ter afsluiting de adapter weer refresh-en
        progressBar.setVisibility(View.GONE);
        // This runs after each rebuild, so the rows always follow the new registeredEvents
        // contents.
        adapter.notifyDataSetChanged();
    }


    /**
     * Asks Procurios for the user's sub-events of the main event set in resources. Its result
     * either opens the only one directly or continues to the SB list and compareLists.
     */
    private void getProSubEventsByEmail(){

        ProcuriosAPIHandle apiHandle = new ProcuriosAPIHandle();
        // The path has the form "sub_events/main_event_id/<mainEventID>/email/<emailAddress>". The
        // email is URL-encoded, so characters such as '#' or '?' stay in the address.
        String requestString = "sub_events/main_event_id/" + getResources().getInteger(R.integer.mainEventID)+"/email/" + Uri.encode(user.emailAddress);

        apiHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                // getString needs an attached fragment, so a detached one shows nothing.
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResult(String result) {
                if (getActivity() == null) {
                    return;
                }
                System.out.println("RESULT PRO !!!!" + result);
                try {

                    // procuriousEvents is cleared only after the response parses as an object with
                    // a ticketCodes array. If that fails, the previous entries stay, and a failure
                    // partway through the loop keeps the entries read so far.
                    JSONObject responseObject = new JSONObject(result);

                    JSONArray subEvents = responseObject.getJSONArray("ticketCodes");

                    procuriousEvents.clear();

                    Gson gsonObject = new Gson();


                    for (int i = 0; i < subEvents.length(); i++) {
                        JSONObject singleEvent = subEvents.getJSONObject(i);
                        // Gson fills SmallEvent from each entry's keys by matching field names.
                        // Keys with no matching field are ignored.
                        SmallEvent subEvent = gsonObject.fromJson(singleEvent.toString(), SmallEvent.class);
                        procuriousEvents.add(subEvent);

                    }

                }catch(JSONException e){
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                }

                // This runs whether or not parsing succeeded. A non-community app with exactly one
                // entry opens it directly, without checking it against the SB list. Any other
                // count, including zero, goes on to the SB list, where zero yields an empty list.
                if (!isCommunityApp && procuriousEvents.size() == 1){
                    Global.isSubEvent = true;
                    getNewEvent(procuriousEvents.get(0));
                }else {
                    getAvailableEventsViaSBAPI();
                }
            }
        });

        apiHandle.execute(requestString);


    }

    /**
     * Loads the SB event list into availableEventsSB and calls compareLists after each result,
     * even one that fails to parse. The error callbacks stop the chain, leaving registeredEvents
     * as it was.
     */
    @NonNull
    private void getAvailableEventsViaSBAPI() {
        SbApiHandle sbApiHandler = new SbApiHandle();
        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                // The error code is shown in its string form after the prefix.
                Snackbar.make(coordinatorLayout, "Error:" + e, Snackbar.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(SbApiHandle.errorCode e, String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResult(String result) {

                // Events are collected here first, so availableEventsSB is replaced only when all
                // of them parse. If any parse fails, compareLists below uses the previous list.
                ArrayList<AvailableEvent> evenementen_temp = new ArrayList<>();
                //Haal de lijst met evenementen op uit het JSON object en stop ze in de array
                try {
                    JSONObject resultObject = new JSONObject(result);
                    JSONArray events = resultObject.getJSONArray("events");

                    if (events != null) { //Als er events zijn...
                        for (int u = 0; u < events.length(); u++) {//Voor elk event; maak een AvailableEvent

                            //Haal alvast het JSON-object op
                            JSONObject oneEvent = events.getJSONObject(u);

                            //Maak een evenement
                            AvailableEvent event = new AvailableEvent();
                            // All five keys are required for each event; any missing one throws
                            // and ends the whole parse.
                            event.naam = oneEvent.getString("naam");
                            event.datum = oneEvent.getString("datum");
                            event.content = oneEvent.getString("content");
                            event.eventcode = oneEvent.getString("eventcode");
                            event.aantalintroducees = oneEvent.getString("aantalintroducees");

                            evenementen_temp.add(event);
                        }

                        availableEventsSB.clear();
                        availableEventsSB.addAll(evenementen_temp);


                        //ga de adapter refresh-en
                        adapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);

                        System.out.println("size" + availableEventsSB.size());
                    } else { //unhappy flow
                        System.out.print("events is null");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    progressBar.setVisibility(View.GONE);

                }
                // Placed after the catch, so the intersection is rebuilt even when this response
                // failed to parse.
                compareLists();
            }
        });
        sbApiHandler.execute("getEvents/");

    }

}
