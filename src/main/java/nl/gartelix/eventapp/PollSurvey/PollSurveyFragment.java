package nl.gartelix.eventapp.PollSurvey;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.Model.Event;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the polls of the current event and opens PollVoteFragment for the tapped one. A checked
 * dot marks polls with an answer position stored on this device.
 */
public class PollSurveyFragment extends Fragment {

    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeLayout;
    private User user;
    private JSONArray pollsJson;
    private CustomlistPolls adapter;
    private ArrayList<String> vragenarray;
    private ArrayList<String> vragenalgestemt;
    private CoordinatorLayout coordinatorLayout;
    private boolean gegevenswordenopgehaald = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View pollView = inflater.inflate(R.layout.fragment_pollsurvey, container, false);
        ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.title_pollsurvey_fragment), true);

        coordinatorLayout = (CoordinatorLayout) pollView.findViewById(R.id.coordinatedLayoutPollSurvey);
        progressBar = (ProgressBar) pollView.findViewById(R.id.progressBar);

        progressBar.setVisibility(View.VISIBLE);

        // Set placeholer variables which will contain the poll questions
        vragenarray = new ArrayList<>();
        // Both lists are handed to the adapter by reference. They are only cleared and refilled in
        // place, never replaced, so notifyDataSetChanged picks up the new content.
        vragenalgestemt = new ArrayList<>();

        user = Helper.getLoggedInUser();
        Event currentEvent = Global.event;

        // Initialize the adapter which will show the boxes with poll questions
        adapter = new CustomlistPolls(getActivity(), vragenarray, vragenalgestemt, currentEvent.secundaireColor);
        ListView list = (ListView) pollView.findViewById(R.id.polllijst);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                String pollid = "";
                try {
                    // The tapped row maps to the same index in the last fetched JSON array,
                    // because the questions were added in that order. pollsJson stays null until the
                    // first result has been parsed. If the id cannot be read, the vote screen
                    // still opens with an empty poll id.
                    pollid = pollsJson.getJSONObject(position).getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                Bundle bundle = new Bundle();
                bundle.putString("pollid", pollid);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                PollVoteFragment pollstemmenFm = new PollVoteFragment();
                pollstemmenFm.setArguments(bundle);
                fragmentTransaction.replace(R.id.fragmentContainer, pollstemmenFm);
                // Added to the back stack so Back returns to this list; PollVoteFragment also pops
                // back here after a successful vote.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        swipeLayout = (SwipeRefreshLayout) pollView.findViewById(R.id.swipe_container);

        // The first fetch starts here without setting the refresh flag.
        gegevensOphalen();

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores a swipe while a fetch started by an earlier swipe is still running. The
                // flag is cleared when that fetch ends, whether it worked or not.
                if (gegevenswordenopgehaald) {
                    return;
                } else {
                    gegevenswordenopgehaald = true;
                }
                gegevensOphalen();
            }
        });
        swipeLayout.setColorSchemeColors(Color.parseColor(currentEvent.secundaireColor));

        return pollView;
    }

    /** Hides the spinners and lets the next swipe fetch again. */
    private void endRefresh() {
        progressBar.setVisibility(View.INVISIBLE);
        swipeLayout.setRefreshing(false);
        gegevenswordenopgehaald = false;
    }

    private void gegevensOphalen() {
        if (Helper.isOnline(getActivity())) {
            GetPollQuestionsSBAPI();
        } else {
            Snackbar.make(coordinatorLayout, R.string.cant_load_polls, Snackbar.LENGTH_LONG).show();
            endRefresh();
        }
    }

    /**
     * Returns the answer position that PollVoteFragment stores under "antwoordop" + poll id after
     * a successful vote, or null when none is stored.
     */
    private String checkheeftgestemd(String pollid) {
        SharedPreferences settings = getActivity().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        return settings.getString("antwoordop" + pollid, null);
    }


    private void GetPollQuestionsSBAPI() {
        // Generate query to append to request
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("eventcode", Helper.getCurrentEventID());
        // Yields "eventcode=" followed by the URL-encoded event id.
        String queryString = builder.build().getEncodedQuery();

        // Retrieve information from Sb
        SbApiHandle sbApiHandler = new SbApiHandle();

        // Registers callback that handle results from ZvSB.
        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                endRefresh();
            }

            @Override
            public void onError(SbApiHandle.errorCode e, String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
                endRefresh();
            }

            @Override
            public void onResult(String result) {
                if (getActivity() == null) {
                    return;
                }
                // Check if result is not empty
                if (result == null) {
                    Snackbar.make(coordinatorLayout, R.string.cant_connect, Snackbar.LENGTH_LONG).show();
                } else {
                    // Set list of polls if post request was successful
                    try {
                        JSONObject jObj = new JSONObject(result);
                        JSONArray posts = jObj.getJSONArray("result");
                        pollsJson = posts;
                        ArrayList<String> list = new ArrayList<String>();
                        // Both lists are cleared together and filled in one pass, so index i in
                        // each belongs to posts[i]. If parsing fails partway, the entries added so
                        // far remain.
                        vragenalgestemt.clear();
                        vragenarray.clear();
                        // list only supplies the loop count, which equals posts.length().
                        for (int i = 0; i < posts.length(); i++) {
                            list.add(posts.get(i).toString());
                        }
                        for (int u = 0; u < list.size(); u++) {
                            JSONObject onepost = posts.getJSONObject(u);
                            String vraag = onepost.getString("question");
                            String pollid = onepost.getString("id");
                            vragenarray.add(vraag);
                            String heeftgestemd = checkheeftgestemd(pollid);
                            vragenalgestemt.add(heeftgestemd);
                        }
                        adapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.INVISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    // Also runs after a parse failure, so the spinner is hidden in both cases.
                    progressBar.setVisibility(View.INVISIBLE);
                }
                // Every result ends the refresh, so the next swipe fetches again.
                swipeLayout.setRefreshing(false);
                gegevenswordenopgehaald = false;
            }
        });

        // Start the sbApiCall
        sbApiHandler.execute("getPolls/", queryString);
    }

}
