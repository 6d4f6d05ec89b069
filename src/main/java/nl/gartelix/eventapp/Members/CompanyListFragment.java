/*
 * Lists the member companies of the current event: it requests them from the API, parses the JSON
 * reply into Member objects and shows them through CompanyListAdapter. The adapter and the API
 * callback share memberArrayList, which the callback clears and refills before calling
 * notifyDataSetChanged. Errors show a Snackbar and hide the progress bar. Tapping a row opens
 * CompanyInfoWebView for that company on the back stack.
 */
package nl.gartelix.eventapp.Members;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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

import java.util.ArrayList;

import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Model.Member;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyListFragment extends Fragment {
    /**
     * Shared with the adapter; changes here show up only after notifyDataSetChanged.
     */
    private ArrayList<Member> memberArrayList;
    private CompanyListAdapter adapter;
    private ListView listview;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Hidden once an error or a non-null result has been handled.
     */
    private ProgressBar progressBar;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        View memberListView = inflater.inflate(R.layout.fragment_memberlist, container, false);
        memberArrayList = new ArrayList<>();

        ((EventAppActivity)getActivity()).setActionBarTitle(
                getString(R.string.connected_companies), true);

        coordinatorLayout = (CoordinatorLayout) memberListView.findViewById(
                R.id.coordinatorLayoutMemberList);

        progressBar = (ProgressBar) memberListView.findViewById(R.id.progressBar);
        adapter = new CompanyListAdapter(getActivity(), memberArrayList);

        listview = (ListView) memberListView.findViewById(R.id.ledenlijst);
        listview.setAdapter(adapter);
        getCompanies();
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                CompanyInfoWebView company = new CompanyInfoWebView();

                // getItemAtPosition returns the adapter's Member for the tapped row. The Bundle
                // keys must match the ones CompanyInfoWebView reads.
                Member clickedMember = (Member) parent.getItemAtPosition(position);
                Bundle args = new Bundle();
                args.putString("description", clickedMember.description);
                args.putString("logo", clickedMember.logo);
                args.putString("name", clickedMember.naam);
                company.setArguments(args);

                fragmentTransaction.replace(R.id.fragmentContainer, company);
                // Adding the transaction to the back stack lets Back return to this list.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        return memberListView;
    }

    private void getCompanies(){
        Uri.Builder builder = new Uri.Builder();
        // Uri.Builder percent-encodes the event ID, and getEncodedQuery gives the query without a
        // leading question mark. For example, the ID "a b" becomes eventcode=a%20b.
        builder.appendQueryParameter("eventcode", Helper.getCurrentEventID());

        String queryString = builder.build().getEncodedQuery();

        SbApiHandle sbApiHandler = new SbApiHandle();
        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                // After the fragment is detached, getActivity is null and getString would throw,
                // so a late error is dropped.
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(
                        coordinatorLayout,
                        getString(R.string.error_Unknown),
                        Snackbar.LENGTH_LONG)
                        .show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(SbApiHandle.errorCode e, String ApiMessage) {
                Snackbar.make(
                        coordinatorLayout,
                        ApiMessage,
                        Snackbar.LENGTH_LONG)
                        .show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResult(String result) {
                if (getActivity() == null) {
                    return;
                }
                // A null result is reported like an unknown error.
                if (result == null)
                {
                    Snackbar.make(
                            coordinatorLayout,
                            getString(R.string.error_Unknown),
                            Snackbar.LENGTH_LONG)
                            .show();
                } else {
                    System.out.println("jsonresult ledenlijst:"+result);
                    // Clearing first makes each reply replace the list rather than add to it.
                    memberArrayList.clear();
                    try {
                        // Expects an object whose "result" array holds one object per company;
                        // optString below gives an empty string for a missing key.
                        JSONArray jsonArray = new JSONObject(result).getJSONArray("result");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject lid = jsonArray.getJSONObject(i);
                            Member newMember = new Member();
                            newMember.naam = lid.optString("name");
                            newMember.description = lid.optString("description");
                            newMember.logo = lid.optString("logo");
                            memberArrayList.add(newMember);
                        }
                        // One notification after the loop redraws the list once with all parsed
                        // members.
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Members parsed before a malformed entry stay in the list and are still
                        // shown. If the reply itself is not valid JSON, the list is left empty.
                        adapter.notifyDataSetChanged();
                        Snackbar.make(
                                coordinatorLayout,
                                getString(R.string.error_Unknown),
                                Snackbar.LENGTH_LONG)
                                .show();
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        // Sends the endpoint path together with the encoded query to the API handler; the reply
        // arrives through the callback registered above.
        sbApiHandler.execute("getVazoLeden/",queryString);
    }

}
