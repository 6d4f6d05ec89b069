package nl.gartelix.eventapp.Timeline;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.Model.Event;
import nl.gartelix.eventapp.Model.Timeline;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineFragment extends Fragment {

    private CoordinatorLayout coordinatorLayout;
    private ProgressBar progressBar;
    private ArrayList<Timeline> timeline;
    private TimelineAdapter viewAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_timeline, container, false);

        //use the event hashtag as title when event data with a hashtag is available, otherwise the default title
        Event currentEvent = Global.event;
        if (currentEvent != null && currentEvent.hasthtag != null  && !currentEvent.hasthtag.equals("")) {
            ((EventAppActivity) getActivity()).setActionBarTitle("#" + currentEvent.hasthtag, false);

        } else {
            ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.timeline), false);
        }

        final RecyclerView timeLineView = (RecyclerView) rootView.findViewById(R.id.timelineList);
        coordinatorLayout =  (CoordinatorLayout) rootView.findViewById(R.id.coordinatorLayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        timeline = new ArrayList<>();

        Date lastLooked = getLastLookedAtTimeline();

        viewAdapter = new TimelineAdapter(timeline, lastLooked);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        timeLineView.setLayoutManager(mLayoutManager);
        timeLineView.setItemAnimator(new DefaultItemAnimator());
        timeLineView.setAdapter(viewAdapter);

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("eventcode", Helper.getCurrentEventID());
        String queryString = builder.build().getEncodedQuery();

        SbApiHandle sbApiHandler = getSbApiHandle();
        //opdracht uitvoeren
        sbApiHandler.execute("getTimeline/", queryString);

        //zet de laatst bekeken timeline nu.
        setLastLookAtTimeline();

        removeBadgeBottombar();

        return rootView;
    }

    private Date getLastLookedAtTimeline() {
        Date lastLookedAtTimeline = null;
        SharedPreferences settings = getActivity().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        SimpleDateFormat format= new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        try {
            if(settings.getString("lastLookedAtTimeline", null) != null) {
                lastLookedAtTimeline = format.parse(settings.getString("lastLookedAtTimeline", ""));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return lastLookedAtTimeline;
    }

    private void removeBadgeBottombar() {
        BottomBar bottombar = (BottomBar) getActivity().findViewById(R.id.bottom_navigation);

        //remove the badge from position 1 of the bottom bar
        BottomBarTab timelineTab = bottombar.getTabAtPosition(1);
        timelineTab.removeBadge();
    }

    private void setLastLookAtTimeline() {
        // Store the current time as the moment the timeline was last looked at
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        SharedPreferences settings = getActivity().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("lastLookedAtTimeline", df.format(c.getTime()));
        System.out.println("lastLookAtTimeline new: " + df.format(c.getTime()));
        editor.apply();
    }

    @NonNull
    private SbApiHandle getSbApiHandle() {
        SbApiHandle sbApiHandler = new SbApiHandle();
        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_INDEFINITE).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(SbApiHandle.errorCode e, String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_INDEFINITE).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResult(String result) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject myResult = new JSONObject(result);

                    // als er geen resultaten zijn, is er een foutmelding. stop dan met de rest van de rij.
                    if( myResult.getString("result") != null) {
                        JSONArray timelineArray = myResult.getJSONArray("result");
                        for (int i = 0; i <timelineArray.length(); i++) {
                            Timeline timelineObject = new Timeline();

                            JSONObject singleTimelineObject = timelineArray.getJSONObject(i);


                            timelineObject.content = singleTimelineObject.getString("content");
                            timelineObject.what = singleTimelineObject.getString("what");
                            timelineObject.username = singleTimelineObject.getString("FullName");
                            // A JSON null avatar stays null, so the adapter shows the fallback icon.
                            timelineObject.avatar = singleTimelineObject.isNull("avatar") ? null : singleTimelineObject.getString("avatar");
                            timelineObject.mediaUrl = singleTimelineObject.optString("mediaurl");

                            timelineObject.timestamp = singleTimelineObject.getString("timestamp");
                            timelineObject.niceTime = singleTimelineObject.getString("niceTime");

                            timeline.add(timelineObject);
                            viewAdapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                        }
                        // also hide the spinner when the timeline is empty
                        progressBar.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    Crashlytics.logException(e);
                    Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_INDEFINITE).show();
                }
            }
        });
        return sbApiHandler;
    }
}
