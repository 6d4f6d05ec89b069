/*
 * Shows the logged-in user's profile on a settings screen, lets the user edit it, and sends it to
 * the server once for every ticket code the user holds. onCreateView binds the views, hides fields
 * whose R.bool flags are off, and attaches listeners that write straight into the shared user
 * field. onActivityCreated then reloads that user from the "User" shared-preferences entry and
 * fills the views. Saving checks the required fields, then runs storeProfileViaAPI per ticket
 * code. After the last success, getUpdatedUserViaAPI fetches the user again, stores it and
 * re-attaches the fragment so the screen redraws. Logout clears the stored user and the event
 * globals before it opens the login screen.
 */
package nl.gartelix.eventapp.Settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.onesignal.OneSignal;

import java.util.ArrayList;

import nl.gartelix.eventapp.API.ProcuriosAPIHandle;
import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.Login.LoginActivity;
import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.Media.ChooseImageFragment;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;
import nl.gartelix.eventapp.Utils.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one User object in the user field. Listeners, dialogs and network callbacks all read or
 * write that field through the fragment rather than keeping their own reference. So when
 * onActivityCreated replaces the object, later edits go to the new one.
 */
public class SettingsFragment extends Fragment
{
	/**
	 * Applied as an InputFilter.LengthFilter on the EditText of every input dialog, so text beyond
	 * 500 characters is cut off before it can reach the user object.
	 */
	public static final int MAX_CHARACTERS = 500; //maximum length of text entered in the input dialogs

	/**
	 * Application context taken in onCreateView; the Glide callback reads resources through it and
	 * logout builds the login Intent with it.
	 */
	private Context context;
	/**
	 * Lets the network callback in getUpdatedUserViaAPI detach and re-attach this fragment,
	 * because inside that anonymous class "this" is the callback.
	 */
	private Fragment currentFragment;
	private CoordinatorLayout coordinatorLayout;

	private User user;
	/**
	 * Set from the user's email address in onCreateView and used only to choose whether the build
	 * number line is shown.
	 */
	private boolean userIsAdmin;

	private Button loguitBtn;
	private Button opslaanBtn;
	private TextView naam;
	private TextView tussenvoegsel;
	private TextView achternaam;
	private TextView bedrijf;
	private TextView functie;
	private TextView city;
	private TextView skype;
	private TextView summary;
	private Spinner expertiseSpinner;
	private Spinner countrySpinner;
	private Spinner brancheSpinner;
	private RadioButton geslacht;
	private RadioButton zichtbaar;
	private TextView versionTextView;
	private TextView telefoonTxt;
	private TextView brancheTextView;
	private TextView brancheTextTextView;
	private TextView cityTextView;
	private TextView textViewSummary;
	private TextView expertiseTextView;
	private TextView companyTextView;
	private TextView changeCompanyName;
	private TextView changeFunction;
	private TextView insertionTextView;
	private TextView skypeTextView;
	private TextView changeCity;
	private TextView changeLastName;
	private TextView changeSkype;
	private TextView changeSummary;
	private TextView changeTelefoon;
	private TextView changeProfilePicture;
	private TextView veranderNaam;
	private TextView veranderTussenv;
	private TextView buildnumberApp;
	private TextView email;
	private TextView brancheTextChange;
	private ImageView profielfotoview;
	private String versionName;

	private LinearLayout spinnerLayoutCountry;
	private LinearLayout functionLinearLayout;

	/**
	 * A new dialog is created for each save; only the store callbacks dismiss it.
	 */
	private ProgressDialog pDialog;
	private ProgressBar progressBar;

	// Used for allTicketcode's Response
	private int numberOfStoresDone = 0;

	private boolean SettingsHaveChanged = false; // Change this when value is changed in settings
	/**
	 * Built from string-array resources in onCreateView; item 0 of each is the default for a
	 * required empty value and for onNothingSelected.
	 */
	private ArrayAdapter<CharSequence> countryAdapter;
	private ArrayAdapter<CharSequence> expertiseAdapter;
	private ArrayAdapter<CharSequence> branchesAdapter;

	/**
	 * Binds the views and hides switched-off fields, then wires every listener. The user's values
	 * reach the views later, in onActivityCreated. setRequiredFields runs last because it needs
	 * the three adapters built here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.settings_title), true);

		currentFragment = this;

		// Starting user; onActivityCreated swaps in the copy stored in shared preferences when one
		// exists.
		user = Helper.getLoggedInUser();

		// Label text from settings_AppVersion followed by the version that Helper.GetAppVersion
		// returns; shown in onActivityCreated.
		versionName = getResources().getText(R.string.settings_AppVersion) + Helper.GetAppVersion(getActivity());

		context = getActivity().getApplicationContext();

		userIsAdmin = Helper.isUserAdmin(user.emailAddress);

		coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayoutSettings);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		opslaanBtn = (Button) view.findViewById(R.id.instell_slaopbtn);

		loguitBtn = (Button) view.findViewById(R.id.instel_loguit);

		profielfotoview = (ImageView) view.findViewById(R.id.userPic);

		naam = (TextView) view.findViewById(R.id.set_naam);

		tussenvoegsel = (TextView) view.findViewById(R.id.set_tussenv);

		brancheTextChange = (TextView) view.findViewById(R.id.veranderbranche);

		brancheTextTextView = (TextView) view.findViewById(R.id.set_brancheText);

		achternaam = (TextView) view.findViewById(R.id.set_lastName);

		bedrijf = (TextView) view.findViewById(R.id.set_bedrijf);

		functie = (TextView) view.findViewById(R.id.set_functie);

		brancheSpinner = (Spinner) view.findViewById(R.id.set_branche);

		telefoonTxt = (TextView) view.findViewById(R.id.set_telefoon);

		email = (TextView) view.findViewById(R.id.set_email);

		versionTextView = (TextView) view.findViewById(R.id.instel_txt1);

		summary = (TextView) view.findViewById(R.id.set_summary);

		expertiseSpinner = (Spinner) view.findViewById(R.id.set_expertise);

		skype = (TextView) view.findViewById(R.id.set_skype);

		city = (TextView) view.findViewById(R.id.set_city);

		textViewSummary = (TextView) view.findViewById(R.id.textViewSummary);

		companyTextView = (TextView) view.findViewById(R.id.companyTextView);

		expertiseTextView = (TextView) view.findViewById(R.id.expertiseTextView);

		changeProfilePicture = (TextView) view.findViewById(R.id.veranderprofielfoto);

		veranderNaam = (TextView) view.findViewById(R.id.verandernaam);

		veranderTussenv = (TextView) view.findViewById(R.id.verandertussenv);

		changeCompanyName = (TextView) view.findViewById(R.id.veranderbedrijf);

		changeTelefoon = (TextView) view.findViewById(R.id.verandertelefoon);

		changeLastName = (TextView) view.findViewById(R.id.veranderachternaam);

		changeFunction = (TextView) view.findViewById(R.id.veranderfunctie);

		cityTextView = (TextView) view.findViewById(R.id.cityTextView);

		insertionTextView = (TextView) view.findViewById(R.id.insertionTextView);

		skypeTextView = (TextView) view.findViewById(R.id.skypeTextView);

		brancheTextView = (TextView) view.findViewById(R.id.brancheTextView);

		changeSummary = (TextView) view.findViewById(R.id.verandersummary);

		changeSkype = (TextView) view.findViewById(R.id.veranderskype);

		changeCity = (TextView) view.findViewById(R.id.verandercity);

		spinnerLayoutCountry = (LinearLayout) view.findViewById(R.id.spinnerLayout);

		functionLinearLayout = (LinearLayout) view.findViewById(R.id.functionLL);

		countrySpinner = (Spinner) view.findViewById(R.id.set_country);

		// The closed spinner uses the spinner_extra row layout, while the open list uses the
		// platform dropdown item layout; the same pattern repeats for expertise and branche.
		countryAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.availableCountries, R.layout.spinner_extra);
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(countryAdapter);

		buildnumberApp = (TextView) view.findViewById(R.id.buildnumberApp);

		expertiseAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.availableExpertises, R.layout.spinner_extra);
		expertiseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		expertiseSpinner.setAdapter(expertiseAdapter);

		branchesAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.availableBranches, R.layout.spinner_extra);
		branchesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		brancheSpinner.setAdapter(branchesAdapter);

		// Admins see the buildnumberText label plus Global.buildNumber; for everyone else the line
		// is removed from layout with GONE.
		if (userIsAdmin)
		{
			String buildText = getString(R.string.buildnumberText) + " " + Global.buildNumber;
			buildnumberApp.setText(buildText);
		}
		else
		{
			buildnumberApp.setVisibility(View.GONE);
		}

		// Each block below hides the parts of one field (label, value, change link or wrapping
		// layout) when its R.bool flag, read through Helper.getBoolean, is false.
		if (!Helper.getBoolean(R.bool.useNameInsertion))
		{
			tussenvoegsel.setVisibility(View.GONE);
			veranderTussenv.setVisibility(View.GONE);
			insertionTextView.setVisibility(View.GONE);
		}

		if (!Helper.getBoolean(R.bool.showSkype))
		{
			skype.setVisibility(View.GONE);
			changeSkype.setVisibility(View.GONE);
			skypeTextView.setVisibility(View.GONE);
		}

		if (!Helper.getBoolean(R.bool.showExpertise))
		{
			expertiseSpinner.setVisibility(View.GONE);
			expertiseTextView.setVisibility(View.GONE);
		}

		if (!Helper.getBoolean(R.bool.showBranche))
		{
			brancheSpinner.setVisibility(View.GONE);
			brancheTextView.setVisibility(View.GONE);
			brancheTextChange.setVisibility(View.GONE);
		}

		if (!Helper.getBoolean(R.bool.showCity))
		{
			city.setVisibility(View.GONE);
			changeCity.setVisibility(View.GONE);
			cityTextView.setVisibility(View.GONE);
		}

		if (!Helper.getBoolean(R.bool.showSummary))
		{
			textViewSummary.setVisibility(View.GONE);
			summary.setVisibility(View.GONE);
			changeSummary.setVisibility(View.GONE);
		}

		if (!Helper.getBoolean(R.bool.showCountry))
		{
			countrySpinner.setVisibility(View.GONE);
			spinnerLayoutCountry.setVisibility(View.GONE);
		}

		if (!Helper.getBoolean(R.bool.showFunction))
		{
			functionLinearLayout.setVisibility(View.GONE);
		}

		// Picks, from the user read in this method, which visibility radio button
		// onActivityCreated will tick.
		if (user.isVisible)
		{
			zichtbaar = (RadioButton) view.findViewById(R.id.set_zichtbaar);
		}
		else
		{
			zichtbaar = (RadioButton) view.findViewById(R.id.set_nietzichtbaar);
		}

		//////////////////////////////
		LinearLayout vazoAanHetWerkLayout = (LinearLayout) view.findViewById(R.id.vazoaanhetwerklayout);

		// The membership row only exists when VAZOaanhetwerkField is true; otherwise its whole
		// layout is hidden and isVazoMember keeps its loaded value.
		if (Helper.getBoolean(R.bool.VAZOaanhetwerkField))
		{
			RadioButton radioYesMember = (RadioButton) view.findViewById(R.id.jaVazoLid);
			RadioButton radioNoMember = (RadioButton) view.findViewById(R.id.neeVazoLid);

			if (user.isVazoMember)
			{
				if (radioYesMember != null)
				{
					radioYesMember.setChecked(true);
				}
			}
			else
			{
				if (radioNoMember != null)
				{
					radioNoMember.setChecked(true);
				}
			}
			// A click only sets the flag on the user object; the server sees it on the next save,
			// as the vazoMember key in getJSONUserObject.
			radioYesMember.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					user.isVazoMember = true;
				}
			});
			radioNoMember.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					user.isVazoMember = false;
				}
			});
		}
		else
		{
			vazoAanHetWerkLayout.setVisibility(View.GONE);
		}

		//////////////////////////////

		opslaanBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (checkRequiredFields())
				{
					saveChangesForAllProfiles();
				}
			}
		});

		TextView geslachtLabel = (TextView) view.findViewById(R.id.gender_text);
		RadioGroup geslachtGroup = (RadioGroup) view.findViewById(R.id.set_geslacht);

		// The gender button is only chosen here when showGender is true, and onActivityCreated
		// ticks it under the same flag, so geslacht is never used unassigned.
		if (getResources().getBoolean(R.bool.showGender))
		{
			// Any gender other than "m", including "v" or an empty string, pre-selects set_vrouw.
			if (user.gender.equals("m"))
			{
				geslacht = (RadioButton) view.findViewById(R.id.set_man);
			}
			else
			{
				geslacht = (RadioButton) view.findViewById(R.id.set_vrouw);
			}

			// Maps the checked button to "m" or "v". The setChecked call in onActivityCreated also
			// passes through here, which writes the loaded value back unchanged.
			geslachtGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{

					switch (checkedId)
					{
						case R.id.set_man:
							user.gender = "m";
							break;
						case R.id.set_vrouw:
							user.gender = "v";
							break;
					}
				}
			});
		}
		else
		{
			geslachtLabel.setVisibility(View.GONE);
			geslachtGroup.setVisibility(View.GONE);
		}

		// Same pattern as gender: visibility changes go into user.isVisible, which
		// getJSONUserObject sends as "1" or "0".
		RadioGroup rgzichtbaar = (RadioGroup) view.findViewById(R.id.profielzichtbaar);
		rgzichtbaar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{

				switch (checkedId)
				{
					case R.id.set_zichtbaar:
						user.isVisible = true;
						break;
					case R.id.set_nietzichtbaar:
						user.isVisible = false;
						break;
				}
			}
		});

		loguitBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				logout();
			}
		});

		// Opens ChooseImageFragment in fragmentContainer on the back stack; the chosen image comes
		// back through the registered callback.
		View.OnClickListener changeProfileClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction().addToBackStack(null);

				ChooseImageFragment chooseImageFragment = new ChooseImageFragment();

				fragmentTransaction.replace(R.id.fragmentContainer, chooseImageFragment);

				fragmentTransaction.commit();
				// commit only schedules the transaction on the main thread, so this callback is
				// registered before the chooser's lifecycle starts.
				chooseImageFragment.RegisterCallback(new ChooseImageFragment.Callback()
				{
					@Override
					public void returnImage(String imageBase64)
					{
						getFragmentManager().popBackStack(); //pop current fragment off backstack
						// The image goes out as a base64 string in pictureSource, with a full save
						// for every ticket code. When addUpdatePhotoToTimeline is set, the same
						// string is then posted to the timeline.
						user.pictureSource = imageBase64;
						saveChangesForAllProfiles();
						if (MainApplication.getContext().getResources().getBoolean(R.bool.addUpdatePhotoToTimeline))
						{
							System.out.println("toch uitvoeren die update");
							addUserUpdateToTimeline(user.pictureSource);
						}
					}

					@Override
					public void goBack()
					{
						return; //do nothing
					}
				});
			}
		};

		// Free-text branche mode: when branches are shown but not predefined, the spinner gives
		// way to a text view and a change link that open an input dialog.
		if ((Helper.getBoolean(R.bool.showBranche)) && !Helper.getBoolean(R.bool.brancheIsPredefined))
		{
			brancheSpinner.setVisibility(View.GONE);
			brancheTextTextView.setVisibility(View.VISIBLE);
			brancheTextChange.setVisibility(View.VISIBLE);
			brancheTextChange.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					HandleInputfield(getString(R.string.branche), getString(R.string.enter_branche), user.branche, brancheTextTextView, SelectedField.branche);
				}
			});
		}
		else
		{
			brancheTextChange.setVisibility(View.GONE);
		}

		// The change link and the picture itself share one listener, so both open the chooser.
		changeProfilePicture.setOnClickListener(changeProfileClickListener);

		profielfotoview.setOnClickListener(changeProfileClickListener);

		// Each text change link passes HandleInputfield the dialog title, hint, current user
		// value, the TextView to update, and the SelectedField constant that picks which user
		// field Save writes.
		veranderNaam.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HandleInputfield(getString(R.string.firstName), getString(R.string.enter_first_name), user.firstName, naam, SelectedField.firstName);
			}
		});

		// The insertion link only gets a listener when name insertion is in use; otherwise it is
		// hidden above.
		if (getResources().getBoolean(R.bool.useNameInsertion))
		{
			veranderTussenv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					HandleInputfield(getString(R.string.insertion), getString(R.string.enter_your_insertion), user.insertion, tussenvoegsel, SelectedField.insertion);
				}
			});
		}

		changeLastName.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HandleInputfield(getString(R.string.lastName), getString(R.string.enter_last_name), user.lastName, achternaam, SelectedField.lastName);
			}
		});

		changeTelefoon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HandleInputfield(getString(R.string.enter_mobile_number_explanation), getString(R.string.enter_mobile_number), user.mobilePhoneNumber, telefoonTxt, SelectedField.phoneNumber);
			}
		});

		changeCompanyName.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HandleInputfield(getString(R.string.company_name), getString(R.string.enter_companyname), user.companyName, bedrijf, SelectedField.company);
			}
		});

		changeSummary.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HandleInputfield(getString(R.string.enter_summary_max_500_characters), getString(R.string.enter_summary), user.summary, summary, SelectedField.summary);
			}
		});

		changeSkype.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HandleInputfield(getString(R.string.enter_skype_or_text), getString(R.string.enter_skype), user.skype, skype, SelectedField.skype);
			}
		});

		changeLastName.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HandleInputfield(getString(R.string.lastName), getString(R.string.enter_last_name), user.lastName, achternaam, SelectedField.lastName);
			}
		});

		changeCity.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HandleInputfield(getString(R.string.city), getString(R.string.enter_city), user.city, city, SelectedField.city);
			}
		});

		changeFunction.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				HandleInputfield(getString(R.string.function), getString(R.string.fill_function), user.jobTitle, functie, SelectedField.function);
			}
		});

		// Loads the profile picture URL as a bitmap scaled and center-cropped to 80 by 80 pixels,
		// with emptychatuser shown until the load finishes.
		Glide.with(getActivity().getApplicationContext()).
				load(user.pictureUrl)
				.asBitmap()
				.placeholder(R.drawable.emptychatuser)
				.override(80, 80)
				.centerCrop()
				.into(new BitmapImageViewTarget(profielfotoview)
				{
					@Override
					protected void setResource(Bitmap resource)
					{
						// Wraps the loaded bitmap in a RoundedBitmapDrawable set to circular, so
						// the picture is drawn as a circle instead of a square.
						RoundedBitmapDrawable circularBitmapDrawable =
								RoundedBitmapDrawableFactory.create(context.getResources(), resource);
						circularBitmapDrawable.setCircular(true);
						profielfotoview.setImageDrawable(circularBitmapDrawable);
					}
				});

		// Fills empty required spinner values with defaults and saves them at once, before the
		// user has touched the screen.
		setRequiredFields();

		return view;
	}

	/**
	 * Checks company, function and phone only when their matching *Required flag is set. Each
	 * empty one shows its own Snackbar and clears maySave. For example, a required empty company
	 * plus a required filled phone returns false with one message.
	 */
	private boolean checkRequiredFields()
	{
		boolean maySave = true;

		if (Helper.getBoolean(R.bool.companyRequired))
		{
			System.out.println("company:" + bedrijf.getText() + ";");
			// Tests the text shown in the view, not the user field, so the check sees whatever the
			// last input dialog wrote there.
			if (!bedrijf.getText().equals(""))
			{
				// Do nothing
			}
			else
			{
				Snackbar.make(coordinatorLayout, "Bedrijf is niet ingevuld", Snackbar.LENGTH_SHORT).show();
				maySave = false;
			}
		}

		if (Helper.getBoolean(R.bool.functionRequired))
		{
			System.out.println("functie:" + functie.getText() + ";");
			if (!functie.getText().equals(""))
			{
				// Do nothing
			}
			else
			{
				Snackbar.make(coordinatorLayout, "Functie is niet ingevuld", Snackbar.LENGTH_SHORT).show();
				maySave = false;
			}
		}

		if (Helper.getBoolean(R.bool.phoneRequired))
		{
			System.out.println("phonenumber:" + telefoonTxt.getText() + ";");
			if (!telefoonTxt.getText().equals(""))
			{
				// Do nothing
			}
			else
			{
				Snackbar.make(coordinatorLayout, "Telefoon nummer is niet ingevuld", Snackbar.LENGTH_SHORT).show();
				maySave = false;
			}
		}
		return maySave;
	}

	/**
	 * For each required spinner value (expertise, branche, country) that is an empty string,
	 * writes item 0 of the matching adapter into the user. For example, a required empty country
	 * becomes the first entry of availableCountries.
	 */
	private void setRequiredFields()
	{
		Resources resources = MainApplication.getContext().getResources();
		boolean update = false;
		if (resources.getBoolean(R.bool.expertiseRequired))
		{
			if (user.expertise.equals(""))
			{
				user.expertise = (String) expertiseAdapter.getItem(0);
				update = true;
			}
		}
		if (resources.getBoolean(R.bool.brancheRequired))
		{
			if (user.branche.equals(""))
			{
				user.branche = (String) branchesAdapter.getItem(0);
				update = true;
			}
		}

		if (resources.getBoolean(R.bool.countryRequired))
		{
			if (user.country.equals(""))
			{
				user.country = (String) countryAdapter.getItem(0);
				update = true;
			}
		}

		// All defaults share one save, so a user missing all three values triggers a single round
		// of store requests.
		if (update)
		{
			saveChangesForAllProfiles();
		}
	}

	/**
	 * Shows a blocking progress dialog, then starts one store request per entry in
	 * user.allTicketCodes. The requests run in parallel and are counted in storeProfileViaAPI.
	 */
	private void saveChangesForAllProfiles()
	{
		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage(getString(R.string.changes_are_being_saved));
		pDialog.setIndeterminate(false);
		// Not cancelable, so back cannot close it; it closes only through the store callbacks.
		pDialog.setCancelable(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.show();
		// Reset before any request starts, so the count in onResult only covers this save.
		numberOfStoresDone = 0;
		for (int i = 0; i < user.allTicketCodes.size(); i++)
		{
			storeProfileViaAPI(user.allTicketCodes.get(i));
		}

		// The flag is cleared before the post, so the registration is announced once even if the
		// user saves again. It runs right after the stores start, without waiting for them.
		if (Global.firstTimeAppRegisterUser)
		{
			Global.firstTimeAppRegisterUser = false;

			registerUserAddTimeline();
		}
	}

	/**
	 * Tells the SbApiHandle endpoint "userRegistered/" that this user registered for the current
	 * event; the result is only logged and errors show a Snackbar.
	 */
	private void registerUserAddTimeline()
	{
		System.out.println("post on timeline that user is registered!!!");
		Uri.Builder builder = new Uri.Builder()
				.appendQueryParameter("ticketCode", Helper.getCurrentTicketCode())
				.appendQueryParameter("eventID", Helper.getCurrentEventID());

		// getEncodedQuery yields the percent-encoded form "ticketCode=…&eventID=…", which is
		// passed to execute with the endpoint name.
		String query = builder.build().getEncodedQuery();

		SbApiHandle sbApiHandler = new SbApiHandle();
		sbApiHandler.RegisterCallback(new SbApiHandle.Callback()
		{

			@Override
			public void onError(SbApiHandle.errorCode e)
			{
				Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_SHORT).show();
			}

			@Override
			public void onError(SbApiHandle.errorCode e, String ApiMessage)
			{
				Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_SHORT).show();
			}

			@Override
			public void onResult(String result)
			{
				System.out.println("xxxstring result registerUserAddTimeline:" + result);
			}
		});
		sbApiHandler.execute("userRegistered/", query);
	}

	/**
	 * Clears the stored user, the event globals and the push tags, then opens login and finishes
	 * this activity, and with it its back stack.
	 */
	private void logout()
	{
		SharedPreferences shared = getActivity().getSharedPreferences((getActivity().getPackageName()), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		// Putting a null string removes the key in SharedPreferences, so a later read of "User"
		// returns the null default.
		editor.putString("User", null);
		editor.commit();
		// Resets the event globals so the next login starts without a selected event or sub-event.
		Global.communityEventTicketCode = "";
		Global.subEventTicketCode = "";
		Global.mainEvent = null;
		Global.isSubEvent = false;
		Global.event = null;
		// Removes the push tags, including "emailadres", which getUpdatedUserViaAPI sets after
		// each profile refresh.
		OneSignal.deleteTag("emailadres");
		OneSignal.deleteTag("ticketcode");

		Intent intent = new Intent((context), LoginActivity.class);
		startActivity(intent);
		// Finishing the host activity after starting login keeps the back button from returning to
		// the logged-out screen.
		getActivity().finish();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		SharedPreferences shared = getActivity().getSharedPreferences((getActivity().getPackageName()), Context.MODE_PRIVATE);

		String userString = shared.getString("User", null);

		Gson gsonObject = new Gson();

		// With no stored user, the one from Helper.getLoggedInUser in onCreateView stays in place.
		if (userString != null)
		{
			user = gsonObject.fromJson(userString, User.class);
		}

		progressBar.setVisibility(View.GONE);

		naam.setText(user.firstName);
		brancheTextTextView.setText(user.branche);
		achternaam.setText(user.lastName);
		tussenvoegsel.setText(user.insertion);
		telefoonTxt.setText(user.mobilePhoneNumber);
		bedrijf.setText(user.companyName);
		functie.setText(user.jobTitle);
		email.setText(user.emailAddress);
		city.setText(user.city);
		summary.setText(user.summary);
		skype.setText(user.skype);
		functie.setText(user.jobTitle);

		if ((getResources().getBoolean(R.bool.showGender)))
		{
			// Ticking this button fires the gender group's listener, which writes the same gender
			// back.
			geslacht.setChecked(true);
		}

		// getPosition looks the stored text up among the array entries; a value the array lacks
		// gives -1.
		int countryPosition = countryAdapter.getPosition(user.country);
		countrySpinner.setSelection(countryPosition);
		// The chosen entry goes into user.country; with nothing selected, item 0 is used.
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				user.country = (String) countryAdapter.getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				user.country = (String) countryAdapter.getItem(0);
			}
		});

		int expertisePosition = expertiseAdapter.getPosition(user.expertise);
		expertiseSpinner.setSelection(expertisePosition);
		expertiseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				user.expertise = (String) expertiseAdapter.getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				user.expertise = (String) expertiseAdapter.getItem(0);
			}
		});

		int brancheSpinnerPosition = branchesAdapter.getPosition(user.branche);
		brancheSpinner.setSelection(brancheSpinnerPosition);
		// In free-text branche mode the spinner is hidden, and onNothingSelected leaves the typed
		// branche alone; only predefined mode falls back to item 0.
		brancheSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				user.branche = (String) branchesAdapter.getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				if (Helper.getBoolean(R.bool.brancheIsPredefined))
					user.branche = (String) branchesAdapter.getItem(0);
			}
		});
		// Ticks the button chosen in onCreateView, which makes the visibility listener write the
		// same value back.
		zichtbaar.setChecked(true);

		versionTextView.setText(versionName);
	}

	/**
	 * Opens a dialog with one EditText that starts with Text and is limited to MAX_CHARACTERS.
	 * Save copies the text into displayField and into the user field chosen by selectedField.
	 * Cancel puts Text back into displayField and leaves the user untouched. Nothing reaches the
	 * server until the save button is used.
	 */
	private void HandleInputfield(String AlertTitle, String HintText, String Text, final TextView displayField, SelectedField selectedField)
	{
		Context context = getActivity();

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage(AlertTitle);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		final EditText inputField = new EditText(context);
		inputField.setHint(HintText);
		inputField.setText(Text);
		inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_CHARACTERS)});

		// setMarginStart takes pixels, so the 45 is not scaled for screen density.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMarginStart(45);
		inputField.setLayoutParams(layoutParams);
		layout.addView(inputField);

		alert.setView(layout);

		alert.setPositiveButton(getActivity().getString(R.string.Save), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The view and the user field get the same string, so checkRequiredFields, which
				// reads the view, agrees with what will be sent.
				displayField.setText(inputField.getText().toString());
				SettingsHaveChanged = true;

				// SelectedField.gender has no case and falls through to default, so a gender
				// dialog would change only the view.
				switch (selectedField)
				{
					case firstName:
						user.firstName = inputField.getText().toString();
						break;
					case insertion:
						user.insertion = inputField.getText().toString();
						break;
					case lastName:
						user.lastName = inputField.getText().toString();
						break;
					case phoneNumber:
						user.mobilePhoneNumber = inputField.getText().toString();
						break;
					case company:
						user.companyName = inputField.getText().toString();
						break;
					case function:
						user.jobTitle = inputField.getText().toString();
						break;
					case summary:
						user.summary = inputField.getText().toString();
						break;
					case city:
						user.city = inputField.getText().toString();
						break;
					case skype:
						user.skype = inputField.getText().toString();
						break;
					case branche:
						user.branche = inputField.getText().toString();
						break;

					default:
						break;
				}
			}
		});

		alert.setNegativeButton(getActivity().getString(R.string.Cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Text is the value captured when the dialog opened, so Cancel undoes any typing
				// and shows the old value again.
				displayField.setText(Text);
			}
		});

		alert.show();
	}

	/**
	 * Sends the user as JSON to "relation/ticket_code/<code>/update"; for code ABC the path is
	 * "relation/ticket_code/ABC/update".
	 */
	private void storeProfileViaAPI(String ticketCode)
	{
		ProcuriosAPIHandle storeProfileAPIHandle = new ProcuriosAPIHandle();

		String requestString;
		requestString = "relation/ticket_code/" + ticketCode + "/update";

		System.out.println(" store profile request string:" + requestString);
		final JSONObject subpostMessage = getJSONUserObject();

		// The JSON travels as one form-encoded relationData parameter, percent-encoded by
		// getEncodedQuery.
		Uri.Builder builder = new Uri.Builder()
				.appendQueryParameter("relationData", subpostMessage.toString());
		String query = builder.build().getEncodedQuery();
		System.out.println("relationData" + subpostMessage.toString());

		storeProfileAPIHandle.RegisterCallback(new ProcuriosAPIHandle.Callback()
		{
			@Override
			public void onError(ProcuriosAPIHandle.procuriosErrorCode e)
			{
				// Once the fragment has no activity, getString and the views cannot be used, so
				// the callback returns early.
				if (getActivity() == null)
				{
					return;
				}
				pDialog.dismiss();
				progressBar.setVisibility(View.GONE);
				Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_SHORT).show();
			}

			@Override
			public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage)
			{
				pDialog.dismiss();
				progressBar.setVisibility(View.GONE);
				Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_SHORT).show();
			}

			@Override
			public void onResult(String result)
			{
				//stop progressbar if done
				System.out.println("picturesource:" + user.pictureUrl);
				// Only successful stores reach this counter. Once it equals the number of ticket
				// codes, the user is fetched again for user.ticketCode and the progress dialog is
				// closed. A failed store closes the dialog at once, and each save starts the counter
				// at 0. For example, with three codes the fetch starts after the third success.
				numberOfStoresDone++;
				if (numberOfStoresDone == user.allTicketCodes.size())
				{
					String requestString;
					requestString = "relation/ticket_code/" + user.ticketCode;
					ProcuriosAPIHandle updateUserAPIHandle = getUpdatedUserViaAPI();
					updateUserAPIHandle.execute(requestString);
					pDialog.dismiss();
					numberOfStoresDone = 0;
				}
			}
		});
		storeProfileAPIHandle.execute(requestString, query);
	}

	/**
	 * Builds the update body from the current user fields. Keys whose user value is null are left
	 * out, because org.json's put with a null value removes the key.
	 */
	@NonNull
	private JSONObject getJSONUserObject()
	{
		int visible = 0;
		if (user.isVisible)
		{
			visible = 1;
		}
		JSONObject subpostMessage = new JSONObject();
		try
		{
			subpostMessage.put("companyName", user.companyName);
			subpostMessage.put("jobTitle", user.jobTitle);
			subpostMessage.put("gender", user.gender);
			subpostMessage.put("firstName", user.firstName);
			subpostMessage.put("lastName", user.lastName);
			// Visibility goes out as the string "1" or "0", not as a JSON boolean.
			subpostMessage.put("isVisible", "" + visible);
			subpostMessage.put("insertion", user.insertion);
			// The branche is sent under both "branche" and "branch" with the same value.
			subpostMessage.put("branche", user.branche);
			subpostMessage.put("branch", user.branche);
			subpostMessage.put("mobilePhoneNumber", user.mobilePhoneNumber);
			System.out.println("branche" + user.branche);
			System.out.println("expertse" + user.expertise);
			subpostMessage.put("country", user.country);
			subpostMessage.put("expertise", user.expertise);
			subpostMessage.put("city", user.city);
			subpostMessage.put("summary", user.summary);
			System.out.println("picuresourceee:" + user.pictureSource);
			// pictureSource is likewise sent under two spellings of the key; it only holds data
			// after an image was chosen in this session or came with the loaded user.
			subpostMessage.put("pictureSource", user.pictureSource);
			subpostMessage.put("picturesource", user.pictureSource);
			// Membership goes out as "1" or as an empty string.
			if (user.isVazoMember)
			{
				subpostMessage.put("vazoMember", "1");
			}
			else
			{
				subpostMessage.put("vazoMember", "");
			}
		}
		catch (JSONException e)
		{
			// On a JSONException the keys added so far are still returned and sent.
			e.printStackTrace();
		}
		return subpostMessage;
	}

	/**
	 * Returns a handle, not yet executed, whose callback refreshes the stored user from the
	 * server. The caller runs it once every store of a save has succeeded.
	 */
	@NonNull
	private ProcuriosAPIHandle getUpdatedUserViaAPI()
	{
		ProcuriosAPIHandle APIHandle = new ProcuriosAPIHandle();
		APIHandle.RegisterCallback(new ProcuriosAPIHandle.Callback()
		{
			@Override
			public void onError(ProcuriosAPIHandle.procuriosErrorCode e)
			{
				if (getActivity() == null)
				{
					return;
				}
				progressBar.setVisibility(View.GONE);
				Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_SHORT).show();
			}

			@Override
			public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage)
			{
				progressBar.setVisibility(View.GONE);
				Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_SHORT).show();
			}

			@Override
			@SuppressLint("ApplySharedPref")
			public void onResult(String result)
			{
				System.out.println("resultje settings:" + result);
				try
				{
					if (result != null)
					{
						JSONObject resultJson = new JSONObject(result);
						// The user record sits under relationData; JSONHelper.getUserByJSON
						// receives both that object and the whole response.
						JSONObject userJson = resultJson.getJSONObject("relationData");
						User MyUser = JSONHelper.getUserByJSON(userJson, resultJson);
						// The ticket code list is copied from the current user into a fresh list,
						// so the next save still covers every code.
						MyUser.allTicketCodes = new ArrayList<>();
						MyUser.allTicketCodes.addAll(user.allTicketCodes);

						//Get user object to store
						Gson UserGson = new Gson();
						String UserObjectJson = UserGson.toJson(MyUser);

						// Refreshes the "emailadres" push tag that logout deletes.
						OneSignal.sendTag("emailadres", MyUser.emailAddress);

						//store user object, also when the screen was left before this reply came
						SharedPreferences shared = MainApplication.getContext().getSharedPreferences((MainApplication.getContext().getPackageName()), Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = shared.edit();
						editor.putString("User", UserObjectJson);
						// commit writes synchronously, which the ApplySharedPref suppression above
						// allows, so the value is stored before the re-attach reads it in
						// onActivityCreated.
						editor.commit();

						if (getActivity() == null)
						{
							return;
						}
						// Detaching and re-attaching rebuilds this fragment's view and runs
						// onActivityCreated again, which reads the user stored above.
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						ft.detach(currentFragment).attach(currentFragment).commit();

						Snackbar.make(coordinatorLayout, R.string.profile_saved, Snackbar.LENGTH_SHORT).show();
					}
					else
					{
						// A null result means no user was fetched; only an error is shown and the
						// stored user stays as it was.
						Snackbar.make(coordinatorLayout, R.string.error_Unknown, Snackbar.LENGTH_SHORT).show();
					}
				}
				catch (JSONException e)
				{
					// A malformed reply is logged to Crashlytics and reported with an error
					// Snackbar, and the stored user is left unchanged.
					Crashlytics.logException(e);
					e.printStackTrace();
					progressBar.setVisibility(View.GONE);
					Snackbar.make(coordinatorLayout, R.string.error_Unknown, Snackbar.LENGTH_SHORT).show();
				}
			}
		});
		return APIHandle;
	}

	/**
	 * Posts a profile-photo update to the timeline through the "addUserUpdateToTimeline/"
	 * endpoint; the reply is only logged.
	 */
	private void addUserUpdateToTimeline(String base64image)
	{
		JSONObject subpostMessage = new JSONObject();
		try
		{
			System.out.println("mediaurl" + base64image);
			// The mediaurl key carries the base64 image string itself, not a link.
			subpostMessage.put("mediaurl", base64image);
		}
		catch (Exception e)
		{
			Crashlytics.logException(e);
		}

		Uri.Builder builder = new Uri.Builder();

		// The current ticket code and event ID go with the JSON as form parameters; the event ID
		// is sent under the name subevent.
		builder.appendQueryParameter("ticketCode", Helper.getCurrentTicketCode())
				.appendQueryParameter("subevent", Helper.getCurrentEventID())
				.appendQueryParameter("relationData", subpostMessage.toString());

		String queryString = builder.build().getEncodedQuery();

		SbApiHandle sbApiHandler = new SbApiHandle();

		sbApiHandler.RegisterCallback(new SbApiHandle.Callback()
		{
			@Override
			public void onError(SbApiHandle.errorCode e)
			{
				Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_SHORT).show();
			}

			@Override
			public void onError(SbApiHandle.errorCode e, String ApiMessage)
			{
				Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_SHORT).show();
			}

			@Override
			public void onResult(String result)
			{
				System.out.println("string reulst:" + result);
			}
		});
		sbApiHandler.execute("addUserUpdateToTimeline/", queryString);
	}

	/**
	 * Hides the activity's edit action while this screen is shown.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.findItem(R.id.action_edit);
		item.setVisible(false);
	}

	/**
	 * setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu on this
	 * fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Tells HandleInputfield's Save button which user field to write; the gender constant has no
	 * case there.
	 */
	private enum SelectedField
	{
		firstName, skype, insertion, lastName, phoneNumber, summary, city, company, function, gender, branche
	}

}
