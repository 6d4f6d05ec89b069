/*
 * Lists the events fetched from the getEvents/ endpoint and loads a header image from
 * getEventHeader/. onCreateView starts both requests and binds an adapter to the evenementen list.
 * A row click opens AvailableEventItemFragment with the chosen event in its arguments. The events
 * callback refills the very list the adapter holds, so evenementen must keep pointing at that
 * instance. Both callbacks report failures in a snackbar and hide the progress bar.
 */
package nl.gartelix.eventapp.AvailableEvents;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Model.AvailableEvent;
import nl.gartelix.eventapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailableEventsFragment extends Fragment {

	private ArrayList<AvailableEvent> evenementen;
	private AvailableEventsAdapter adapter;
	private ProgressBar progressBar;
	private CoordinatorLayout coordinatorLayout;
	private ImageView eventHeader;
	private Activity activity;
	/**
	 * Set through cameFromMain before the fragment is shown and passed on to setActionBarTitle;
	 * otherwise it stays false.
	 */
	private boolean cameFromMainFlag = false;

	/**
	 * Returns this so it can be chained, as in new AvailableEventsFragment().cameFromMain().
	 */
	public Fragment cameFromMain() {
		cameFromMainFlag = true;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View availableEventsView = inflater.inflate(R.layout.fragment_available_events, container, false);
		((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.available_events), cameFromMainFlag);
		setEventHeader();
		progressBar = (ProgressBar) availableEventsView.findViewById(R.id.progressBar);
		coordinatorLayout = (CoordinatorLayout) availableEventsView.findViewById(R.id.coordinatedLayoutAvailableEvents);
		ListView list = (ListView) availableEventsView.findViewById(R.id.evenementenList);
		eventHeader = (ImageView) availableEventsView.findViewById(R.id.neweventsimages);
		activity = getActivity();

		// evenementen opvullen
		evenementen = new ArrayList<>();
		// The adapter holds this same list, which the API callback later clears and refills.
		adapter = new AvailableEventsAdapter(getActivity(), evenementen);
		list.setAdapter(adapter);

		// Call API
		SbApiHandle getEvents = getAvailableEventsViaAPI();
		getEvents.execute("getEvents/");

		// A row click
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Haal Available Event op uit de decoded API result
				AvailableEvent availableEvent = evenementen.get(position);

				Bundle bundle = new Bundle();
				// The key must match the one AvailableEventItemFragment reads in its onCreateView.
				bundle.putParcelable("AvailableEvent", availableEvent);

				// Ga naar detailfragment van Available Event, en voeg die bundle toe
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				AvailableEventItemFragment availableEventItemFragment = new AvailableEventItemFragment();
				availableEventItemFragment.setArguments(bundle);
				// Added to the back stack, so pressing back returns to this list.
				fragmentTransaction.replace(R.id.fragmentContainer, availableEventItemFragment).addToBackStack(null);
				fragmentTransaction.commit();

			}
		});

		return availableEventsView;
	}

	@NonNull
	private SbApiHandle getAvailableEventsViaAPI() {
		SbApiHandle sbApiHandler = new SbApiHandle();

		sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
			@Override
			public void onError(SbApiHandle.errorCode e) {
				Snackbar.make(coordinatorLayout, "hoi:" + e, Snackbar.LENGTH_LONG).show();
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onError(SbApiHandle.errorCode e, String ApiMessage) {
				Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onResult(String result) {
				// Events are parsed into a temporary list first. If one event lacks any of the
				// five keys, getString throws, and the shown list stays as it was, because the
				// clear below only runs after the whole array has parsed.
				ArrayList<AvailableEvent> evenementen_temp = new ArrayList<>();
				try {
					JSONObject object = new JSONObject(result);
					JSONArray events = object.getJSONArray("events");

					if (events != null) {

						for (int u = 0; u < events.length(); u++) {
							JSONObject oneEvent = events.getJSONObject(u);

							AvailableEvent event = new AvailableEvent();
							event.naam = oneEvent.getString("naam");
							event.datum = oneEvent.getString("datum");
							event.content = oneEvent.getString("content");
							event.eventcode = oneEvent.getString("eventcode");
							event.aantalintroducees = oneEvent.getString("aantalintroducees");
							evenementen_temp.add(event);
						}

						// clear and addAll keep the instance the adapter holds; assigning a new
						// list would leave the adapter showing the old one.
						evenementen.clear();
						evenementen.addAll(evenementen_temp);
						adapter.notifyDataSetChanged();

						// Klaar met laden, laat progressBar verdwijnen
						progressBar.setVisibility(View.GONE);

					} else {
						System.out.print("events is null");
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
					// Hidden here too, so a response that cannot be parsed does not leave the
					// spinner running.
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		return sbApiHandler;
	}

	/**
	 * Fetches the header image URL and loads it into eventHeader with Glide, using the activity
	 * stored in onCreateView.
	 */
	private void setEventHeader() {
		SbApiHandle sbApiHandler = new SbApiHandle();

		sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
			@Override
			public void onError(SbApiHandle.errorCode e) {
				Snackbar.make(coordinatorLayout, "hoi:" + e, Snackbar.LENGTH_LONG).show();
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
						JSONObject object = new JSONObject(result);
						String headerImage = object.getString("headerImage");
						Glide.with(activity).load(headerImage).into(eventHeader);

				} catch (JSONException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		sbApiHandler.execute("getEventHeader/");
	}
}
