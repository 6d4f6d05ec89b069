/*
 * Fetches the event's full program from the API, lists its days, and opens a DayProgramFragment
 * for a tapped day. onCreateView creates an empty list, hands it to TotalProgramAdapter and starts
 * the request. The callback built in getTotalProgram fills that same list in onResult and notifies
 * the adapter. A reply with exactly one day opens that day at once. openDayFragment combines
 * cameFromMainFlag and onlyOneDay to decide which flags the new fragment and
 * EventAppActivity.popTwoFragments get.
 */
package nl.gartelix.eventapp.Program;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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

import java.util.ArrayList;

import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Model.DayProgram;
import nl.gartelix.eventapp.Model.Program;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TotalProgramFragment extends Fragment {
    private ArrayList<DayProgram> dayProgramArrayList;
    private TotalProgramAdapter totalProgramAdapter;
    private CoordinatorLayout coordinatorLayout;
    private ProgressBar progressBar;
    private boolean cameFromMainFlag = false;

    /**
     * Returns this so it can be chained onto construction.
     */
    public Fragment cameFromMain(){
        this.cameFromMainFlag = true;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_total_program, container, false);

        ((EventAppActivity)getActivity()).setActionBarTitle(getString(R.string.title_totalprogram_fragment), cameFromMainFlag);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatedLayoutTotalProgram);
        // A new list is made each time the view is created. The adapter, the tap callback and
        // onResult all share this one field.
        dayProgramArrayList = new ArrayList<>();
        RecyclerView dayProgramRecyclerView = (RecyclerView) view.findViewById(R.id.dayProgramList);
        totalProgramAdapter = new TotalProgramAdapter(dayProgramArrayList, new TotalProgramAdapter.Callback() {
            @Override
            public void showDay(int position) {
                openDayFragment(dayProgramArrayList.get(position), false);
            }
        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        dayProgramRecyclerView.setLayoutManager(mLayoutManager);
        dayProgramRecyclerView.setItemAnimator(new DefaultItemAnimator());
        dayProgramRecyclerView.setAdapter(totalProgramAdapter);

        // The callbacks are registered inside getTotalProgram before execute is called, so a
        // handler is in place for the reply.
        SbApiHandle sbApiHandler= getTotalProgram();
        //Welke evenment
        System.out.println("agenda eventID " + Helper.getCurrentEventID());

        // The builder holds only a query parameter, so getEncodedQuery yields just "eventcode=…"
        // with the ID percent-encoded: for example an ID "ab c" becomes "eventcode=ab%20c".
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("eventcode", Helper.getCurrentEventID());
        String queryString = builder.build().getEncodedQuery();
        sbApiHandler.execute("getMultiProgram/", queryString);

        return view;
    }

    /**
     * With cameFromMainFlag set, the day fragment always gets cameFromMain, and a single-day reply
     * also sets popTwoFragments. Without it, a tapped day gets cameFromMain, while an automatic
     * single-day open gets neither flag.
     */
    private void openDayFragment(DayProgram dayProgram, boolean onlyOneDay){
        DayProgramFragment dayProgramFragment = new DayProgramFragment();
        dayProgramFragment.setDayProgram(dayProgram);

        if(cameFromMainFlag){
            dayProgramFragment.cameFromMain();
            if (onlyOneDay){
                EventAppActivity.popTwoFragments = true;
            }
        }
        else{
            if(!onlyOneDay){
                dayProgramFragment.cameFromMain();
            }
        }
        FragmentManager fragmentManager = getFragmentManager();
        // getFragmentManager returns null once the fragment is detached, for example when the
        // reply arrives after the user has left; the day then is not opened.
        if(fragmentManager != null){
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContainer, dayProgramFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    @NonNull
    private SbApiHandle getTotalProgram() {
        SbApiHandle sbApiHandler = new SbApiHandle();
        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                // The error code is appended through its string form.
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

                try {
                    // The outer catch covers a reply that is not a JSON object and shows an
                    // indefinite error. The inner catch covers missing or mistyped fields: it shows
                    // the days read so far and an error.
                    JSONObject object = new JSONObject(result);
                    try {
                        JSONArray dayProgramItems = object.getJSONArray("result");
                        // Clearing first makes a repeated reply replace the days rather than
                        // append to them.
                        dayProgramArrayList.clear();
                        for (int i = 0; i < dayProgramItems.length(); i++) {
                            JSONObject dayProgramJSONObject = dayProgramItems.getJSONObject(i);

                            DayProgram dayProgram = new DayProgram();
                            dayProgram.name = dayProgramJSONObject.getString("name");
                            dayProgram.programs = new ArrayList<>();

                            JSONArray programItems = dayProgramJSONObject.getJSONArray("items");
                            for (int j = 0; j < programItems.length(); j++) {
                                JSONObject programItemJSON = programItems.getJSONObject(j);
                                Program program = new Program();
                                program.title = programItemJSON.getString("title");
                                program.content = programItemJSON.getString("content");
                                program.startTijd = programItemJSON.getString("startTime");
                                program.eindTijd = programItemJSON.getString("endTime");
                                program.date = programItemJSON.getString("eventDate");

                                // The image is optional; without it imageUrl keeps whatever
                                // default Program gives it.
                                if (programItemJSON.has("image")) {
                                    program.imageUrl = programItemJSON.getString("image");
                                }

                                dayProgram.programs.add(program);
                            }
                            dayProgramArrayList.add(dayProgram);
                        }

                        totalProgramAdapter.notifyDataSetChanged();

                        // Exactly one day skips the list and opens that day directly with
                        // onlyOneDay true. An empty result just leaves the list empty.
                        if(dayProgramArrayList.size() == 1)
                            openDayFragment(dayProgramArrayList.get(0), true);

                        progressBar.setVisibility(View.GONE);

                    } catch (JSONException e) {
                        e.printStackTrace(); // JSON format incorrect
                        // A day is added only after all of its items parse, so the day that failed
                        // is left out and only complete days are shown.
                        totalProgramAdapter.notifyDataSetChanged();
                        Snackbar.make(coordinatorLayout, R.string.error_Unknown, Snackbar.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Only a reply that is not a JSON object is reported to Crashlytics; field
                    // errors in the inner catch are only printed.
                    Crashlytics.logException(e);
                    // LENGTH_INDEFINITE keeps the message on screen until it is dismissed or
                    // replaced.
                    Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_INDEFINITE).show();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        return sbApiHandler;
    }
}
