/*
 * Shows the answers of one poll, marks the one this device voted for, and sends a new vote once
 * the user confirms it. onCreateView reads the poll id from the arguments, loads any stored vote
 * from the mysettings preferences, sets up the adapter and starts a getPolls request. The reply is
 * searched for the poll with that id to fill the answer titles, ids and voted flags. A tap on an
 * answer opens a confirmation dialog, and a confirmed vote goes to registerVote. On a status of
 * ok, the answer id and list position are stored and the screen returns to the previous back stack
 * entry.
 */
package nl.gartelix.eventapp.PollSurvey;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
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
import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.Model.Event;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the answers of one poll and sends the user's vote. Row 0 of the list is a header, so list
 * position p is answer p - 1 in antwoordiden and answersJson. antwoordenarray holds the header too
 * and is read at p itself.
 */
public class PollVoteFragment extends Fragment {
    /**
     * Answer id of the stored vote for this poll, or "niet" when none is stored; it is set to
     * "net" once a vote is confirmed, so after that it never equals "niet".
     */
    private String gestemtop;
    private String stemstatus;

    private ProgressBar progressBar;

    private JSONArray answersJson;
    private String pollid;
    private String antwoordid;
    private CustomlistAnswers adapter;
    private ArrayList<String> antwoordenarray;
    private ArrayList<String> antwoordiden;
    private ArrayList<Boolean> afbeeldingenarray;
    private User user;
    private ListView list;
    private CoordinatorLayout coordinatorLayout;
    /**
     * List position of the tapped answer; the vote reply reads answersJson at positie - 1 and
     * stores positie itself.
     */
    private int positie;
    private View pollView;
    /**
     * A new handler is created for each request, both the getPolls fetch and the vote.
     */
    private SbApiHandle sbApiHandler;
    private Event currentEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        pollView = inflater.inflate(R.layout.fragment_pollstemmen, container, false);
        ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.title_pollvote_fragment), true);

        progressBar = (ProgressBar) pollView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        user = Helper.getLoggedInUser();
        currentEvent = Global.event;

        // PollSurveyFragment puts this key on every tap; it holds an empty string when the poll id
        // could not be read there.
        pollid = getArguments().getString("pollid");

        // Must run after pollid is set, since the preference key is built from it.
        checkheeftgestemd();

        coordinatorLayout = (CoordinatorLayout) pollView.findViewById(R.id.coordinatedLayoutPollStemmen);

        antwoordiden = new ArrayList<>();
        antwoordenarray = new ArrayList<>();
        afbeeldingenarray = new ArrayList<>();
        // Runs before the click listener is set because it assigns list; the arrays are still
        // empty and fill in when the reply arrives.
        updateList();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Once a vote is stored or confirmed, answer taps only show the already-voted
                // message; the header row at position 0 never reacts.
                if (!gestemtop.equals("niet")) {
                    if (position != 0) {
                        Snackbar.make(coordinatorLayout, R.string.already_voted_poll, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    if (position != 0) {
                        positie = position;
                        // positie - 1 skips the header: tapping row 2 selects antwoordiden index
                        // 1.
                        antwoordid = antwoordiden.get(positie - 1);
                        bevestigstem();
                    }
                }
            }

        });

        // Without a connection no request is made, so no rows are added, not even the header.
        if (Helper.isOnline(getActivity())) {
            GetPollsFromSBAPI();
        } else {
            Snackbar.make(coordinatorLayout, R.string.network_unavailable, Snackbar.LENGTH_LONG).show();
        }
        return pollView;
    }


    private void checkheeftgestemd() {
        SharedPreferences settings = getActivity().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        // With the default "niet" the field is never null here, so the equals calls on it never
        // see null.
        gestemtop = settings.getString("stemop" + pollid, "niet");
    }

    public void bevestigstem() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.confirm_vote);
        // Read at positie itself because antwoordenarray includes the header.
        String stemtext = antwoordenarray.get(positie);
        alert.setMessage(getString(R.string.you_vote_on) + stemtext + "\"");
        alert.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The Yes button is the only path that starts the vote; No and cancelling only
                // close the dialog.
                stemdoorvoeren();
                dialog.dismiss();
            }
        });
        alert.setCancelable(true);
        alert.show();
    }

    private void stemdoorvoeren() {
        // From here on, taps on answers show the already-voted message, even before the server has
        // replied.
        gestemtop = "net";
        SentVoteToSBAPI();
    }

    public void updateList() {
        // Builds a new adapter over the same three lists. The constructor takes the secondary
        // colour before the primary one, and the fragment is passed for its resources.
        adapter = new CustomlistAnswers(getActivity(), antwoordenarray, afbeeldingenarray, this, currentEvent.secundaireColor, currentEvent.primaireColor);
        list = (ListView) pollView.findViewById(R.id.stemlijst);
        list.setAdapter(adapter);
    }

    private void GetPollsFromSBAPI() {
        // Generate query to append to request
        Uri.Builder builder = new Uri.Builder();
        // A sub-event sends its own id as event code; otherwise the integer resource is turned
        // into a string, so 12 would be sent as "12".
        if (Global.isSubEvent) {
            builder.appendQueryParameter("eventcode", Global.subEventID);
        } else {
            builder.appendQueryParameter("eventcode", "" + getResources().getInteger(R.integer.communityEventID));
        }
        String queryString = builder.build().getEncodedQuery();

        // Retrieve information from Sb
        sbApiHandler = new SbApiHandle();

        // Registers callback that handle results from ZvSB.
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
                if (getActivity() == null) {
                    return;
                }
                // The header row is added before the null check, so it shows even when the request
                // gives no result; the id and flag lists stay one shorter.
                antwoordenarray.add(getString(R.string.your_opinion));

                // Check if result is not empty
                if (result == null) {
                    Snackbar.make(coordinatorLayout, R.string.cant_connect, Snackbar.LENGTH_LONG).show();
                } else {
                    try {
                        JSONObject jObj = new JSONObject(result);
                        JSONArray posts = jObj.getJSONArray("result");
                        JSONArray answers = null;

                        for (int i = 0; i < posts.length(); i++) {
                            JSONObject object = (JSONObject) posts.get(i);
                            // The numeric id becomes a string to compare with pollid, so id 42
                            // gives "42"; the first matching poll wins.
                            String poll = "" + object.getInt("id");
                            if (poll.equals(pollid)) {
                                answers = object.getJSONArray("answers");
                                break;
                            }
                        }

                        // When no poll matches, answersJson keeps its previous value and only the
                        // header row is shown.
                        if (answers != null) {
                            answersJson = answers;
                        }

                        // list is filled only to count the answers; the second loop reads each
                        // answer object from answers itself.
                        ArrayList<String> list = new ArrayList<String>();
                        if (answers != null) {
                            for (int i = 0; i < answers.length(); i++) {
                                list.add(answers.get(i).toString());
                            }
                            for (int u = 0; u < list.size(); u++) {
                                JSONObject onepost = answers.getJSONObject(u);
                                String antwoord = onepost.getString("title");
                                String antwoordid = onepost.getString("id");
                                antwoordenarray.add(antwoord);
                                antwoordiden.add(antwoordid);
                                Boolean votedOnAnswer = false;
                                // Only the answer whose id equals the stored one is flagged, so
                                // one circle is checked unless answer ids repeat.
                                if (!gestemtop.equals("niet")) {
                                    if (antwoordid.equals(gestemtop)) {
                                        votedOnAnswer = true;
                                    }
                                }
                                afbeeldingenarray.add(votedOnAnswer);
                            }
                            // Tells the list the arrays grew; rows added after the adapter was set
                            // would not appear without it.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    // The spinner is hidden for any non-null reply, including one whose parsing
                    // threw.
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // Start the sbApiCall
        sbApiHandler.execute("getPolls/", queryString);
    }


    private void SentVoteToSBAPI() {
        // Generate query to append to request
        Uri.Builder builder = new Uri.Builder();
        // Sends the chosen answer id, the poll id and the logged-in user's ticket code, so user
        // must be non-null here.
        builder.appendQueryParameter("answerid", antwoordid);
        builder.appendQueryParameter("questionid", pollid);
        builder.appendQueryParameter("ticketCode", user.ticketCode);
        String queryString = builder.build().getEncodedQuery();

        // Retrieve information from Sb
        sbApiHandler = new SbApiHandle();

        // Registers callback that handle results from ZvSB.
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
                // Check if result is not empty
                if (result == null) {
                    Snackbar.make(coordinatorLayout, R.string.cant_connect, Snackbar.LENGTH_LONG).show();
                } else {
                    try {
                        JSONObject jObj = new JSONObject(result);
                        // A status other than ok leaves everything unchanged and shows no message;
                        // a reply with no status key throws, and the exception is logged.
                        stemstatus = jObj.getString("status");
                        if (stemstatus.equals("ok")) {
                            // answersJson is indexed one below the list position because of the
                            // header row.
                            JSONObject onepost = answersJson.getJSONObject(positie - 1);

                            // This local id, taken from answersJson at the tapped position, hides
                            // the antwoordid field of the same name.
                            String antwoordid = onepost.getString("id");
                            SharedPreferences settings = MainApplication.getContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            // stemop holds the answer id that checkheeftgestemd reads back here.
                            // antwoordop holds the list position, which PollSurveyFragment checks
                            // for non-null to show the poll as voted. Voting on row 2 of poll 42
                            // stores "antwoordop42" = "2".
                            editor.putString("stemop" + pollid, antwoordid);
                            editor.putString("antwoordop" + pollid, "" + positie);
                            // commit writes synchronously, so the values are in place before the
                            // poll list reads them.
                            editor.commit();
                            // The vote is stored above even when the screen was left before
                            // this reply came.
                            if (getActivity() == null) {
                                return;
                            }
                            // Rebuilds the adapter and reloads gestemtop from the value just
                            // stored, before leaving the screen.
                            updateList();
                            checkheeftgestemd();
                            Snackbar.make(coordinatorLayout, R.string.thanks_for_voting, Snackbar.LENGTH_LONG).show();
                            // Returns to the poll list, whose view is created again, so it fetches
                            // the polls and reads the stored votes anew.
                            getFragmentManager().popBackStack();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        });

        // Start the sbApiCall
        sbApiHandler.execute("registerVote/", queryString);
    }
}
