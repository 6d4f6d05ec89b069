/*
 * Shows the event's questions and answers in an expandable list, each question a group with its
 * answer as the only child. onCreateView builds the views and a QAAdapter over listDataHeader and
 * listDataChild. onActivityCreated then requests "getQA/" for the current event, and the callback
 * fills both collections in place before notifying the adapter. API and JSON errors show a
 * Snackbar.
 */
package nl.gartelix.eventapp.QA;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QAFragment extends Fragment {


    private ProgressBar progressBar;

    private QAAdapter listAdapter;
    /**
     * Question texts in server order; these are the adapter's groups.
     */
    private List<String> listDataHeader;
    /**
     * Maps each question text to a one-element answer list. Two identical questions share a key,
     * so the later answer replaces the earlier one.
     */
    private HashMap<String, List<String>> listDataChild;
    private CoordinatorLayout coordinatorLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstance) {
        super.onCreateView(inflater, container, savedInstance);

        View qaView = inflater.inflate(R.layout.fragment_qa, container,
                false);
        ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.q_a), true);

        progressBar = ((ProgressBar) qaView.findViewById(R.id.progressBar));
        // The spinner is hidden at the end of onResult, after both successful and failed parsing,
        // and by onError.
        progressBar.setVisibility(View.VISIBLE);

        ExpandableListView expListView = (ExpandableListView) qaView.findViewById(R.id.qaList);
        coordinatorLayout = (CoordinatorLayout) qaView.findViewById(R.id.coordinatorLayout);

        // preparing list data
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        listAdapter = new QAAdapter(getActivity(), listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);


        return qaView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        // The request is sent here, after onCreateView has set up listAdapter, coordinatorLayout
        // and progressBar, which the callback uses.
        super.onActivityCreated(savedInstance);

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("eventcode", Helper.getCurrentEventID());
        String queryString = builder.build().getEncodedQuery();

        SbApiHandle sbApiHandler = new SbApiHandle();

        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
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
            public void onResult(final String result) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(result);
                    try {


                        // A missing "result" array lands in the inner catch with nothing added.
                        JSONArray QAarray = object.getJSONArray("result");

                        for (int i = 0; i < QAarray.length(); i++) {

                            JSONObject QAObject = QAarray.getJSONObject(i);

                            String question = QAObject.getString("question");
                            String answer = QAObject.getString("answer");

                            listDataHeader.add(question);

                            List<String> answerList = new ArrayList<String>();
                            answerList.add(answer);

                            // Using index i relies on listDataHeader being empty when the loop
                            // began, so that each pass's append lands at index i.
                            listDataChild.put(listDataHeader.get(i), answerList); // Header, Child data
                        }
                        listAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        // This inner failure is only printed, not sent to Crashlytics as in the
                        // outer catch.
                        e.printStackTrace();
                        // The questions read before the faulty item are shown, with the error.
                        listAdapter.notifyDataSetChanged();
                        Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // The response was not a JSON object, so nothing is added.
                    Crashlytics.logException(e);
                    Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();

                }

                progressBar.setVisibility(View.GONE);
            }
        });

        sbApiHandler.execute("getQA/", queryString);

    }


}
