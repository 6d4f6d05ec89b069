/*
 * Displays the current event's push messages for the logged-in user. onCreateView wires a
 * RecyclerView to a PushAdapter over pushList, then asks SbApiHandle for "getPushMessages/" with
 * the event and user codes. The callback parses the JSON "result" array into Push objects,
 * prefixes each message with a salutation built from the user's data, and notifies the adapter.
 * API and parsing errors hide the progress bar and show a Snackbar; JSON errors are also logged to
 * Crashlytics.
 */
package nl.gartelix.eventapp.PushMessages;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Model.Push;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushFragment extends Fragment {
    /**
     * Not assigned in this class, so setActionBarTitle falls back to the string resource.
     */
    private String fragmentTitle;

    private PushAdapter listAdapter;

    private ProgressBar progressBar;
    private CoordinatorLayout coordinatorLayout;
    private User user;
    /**
     * The adapter holds this same instance; the callback clears and refills it in place so the
     * adapter sees the new items.
     */
    private ArrayList<Push> pushList;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstance) {
        super.onCreateView(inflater, container, savedInstance);

        View programmaView = inflater.inflate(R.layout.fragment_programma, container,
                false);
        setActionBarTitle();

        RecyclerView pushListView = (RecyclerView) programmaView.findViewById(R.id.programmaList);
        coordinatorLayout = (CoordinatorLayout) programmaView.findViewById(R.id.coordinatorLayout);
        progressBar = (ProgressBar) programmaView.findViewById(R.id.progressBar);
        pushList = new ArrayList<>();
        listAdapter = new PushAdapter(pushList);

        // The user is read below for the query and later in the callback for names and gender, so
        // it must be non-null here.
        user = Helper.getLoggedInUser();

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        pushListView.setLayoutManager(mLayoutManager);
        pushListView.setItemAnimator(new DefaultItemAnimator());
        pushListView.setAdapter(listAdapter);



        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("eventcode", Helper.getCurrentEventID());
        builder.appendQueryParameter("ticketcode", user.ticketCode);
        // The encoded query holds only the key=value pairs joined by "&", e.g.
        // "eventcode=E&ticketcode=T" for codes E and T, with no leading "?".
        String queryString = builder.build().getEncodedQuery();



        SbApiHandle sbApiHandler = new SbApiHandle();

        // The callback is registered before execute is called at the end, so the response reaches
        // these handlers.
        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                // When the fragment is no longer attached, getString would fail, so the response
                // is dropped.
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onError(SbApiHandle.errorCode e,String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResult(String result) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(result);
                    try {

                        JSONArray pushItems = object.getJSONArray("result");
                        // Clearing first means a later response replaces the shown items instead
                        // of appending to them.
                        pushList.clear();

                        String salutationAndName;
                        // The salutation is computed once and shared by every item. Example: with
                        // the flag set and first name F, each message starts with the first
                        // salutation string, a space, then "F, ".
                        if (Helper.getBoolean(R.bool.firstnameSalutation)) {
                            salutationAndName = getString(R.string.salutation_pushmessage_beste) + " " + user.firstName + ", ";

                        } else {

                            salutationAndName = getString(R.string.salutation_pushmessage_geachte) + " ";
                            // Only a gender of exactly "m" picks the first word; any other value
                            // picks the second, and the gender must be non-null for equals.
                            if (user.gender.equals("m")) {
                                salutationAndName += "heer ";
                            } else {
                                salutationAndName += "mevrouw ";
                            }
                            salutationAndName += user.lastName + ", ";

                        }
                        for (int i = 0; i < pushItems.length(); i++) {


                            JSONObject singlePushItem = pushItems.getJSONObject(i);

                            Push nwPush = new Push();
                            nwPush.message = salutationAndName;
                            // A missing "text" or "placement_date" key throws and ends the whole
                            // loop in the inner catch, which shows the items read so far.
                            nwPush.message += singlePushItem.getString("text");
                            nwPush.dateCreated = singlePushItem.getString("placement_date");

                            pushList.add(nwPush);

                        }
                        // Reached only when every item was parsed.
                        progressBar.setVisibility(View.GONE);
                        listAdapter.notifyDataSetChanged();


                    } catch (JSONException e) {
                        progressBar.setVisibility(View.GONE);
                        Crashlytics.logException(e);
                        // The updates read before the faulty item are shown, with the error.
                        listAdapter.notifyDataSetChanged();
                        Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // The response was not a JSON object, so the list is left as it was and the
                    // adapter is not notified.
                    Crashlytics.logException(e);
                    progressBar.setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // The endpoint path and query go to the handler; results come back only through the
        // callback above.
        sbApiHandler.execute("getPushMessages/", queryString);




        return programmaView;
    }

    /**
     * Requires the host activity to be an EventAppActivity, otherwise the cast below throws
     * ClassCastException.
     */
    private void setActionBarTitle() {


        String actionBarTitle;
        if (fragmentTitle != null) {
            actionBarTitle = fragmentTitle;
        } else {
            actionBarTitle = getString(R.string.title_push_fragment);
        }

        ((EventAppActivity) getActivity()).setActionBarTitle(actionBarTitle, true);
    }


}
