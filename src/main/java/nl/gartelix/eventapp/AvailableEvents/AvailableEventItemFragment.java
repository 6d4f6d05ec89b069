/*
 * Shows one event passed in the fragment arguments, renders its HTML content in a WebView, and
 * lets the logged-in user register for it or, once registered, move on to inviting people. On
 * creation it asks the API which events the user's email already holds tickets for. A match sets
 * the shared registered flag and switches the button text. A click on the button either opens
 * IntroduceFragment when registered, or shows a confirmation dialog whose confirm button posts the
 * user's profile to the register endpoint. The registered flag, registerBtn and progressBar are
 * shared by the view setup and both API callbacks.
 */
package nl.gartelix.eventapp.AvailableEvents;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import nl.gartelix.eventapp.API.ProcuriosAPIHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Introduce.IntroduceFragment;
import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.Model.AvailableEvent;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.APIHelper;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailableEventItemFragment extends Fragment {

	private AvailableEvent availableEvent;
	private CoordinatorLayout coordinatorLayout;
	private ProgressBar progressBar;
	private TextView registerBtn;
	/**
	 * Collects the eventId of every ticket the check request returns; it is only appended to, and
	 * onCreateView creates it fresh.
	 */
	private ArrayList<String> registeredSubEventsCodes;
	/**
	 * Only ever set to true, either by a matching ticket in checkRegisteredToEvent or by a
	 * successful registerUserForEvent; it decides which branch a button click takes.
	 */
	private boolean registered = false;
	private SharedPreferences sharedPreferences;
	private User user;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View eventDetailView = inflater.inflate(R.layout.fragment_available_event_detail, container, false);
		progressBar = (ProgressBar) eventDetailView.findViewById(R.id.progressBar);
		coordinatorLayout = (CoordinatorLayout) eventDetailView.findViewById(R.id.coordinatedLayoutAvailableEventItem);
		registerBtn = (TextView) eventDetailView.findViewById(R.id.inschrijvenBtn);
		user = Helper.getLoggedInUser();
		registeredSubEventsCodes = new ArrayList<>();

		// Haal Available Event uit de arguments van dit fragment
		Bundle bundle = this.getArguments();
		// Placeholder so that availableEvent holds an object when the fragment is created without
		// arguments.
		availableEvent = new AvailableEvent();
		if (bundle != null) {
			availableEvent = bundle.getParcelable("AvailableEvent");
		}
		((EventAppActivity) getActivity()).setActionBarTitle(availableEvent.naam, true);
		System.out.println(availableEvent.toString() +registered);
		// The callbacks of this request use progressBar, coordinatorLayout and registerBtn, which
		// is why those lookups come first.
		checkRegisteredToEvent();
		sharedPreferences = getActivity().getSharedPreferences("mysettings", Context.MODE_PRIVATE); // 0 - for private mode
		// The count is stored as a string under one key per event: for eventcode 42 the key is
		// uitnodigingen42, and a missing entry parses to 0.
		availableEvent.aantalUitgenodigd = Integer.parseInt(sharedPreferences.getString("uitnodigingen" + availableEvent.eventcode, "0"));




		// Content
		TextView eventDate = (TextView) eventDetailView.findViewById(R.id.evenementDatum);
		eventDate.setText(availableEvent.datum);
		String htmlContent = availableEvent.content;

		WebView wv = (WebView) eventDetailView.findViewById(R.id.webView);
		// Both overloads return true, which tells the WebView the URL was handled, so tapping a
		// link in the content never navigates away; the request overload is the one called from
		// API level N on.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return true;
			}
		});



		WebSettings wvsettings = wv.getSettings();
		wvsettings.setDefaultTextEncodingName("utf-8");
		wvsettings.setDefaultFontSize(14);
		String prefix = "<style>img {padding:0px; margin:0px; width: 100%; height: auto;} </style>"; // img fullwidth
		htmlContent = (prefix + htmlContent.replace("\u00A0", " ")).replace("\n", "<BR/>"); // find the alt+space character and replace it with a regular space
		Helper.loadHtml(wv, htmlContent);
		wv.setBackgroundColor(Color.TRANSPARENT);
		wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);


		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// registered is set by either API callback; until it is true, a click only asks
				// for confirmation.
				if (registered) {
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					Fragment introduceFragment = new IntroduceFragment();
					fragmentTransaction.replace(R.id.fragmentContainer, introduceFragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
					Bundle bundle = new Bundle();
					bundle.putParcelable("AvailableEvent", availableEvent);
					introduceFragment.setArguments(bundle);
				} else {
					showDialogConfirmRegistration();
				}
			}
		});



		// Klaar met laden, laat progressBar verdwijnen
		progressBar.setVisibility(View.GONE);

		return eventDetailView;
	}

	/**
	 * Cancel only dismisses the dialog, while confirm dismisses it and then starts the
	 * registration request, so nothing is sent unless the user confirms.
	 */
	private void showDialogConfirmRegistration(){
		new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
				.setTitleText(getString(R.string.confirm_registration))
				.setContentText(getString(R.string.are_you_sure_register) + " " + availableEvent.naam + "?")
				.setCancelText(getString(R.string.cancel))
				.setConfirmText(getString(R.string.register_text))
				.showCancelButton(true)
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
					}
				})
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						registerUserForEvent();
					}
				})
				.show();
	}

	/**
	 * Posts the logged-in user's profile to relation/register/<eventcode>. On success it marks the
	 * event as registered, adjusts the button and links the returned ticket to the timeline.
	 * JSONObject.put removes a key whose value is null, so empty profile fields are left out of
	 * the payload instead of being sent.
	 */
	private void registerUserForEvent() {
		ProcuriosAPIHandle apiHandle = new ProcuriosAPIHandle();
		String requestString = "relation/register/" + availableEvent.eventcode;
		JSONObject subpostMessage = new JSONObject();
		try {
			subpostMessage.put("companyName", user.companyName);
			subpostMessage.put("jobTitle", user.jobTitle);
			subpostMessage.put("gender", user.gender);
			subpostMessage.put("firstName", user.firstName);
			subpostMessage.put("insertion", user.insertion);
			subpostMessage.put("lastName", user.lastName);
			subpostMessage.put("emailAddress", user.emailAddress);
			subpostMessage.put("pictureUrl", user.pictureUrl);
			subpostMessage.put("isVisible", user.isVisible);
			subpostMessage.put("telnr", user.mobilePhoneNumber);
			subpostMessage.put("branche", user.branche);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The whole JSON travels as one form parameter: a payload {"firstName":"A"} becomes
		// relationData=%7B%22firstName%22%3A%22A%22%7D.
		Uri.Builder builder = new Uri.Builder()
				.appendQueryParameter("relationData", subpostMessage.toString());
		String query = builder.build().getEncodedQuery();

		apiHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
			@Override
			public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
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
				try {
					JSONObject APIResult = new JSONObject(result);
					// A response counts as a failure only when it has an error field whose text
					// does not contain null; {"error":null} reads back as the string null and is
					// treated as success, as is a response without the field.
					if (APIResult.has("error") && !APIResult.getString("error").contains("null")) {
						Snackbar.make(coordinatorLayout, R.string.not_registered, Snackbar.LENGTH_LONG).show();
					} else {
						// Through the application context: the user may have left this screen, and the
						// registration on the timeline below must still be sent.
						Snackbar.make(coordinatorLayout, MainApplication.getContext().getString(R.string.you_registered) +" "+availableEvent.naam, Snackbar.LENGTH_LONG).show();
						registered = true;
						// With aantalintroducees "2" the button turns into the invite button; with
						// "0" the else branch hides it.
						int amountOfIntroducees = Integer.parseInt(availableEvent.aantalintroducees);
						if (amountOfIntroducees > 0){
							registerBtn.setText(R.string.invite);
						}else if (amountOfIntroducees==0 || availableEvent.aantalUitgenodigd >= amountOfIntroducees){
							registerBtn.setVisibility(View.GONE);
						}
						if (availableEvent.aantalintroducees.equals("0") && registered) {
							registerBtn.setVisibility(View.GONE);
						}
						// Read after the button updates: if ticketCode is missing, getString
						// throws, the timeline call is skipped and the screen still shows the user
						// as registered.
						String ticketCode = APIResult.getString("ticketCode");
						APIHelper.RegisterUserToTimeline(ticketCode, availableEvent.eventcode);


					}

				} catch (JSONException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
				// Runs after the try for every outcome of the response, including a parse failure.
				progressBar.setVisibility(View.GONE);
			}
		});
		apiHandle.execute(requestString, query);
	}

	private void checkRegisteredToEvent() {
		ProcuriosAPIHandle apiHandle = new ProcuriosAPIHandle();
		String requestString = "sub_events/main_event_id/" + getResources().getInteger(R.integer.mainEventID) + "/email/" + user.emailAddress;

		apiHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
			@Override
			public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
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
				System.out.println("resultitemmmmm: " +result);
				try {
					JSONObject APIResult = new JSONObject(result);
					if (APIResult.has("error") && !APIResult.getString("error").contains("null")) {
						Snackbar.make(coordinatorLayout, APIResult.get("error").toString(), Snackbar.LENGTH_LONG).show();
					} else {
						// A missing ticketCodes array or eventId throws into the catch, but codes
						// added before the failure are still checked below.
						JSONArray registeredEvents = APIResult.getJSONArray("ticketCodes");
						for (int i = 0; i < registeredEvents.length(); i++) {
							JSONObject event = registeredEvents.getJSONObject(i);
							registeredSubEventsCodes.add(event.getString("eventId"));
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
				// Matching is exact string equality with eventcode; duplicates are harmless
				// because the flag is only set, never cleared.
				for (int i = 0; i < registeredSubEventsCodes.size(); i++) {
					String eventID = registeredSubEventsCodes.get(i);
					if (eventID.equals(availableEvent.eventcode)) {
						registered = true;
					}

				}
				if (registered) {
					registerBtn.setText(R.string.invite);
				}
				// Compared as a literal string, so only a value of exactly "0" hides the button
				// here.
				if (availableEvent.aantalintroducees.equals("0") && registered){
					registerBtn.setVisibility(View.GONE);
				}
				progressBar.setVisibility(View.GONE);
			}
		});
		apiHandle.execute(requestString);
	}
}
