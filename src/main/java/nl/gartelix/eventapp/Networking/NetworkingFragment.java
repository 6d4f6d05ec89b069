/*
 * Shows the current event's guest list as a list that can be searched and filtered, and gathers
 * the user's incoming chat messages into one session per sender. onCreateView first fills the list
 * from locally stored users. If the profile is visible or the user is an admin, it then starts two
 * API requests. The guest list reply refills the shared users list, stores a copy in the local
 * table and keeps backupUsers as the unfiltered source. The message reply groups messages into
 * chatSessions. The adapter holds the same users and chatSessions objects, so changes are made in
 * place and followed by notifyDataSetChanged; filters start from backupUsers, while search narrows
 * the list on screen.
 */
package nl.gartelix.eventapp.Networking;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.gartelix.eventapp.API.ProcuriosAPIHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.Model.ChatMessage;
import nl.gartelix.eventapp.Model.ChatSession;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Settings.SettingsFragment;
import nl.gartelix.eventapp.Utils.Helper;
import nl.gartelix.eventapp.Utils.JSONHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class NetworkingFragment extends Fragment {
    /**
     * The list on screen. The adapter receives this same object, so after the adapter is built the
     * list is only cleared and refilled, never reassigned; a new list would leave the adapter
     * showing the old one.
     */
    private List<User> users;
    private User user;
    private CoordinatorLayout coordinatorLayout;
    private String currentUserTicketCode;
    private NetworkingListAdapter networkingListAdapter;
    private ProgressBar progressBar;
    /**
     * These three flags make each spinner ignore its first onItemSelected call. That call reports
     * the spinner's initial selection, so without the flags opening the screen would filter the
     * list and toggle the filter panel.
     */
    private boolean firstCountrySelection = true;
    private boolean firstIndustrySelection = true;
    private boolean firstExpertiseSelection = true;

    private boolean userIsAdmin;
    /**
     * A sorted copy of the last guest list that parsed fully. It is null until that reply arrives,
     * and every filter, the clear button and emptying the search field read from it.
     */
    private ArrayList<User> backupUsers;
    private ArrayList<ChatMessage> chatMessages;
    /**
     * Shared with the adapter. It is filled once, from the message reply, by grouping chatMessages
     * per sender address.
     */
    private ArrayList<ChatSession> chatSessions;
    /**
     * Created only when showLoadUsers is true, and endLoading checks that flag before dismissing
     * it.
     */
    private SweetAlertDialog pDialog;
    /**
     * True when the blocking load dialog is shown, which happens when the local table held one
     * user or none for this event.
     */
    private boolean showLoadUsers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View networkingView = inflater.inflate(R.layout.fragment_networking, container, false);
        currentUserTicketCode =Helper.getCurrentTicketCode();
        // The fields of user are read below without a null check, so this screen needs a logged-in
        // user.
        user = Helper.getLoggedInUser();
        userIsAdmin = false;

        setActionBarTitle();
        this.progressBar = (ProgressBar) networkingView.findViewById(R.id.progressBar);
        this.coordinatorLayout = (CoordinatorLayout) networkingView.findViewById(R.id.coordinatedLayoutNetwork);
        ListView usersListView = (ListView) networkingView.findViewById(R.id.netwerklijst);
        final ImageView openChatOverzicht = (ImageView) networkingView.findViewById(R.id.chatoverzicht);

        this.users = new ArrayList<User>();
        this.chatMessages = new ArrayList<ChatMessage>();
        this.chatSessions = new ArrayList<ChatSession>();

        // Starts from every locally stored User row, keeps only the current event's entries and
        // sorts them, so there is something to show before the network answers.
        this.users = User.listAll(User.class);
        filterUserByEventID();
        sortListOnLastNameAlphabet();
        System.out.println("users.size" + this.users.size());

        showLoadUsers = true;
        // With more than one cached user the refresh runs quietly behind the visible list. For
        // example, 5 cached users hide the progress bar and skip the dialog, while 0 or 1 leave
        // the progress bar on and show the blocking dialog below.
        if(this.users.size() > 1){
            this.progressBar.setVisibility(View.GONE);
            showLoadUsers = false;
        }

        // Passes the same users and chatSessions objects that the callbacks later refill, which is
        // what lets notifyDataSetChanged update the rows.
        this.networkingListAdapter = new NetworkingListAdapter(getActivity().getApplicationContext(), users,this, chatSessions, coordinatorLayout, getActivity());
        usersListView.setAdapter(this.networkingListAdapter);

        // This must be set before checkProfileVisible and the visibility check below; otherwise
        // admins would get the hidden-profile warning and no network data.
        userIsAdmin = Helper.isUserAdmin(user.emailAddress);

        this.checkProfileVisible();

        // A hidden, non-admin profile skips both requests and all listeners below, so the screen
        // keeps only the cached list and the permission check.
        if(user.isVisible || userIsAdmin){

            if (showLoadUsers) {
                this.pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                pDialog.setTitleText(getString(R.string.loading_users));
                pDialog.setCancelable(false);
                pDialog.show();
            }

            // For example, ticket code ABC gives guest_list/ticket_code/ABC.
            String requestString = "guest_list/ticket_code/"+currentUserTicketCode;
            ProcuriosAPIHandle presenceListAPIHandle = this.getGuestList();

            // The guest list and message requests run side by side, and the callbacks of each can
            // call endLoading, whichever finishes first.
            presenceListAPIHandle.execute(requestString);
            this.getChatMessages();

            openChatOverzicht.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openChat();
                }
            });

            /**
             * Clear text of searchbar and go back to normal list.
             */
            ImageView clearsearch = (ImageView) networkingView.findViewById(R.id.clearsearch);

            clearsearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Emptying the field also makes the TextWatcher below restore backupUsers.
                    // Passing false keeps the filter panel as it is.
                    EditText searchField = (EditText) networkingView.findViewById(R.id.zoekbalk);
                    searchField.setText("");
                    replaceUsersArrayList(backupUsers, false);
                }
            });

            /**
             * close filters when you click on the background
             */
            ImageView filtersToggleUit = (ImageView) networkingView.findViewById(R.id.filterlistbg);
                // The background image is shown only while the panel is open, so a tap outside the
                // panel closes it again through the same toggle.
                filtersToggleUit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFilters();
                    }
                });

            /**
             * Open filter window to set filters.
             */
            ImageView filtersToggle = (ImageView) networkingView.findViewById(R.id.filtersToggle);
            filtersToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFilters();
                }
            });

            /**
             * Filter for attendees which are in your favourite list.
             */
            android.widget.Button filter_favorieten = (android.widget.Button) networkingView.findViewById(R.id.filter_favorieten);
            filter_favorieten.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFilterFavourites();
                }
            });


            /**
             * Set the options for the country filter.
             */
            final Spinner spinnerCountry = (Spinner) networkingView.findViewById(R.id.filter_country);
            // The options come from a string array resource. The chosen label is later compared to
            // each user's country with equals, so it must match the stored value exactly,
            // including case.
            ArrayAdapter<CharSequence> countryAdapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.availableCountries, android.R.layout.simple_spinner_item);
            countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCountry.setAdapter(countryAdapter);

            /**
             * When you press the country spinner to change a filter, call this method.
             */
            spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                    if (firstCountrySelection) {
                        firstCountrySelection = false;
                    } else {
                        // Filters from backupUsers rather than users, so filters do not stack.
                        // Picking a country after a favourites filter searches the whole guest
                        // list again. The result replaces the list and closes the panel.
                        String selectedCountry = adapterView.getItemAtPosition(pos).toString();
                        // Before the guest list reply, backupUsers is null; then the selection
                        // changes nothing and the panel stays open.
                        if (backupUsers != null) {
                            ArrayList<User> gebruikers_temp = new ArrayList<User>();
                            for (int i = 0; i < backupUsers.size(); i++) {
                                User gebruiker = backupUsers.get(i);
                                if (gebruiker.country.equals(selectedCountry)) {
                                    gebruikers_temp.add(gebruiker);
                                }
                            }
                            replaceUsersArrayList(gebruikers_temp, true);
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // With the flag off, the whole spinner row is hidden rather than left empty.
            if (!Helper.getBoolean(R.bool.showFilterCountries))
            {
                LinearLayout linearLayoutSpinnerCountry = (LinearLayout) networkingView.findViewById(R.id.linearLayoutSpinnerCountry);
                linearLayoutSpinnerCountry.setVisibility(View.GONE);
            }

            /**
             * Set the options for the industry spinner.
             */
            final Spinner spinnerIndustry = (Spinner) networkingView.findViewById(R.id.filter_industry);
            ArrayAdapter<CharSequence> industryAdapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.availableBranches, android.R.layout.simple_spinner_item);
            industryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerIndustry.setAdapter(industryAdapter);


            /**
             * When you press the industry spinner to change a filter, do this:
             */
            spinnerIndustry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                    if (firstIndustrySelection) {
                        firstIndustrySelection = false;
                    } else {
                        // Matches the label against the branche field, with the same exact-match
                        // rule and the same reset to backupUsers as the country spinner.
                        String selectedIndustry = adapterView.getItemAtPosition(pos).toString();
                        if (backupUsers != null) {
                            ArrayList<User> gebruikers_temp = new ArrayList<User>();
                            for (int i = 0; i < backupUsers.size(); i++) {
                                User gebruiker = backupUsers.get(i);
                                if (gebruiker.branche.equals(selectedIndustry)) {
                                    gebruikers_temp.add(gebruiker);
                                }
                            }
                            replaceUsersArrayList(gebruikers_temp, true);
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            if (!Helper.getBoolean(R.bool.showFilterBranche))
            {
                LinearLayout linearLayoutSpinnerBranche = (LinearLayout) networkingView.findViewById(R.id.linearLayoutSpinnerBranche);
                linearLayoutSpinnerBranche.setVisibility(View.GONE);
            }
            /**
             * Filter for spinner to filter on expertise.
             */
            final Spinner spinnerExpertise = (Spinner) networkingView.findViewById(R.id.filter_expertise);
            ArrayAdapter<CharSequence> expertiseAdapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.availableExpertises, android.R.layout.simple_spinner_item);
            expertiseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerExpertise.setAdapter(expertiseAdapter);
            /**
             * On select specified item of spinner (expertise), do this:
             */
            spinnerExpertise.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                    if (firstExpertiseSelection) {
                        firstExpertiseSelection = false;
                    } else {
                        // Matches against the expertise field, starting again from the full
                        // backupUsers list.
                        String selectedExpertise = adapterView.getItemAtPosition(pos).toString();
                        if (backupUsers != null) {
                            ArrayList<User> gebruikers_temp = new ArrayList<User>();
                            for (int i = 0; i < backupUsers.size(); i++) {
                                User gebruiker = backupUsers.get(i);
                                if (gebruiker.expertise.equals(selectedExpertise)) {
                                    gebruikers_temp.add(gebruiker);
                                }
                            }
                            replaceUsersArrayList(gebruikers_temp, true);
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // Either of the two flags being false hides the same expertise row, so the row shows
            // only when both are true.
            if (!Helper.getBoolean(R.bool.showExpertise))
            {
                LinearLayout linearLayoutFilterExpertise = (LinearLayout) networkingView.findViewById(R.id.linearLayoutSpinnerExpertise);
                linearLayoutFilterExpertise.setVisibility(View.GONE);
            }
            if (!Helper.getBoolean(R.bool.showFilterExpertise))
            {
                LinearLayout linearLayoutFilterExpertise = (LinearLayout) networkingView.findViewById(R.id.linearLayoutSpinnerExpertise);
                linearLayoutFilterExpertise.setVisibility(View.GONE);
            }


            android.widget.Button filter_aanwezig= (android.widget.Button) networkingView.findViewById(R.id.filter_aanwezig);

            /**
             * Set button filter for attendees that are present.
             */
            if(Helper.getBoolean(R.bool.showFilterAttending)){
                filter_aanwezig.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFilterAttendees();
                    }
                });
            } else {

                filter_aanwezig.setVisibility(View.GONE);
            }

            /**
             * Select members of VAZO
             */
            android.widget.Button filter_vazoaanhetwerk= (android.widget.Button) networkingView.findViewById(R.id.filter_vazoaanhetwerk);

            // One flag controls both the isVazoMember filter button and its negation below.
            if(Helper.getBoolean(R.bool.VAZOaanhetwerkField)){
                filter_vazoaanhetwerk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFilterLidVAZO();
                    }
                });

            } else {
                filter_vazoaanhetwerk.setVisibility(View.GONE);
            }

            /**
             * Select non-members of VAZO
             */
            android.widget.Button filter_nietvazoaanhetwerk= (android.widget.Button) networkingView.findViewById(R.id.filter_nietvazoaanhetwerk);
            if(Helper.getBoolean(R.bool.VAZOaanhetwerkField)){
                filter_nietvazoaanhetwerk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFilterNietLidVAZO();
                    }
                });
            } else {
                filter_nietvazoaanhetwerk.setVisibility(View.GONE);
            }
            /**
             * The button for showing all attendees again after you have been filtering.
             */
            android.widget.Button showAll = (android.widget.Button) networkingView.findViewById(R.id.filter_all);
            // Restores the full, sorted guest list from backupUsers and closes the panel.
            showAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    getAllAttendees();
                }
            });

            final EditText searchTextField = (EditText) networkingView.findViewById(R.id.zoekbalk);
            searchTextField.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                // Searches the list currently shown, not backupUsers, so each extra character
                // narrows the previous result. Deleting characters does not bring back rows
                // already dropped; only an empty field restores the full list.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ArrayList<User> gebruikers_temp = new ArrayList<User>();
                    String zoektext = searchTextField.getText().toString();
                    if (users != null) {
                        // A single character is not used as a search. Typing "a" re-adds the
                        // current users unchanged, and "an" runs the search.
                        if (zoektext.length() > 1) {
                            gebruikers_temp.addAll(getUsersBySearchString(zoektext));
                        } else {
                            gebruikers_temp.addAll(users);
                        }
                        // The results sit in a new list because replaceUsersArrayList clears users
                        // before copying. Passing users itself would leave the list empty.
                        replaceUsersArrayList(gebruikers_temp, false);
                    }
                }

                public void afterTextChanged(Editable editable) {
                    if (editable.length() == 0) {
                        // Before the first guest list response, backupUsers is null, so emptying
                        // the field then leaves the list as it is.
                        replaceUsersArrayList(backupUsers, false);
                    }
                }
            });
        }
        checkPermissions(getActivity());
        return networkingView;
    }

    /**
     * Removes, in place, users whose eventID differs from the current event's ID.
     */
    private void filterUserByEventID(){
        String currentID = Helper.getCurrentEventID();
        User checkUser;
        for(int i = 0; i < users.size(); i++){
            checkUser = users.get(i);
            if(!checkUser.eventID.equals(currentID)){
                System.out.println("removing user:" + checkUser.emailAddress);
                users.remove(checkUser);
                // Stepping back after a removal keeps the next element from being skipped. For
                // example, with [A, B] both from another event, removing A moves B to index 0, i
                // becomes -1, and the loop's increment checks index 0 again.
                i--;
            }
        }
        System.out.println("nobody delted");
    }

    /**
     * A user matches when the search text appears, ignoring case, in any of nine fields: full
     * name, company, city, country, summary, branche, expertise, email address or skype. Users are
     * returned in the current list order.
     */
    private ArrayList<User> getUsersBySearchString(String zoektext) {
        ArrayList<User> gebruikers_temp = new ArrayList<User>();
        User userToIterate;
        for (int i = 0; i < this.users.size(); i++) {
            userToIterate = users.get(i);
            if ((userToIterate.getFullName().toLowerCase().contains(zoektext.toLowerCase()))
                    || (userToIterate.companyName.toLowerCase().contains(zoektext.toLowerCase()))
                    || (userToIterate.city.toLowerCase().contains(zoektext.toLowerCase()))
                    || (userToIterate.country.toLowerCase().contains(zoektext.toLowerCase()))
                    || (userToIterate.summary.toLowerCase().contains(zoektext.toLowerCase()))
                    || (userToIterate.branche.toLowerCase().contains(zoektext.toLowerCase()))
                    || (userToIterate.expertise.toLowerCase().contains(zoektext.toLowerCase()))
                    || (userToIterate.emailAddress.toLowerCase().contains(zoektext.toLowerCase()))
                    || (userToIterate.skype.toLowerCase().contains(zoektext.toLowerCase()))
                    ){
                gebruikers_temp.add(userToIterate);
            }
        }

        return gebruikers_temp;
    }

    /**
     * Keeps the users from backupUsers marked isFavourite, replaces the list with them and closes
     * the panel.
     */
    private void getFilterFavourites() {
        if (this.backupUsers != null) {
            ArrayList<User> gebruikers_temp = new ArrayList<User>();
            for (int i = 0; i < this.backupUsers.size(); i++) {
                User gebruiker = this.backupUsers.get(i);
                if (gebruiker.isFavourite) {
                    gebruikers_temp.add(gebruiker);
                }
            }
            replaceUsersArrayList(gebruikers_temp, true);
        }
    }

    /**
     * Keeps the users from backupUsers with isPresent set; it is wired to its button only when
     * showFilterAttending is on.
     */
    private void getFilterAttendees() {
        if (this.backupUsers != null) {
            ArrayList<User> gebruikers_temp = new ArrayList<User>();
            for (int i = 0; i < this.backupUsers.size(); i++) {
                User gebruiker = this.backupUsers.get(i);
                if (gebruiker.isPresent) {
                    gebruikers_temp.add(gebruiker);
                }
            }
            replaceUsersArrayList(gebruikers_temp, true);
        }
    }

    private void getFilterLidVAZO() {
        if (this.backupUsers != null) {
            ArrayList<User> gebruikers_temp = new ArrayList<User>();
            for (int i = 0; i < this.backupUsers.size(); i++) {
                User gebruiker = this.backupUsers.get(i);
                if (gebruiker.isVazoMember) {
                    gebruikers_temp.add(gebruiker);
                }
            }
            replaceUsersArrayList(gebruikers_temp, true);
        }
    }

    /**
     * The opposite of getFilterLidVAZO: keeps users whose isVazoMember is false.
     */
    private void getFilterNietLidVAZO() {
        if (this.backupUsers != null) {
            ArrayList<User> gebruikers_temp = new ArrayList<User>();
            for (int i = 0; i < this.backupUsers.size(); i++) {
                User gebruiker = this.backupUsers.get(i);
                if (!gebruiker.isVazoMember) {
                    gebruikers_temp.add(gebruiker);
                }
            }
            replaceUsersArrayList(gebruikers_temp, true);
        }
    }

    /**
     * Copies every backupUsers entry, which brings back the full list after a search or filter,
     * and closes the panel.
     */
    private void getAllAttendees() {
        if (this.backupUsers != null) {
            ArrayList<User> gebruikers_temp = new ArrayList<User>();
            for (int i = 0; i < this.backupUsers.size(); i++) {
                User gebruiker = this.backupUsers.get(i);
                gebruikers_temp.add(gebruiker);
            }
            replaceUsersArrayList(gebruikers_temp, true);
        }
    }

    private void setActionBarTitle()
    {
        // The cast requires the host activity to be an EventAppActivity. A sub-event gets the
        // attendees title and any other event the networking title.
        if(Global.isSubEvent)
        {
            ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.attendees), false);
        }
        else
        {
            ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.networking), false);
        }
    }

    /**
     * Replaces the local User table with a new guest list on a background thread, so the next
     * onCreateView starts from this list.
     */
    class InsertUsersSugar extends AsyncTask<List<User>, Integer, String>
    {
        @Override
        protected String doInBackground(List<User>... arrayLists) {
            // The cast relies on the caller passing an ArrayList, which getGuestList does with a
            // copy made just for this task.
            ArrayList<User> newUsers = (ArrayList<User>) arrayLists[0];

            //clear old existing users
            User.deleteAll(User.class);

            //save new users
            System.out.println("sizeee"+arrayLists[0].size());
            // Saves happen only after the delete-all, so the table ends up holding exactly this
            // list, including users of other events' rows being gone.
            for (int i = 0; i < newUsers.size(); i++){
                newUsers.get(i).save();
            }
            return null;
        }
    }

    /**
     * Open chatbericht overzicht
     */
    private void openChat() {
        // The chat overview replaces this fragment and the transaction goes on the back stack, so
        // Back returns to the list.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction().addToBackStack(null);
        ChatsOverzichtFragment myChats = new ChatsOverzichtFragment();
        fragmentTransaction.replace(R.id.fragmentContainer, myChats);
        fragmentTransaction.commit();
    }

    private void checkPermissions(Activity a)
    {
        // Runtime permission requests only apply from Android 6.0 (API 23). Below that,
        // permissions come from the install and nothing is asked here.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(getResources().getBoolean(R.bool.showPhoneNumber)){
                // When phone numbers are shown, call permission is asked for together with contact
                // writing; otherwise only contact writing is requested, in the branch below.
                String[] permissions = {Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE};
                Dexter.withActivity(a)
                        .withPermissions(permissions).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, final PermissionToken token) {
                        // Dexter calls this when Android advises explaining the request first. OK
                        // calls continuePermissionRequest on the token, and the dismiss listener
                        // calls cancelPermissionRequest.
                        new android.app.AlertDialog.Builder(getActivity())
                                .setTitle(R.string.permissions)
                                .setMessage(R.string.permissions_contact_phone_message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        token.continuePermissionRequest();
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override public void onDismiss(DialogInterface dialog) {
                                        token.cancelPermissionRequest();
                                    }
                                })
                                .show();
                    }
                }).check();
            }else{
                // Same flow for the single contact permission, with its own title and message. The
                // granted and denied results are not acted on.
                Dexter.withActivity(a)
                        .withPermission(Manifest.permission.WRITE_CONTACTS)
                        .withListener(new PermissionListener() {
                            @Override public void onPermissionGranted(PermissionGrantedResponse response) {}

                            @Override public void onPermissionDenied(PermissionDeniedResponse response) {}

                            @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
                                new android.app.AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.contact_permission_title)
                                        .setMessage(R.string.contact_permission_message)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                token.continuePermissionRequest();
                                            }
                                        })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override public void onDismiss(DialogInterface dialog) {
                                                token.cancelPermissionRequest();
                                            }
                                        })
                                        .show();
                            }
                        }).check();
            }

        }

    }

    /**
     * users is the adapter's own list, so it is refilled in place. An empty replacement leaves an
     * empty list. A null replacement (before the first guest list response) leaves users as they
     * are. toggle is true for the filter-panel actions, which close the panel afterwards, and
     * false for search and clear.
     */
    private void replaceUsersArrayList(ArrayList<User> replacingArrayList, boolean toggle){
        if(replacingArrayList != null) {
            this.users.clear();
            if (replacingArrayList.size() >= 1) {
                this.users.addAll(replacingArrayList);
            }
            this.networkingListAdapter.notifyDataSetChanged();
        }
        if(toggle){
            toggleFilters();
        }
    }

    private void checkProfileVisible() {
        // Shown only to non-admins with a hidden profile. The confirm button dismisses the dialog
        // and opens settings.
        if (!user.isVisible && !userIsAdmin)
        {
            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.profile_not_visible))
                    .setContentText(getString(R.string.set_your_profile_to_open))
                    .setConfirmText(getString(R.string.to_settings))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            openSettingsFragment();
                        }
                    })
                    .show();
        }
    }

    private void openSettingsFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        SettingsFragment mySettingsFragment = new SettingsFragment();
        // On the back stack, so Back from settings returns to this screen.
        fragmentTransaction.replace(R.id.fragmentContainer, mySettingsFragment).addToBackStack(null);
        fragmentTransaction.commit();
    }



    /** Hides the progress bar, and the loading dialog where it was shown. */
    private void endLoading() {
        // Called by the callbacks of both requests, so the first reply or error hides the loading
        // state.
        progressBar.setVisibility(View.GONE);
        if(showLoadUsers){
            pDialog.dismissWithAnimation();
        }
    }

    /**
     * Only builds the handle and registers the callback; onCreateView runs execute with the
     * request path.
     */
    private ProcuriosAPIHandle getGuestList() {
        // add guestlist to listview from api request
        ProcuriosAPIHandle apiHandle = new ProcuriosAPIHandle();
        // Both error variants show a Snackbar and close the progress bar and dialog; users and
        // backupUsers keep whatever they held before.
        apiHandle.RegisterCallback(new ProcuriosAPIHandle.Callback(){

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                // A reply can arrive after the fragment has left its activity. getString and the
                // views would then fail, so the callback stops here.
                if (getActivity() == null) {
                    return;
                }
                System.out.println("oke 1"+e.toString());
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                endLoading();
            }

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
                endLoading();
            }

            @Override
            public void onResult(String result) {
                if (getActivity() == null) {
                    return;
                }
                JSONObject jsonResult;

                try {
                    jsonResult = new JSONObject(result);
                    try {
                        // get guest list from json object
                        JSONArray jsonGuestListArray = jsonResult.getJSONArray("guestListData");

                        // The shared list is refilled in place. If parsing fails partway, users
                        // holds the entries read so far.
                        users.clear();
                        for(int i = 0; i < jsonGuestListArray.length(); i++){
                            JSONObject userObject = jsonGuestListArray.getJSONObject(i);
                            User presentUser;

                            // get user from json object
                            presentUser = JSONHelper.getUserByJSON(userObject, jsonResult);

                            // add own profile to list only if allowed
                            if(addOwnUserToList(presentUser)){
                                users.add(presentUser);
                            }
                        }

                        // An indefinite Snackbar stays until dismissed, so an empty event keeps
                        // the message on screen.
                        if (users.size() == 0) {
                            Snackbar.make(coordinatorLayout, R.string.no_users_found, Snackbar.LENGTH_INDEFINITE).show();
                        }

                        // insert new users to local DB (Sugar) using thread, from a copy, since the
                        // list shown is sorted, searched and filtered meanwhile
                        new InsertUsersSugar().execute(new ArrayList<User>(users));
                        // Sorting comes after the table copy and before backupUsers is filled, so
                        // filters and "show all" produce sorted results.
                        sortListOnLastNameAlphabet();
                        backupUsers = new ArrayList<User>();
                        backupUsers.addAll(users);
                        networkingListAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        // A missing guestListData key or a malformed entry ends up here: the list
                        // shows what was read, and the user gets the error message.
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        // Here the table write and the backupUsers update are skipped, so filters
                        // keep using the previous backupUsers, which is null on first load.
                        networkingListAdapter.notifyDataSetChanged();
                        Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // The reply was not a JSON object. users is left as it was, and endLoading
                    // below still runs.
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                }

                endLoading();
            }
        });
        return apiHandle;
    }

    private void sortListOnLastNameAlphabet() {
        // Sorts with User's own ordering when either sort flag is set. Both flags lead to the same
        // call, so the field used comes from User's compareTo.
        if (Helper.getBoolean(R.bool.sortOnLastNameAlphabet) || Helper.getBoolean(R.bool.sortOnFirstNameAlphabet))
        {
            Collections.sort(users);
        }
    }

    private boolean addOwnUserToList(User presentUser) {
        Context context = MainApplication.getContext();
        boolean showYourselfInList = true;
        // Only hides the user's own entry. With showYourselfInList false and current ticket ABC,
        // an entry with ticket ABC returns false and any other ticket returns true. With the flag
        // true, every entry returns true.
        if (!context.getResources().getBoolean(R.bool.showYourselfInList) && presentUser.ticketCode.equals(currentUserTicketCode))
        {
            showYourselfInList = false;
        }
        return showYourselfInList;
    }

    /**
     * Make API request for retrieving the messages.
     */
    private void getChatMessages() {
        // For ticket code ABC this requests message/ticket_code/ABC.
        String requestStringGetMessages = "message/ticket_code/"+currentUserTicketCode;

        ProcuriosAPIHandle apiHandle = new ProcuriosAPIHandle();
        apiHandle.RegisterCallback(new ProcuriosAPIHandle.Callback(){

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                if (getActivity() == null) {
                    return;
                }
                System.out.println(" oke gekte"+e.toString());
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                endLoading();
            }

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
                endLoading();
            }

            @Override
            public void onResult(String result) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject jsonMessagesResult = new JSONObject(result);
                    // check if messages received from API
                    JSONArray receivedMessages = jsonMessagesResult.getJSONArray("messages");
                    if (receivedMessages != null)
                    {
                        /**
                         * Messages received: Convert every message to chatMessage and add to the list.
                         */
                        for (int i = 0; i < receivedMessages.length() ; i++){
                            // A message that fails to parse throws out of the loop, so the
                            // sessions are not built for this reply; chatMessages keeps the
                            // messages already added.
                            JSONObject chatMessageJSON = receivedMessages.getJSONObject(i);

                            // convert json object to chatmessage and add to temp chat
                            chatMessages.add(getChatMessageByJSON(chatMessageJSON));
                        }

                        /**
                         * Add the chatMessages in correspondence to the correct chatsession.
                         */
                        for (int j = 0; j < chatMessages.size(); j++){
                            // Groups messages by sender email address. For example, messages from
                            // a, b, a give two sessions: a with two messages and b with one, in
                            // the order the senders first appear.
                            ChatMessage chatbericht = chatMessages.get(j);
                            boolean addedMessage = false;

                            // A linear search over the sessions for each message. The break stops
                            // at the first session with the same sender address.
                            for (int k = 0; k < chatSessions.size(); k++){
                                ChatSession chatsessie = chatSessions.get(k);
                                if(chatsessie.senderEmailAddress.equals(chatbericht.senderEmailAddress) ){
                                    chatsessie.chatberichten.add(chatbericht);
                                    addedMessage = true;
                                    break;
                                }
                            }
                            /**
                             * If messages is not yet in an session, make new session and add chatMessage.
                             */
                            if(!addedMessage){
                                // A new session is created already holding this message, so no
                                // session is ever empty.
                                chatSessions.add(getChatSessionByMessage(chatbericht));
                            }
                        }

                        for (int l = 0; l < chatSessions.size(); l++){
                            ChatSession chatSession = chatSessions.get(l);
                            ArrayList<ChatMessage> chatberichtenOfSession = chatSession.chatberichten;
                            // Sorted with ChatMessage's own ordering; the last element after
                            // sorting becomes the session's preview text.
                            Collections.sort(chatberichtenOfSession);

                            // Safe from index -1 because every session was created with one
                            // message.
                            ChatMessage laatstechatbericht = chatberichtenOfSession.get(chatberichtenOfSession.size()-1);

                            // Only lastSentText is updated here. The session's other fields keep
                            // the values copied from the message that created it.
                            chatSession.lastSentText = laatstechatbericht.text;
                            chatSessions.set(l, chatSession);
                        }
                        // The adapter holds chatSessions, so this shows the grouped sessions.
                        networkingListAdapter.notifyDataSetChanged();

                        endLoading();

                    }
                    else // no messages received from API and thus null:
                    {
                        System.out.printf("oke hier dan");
                        Snackbar.make(coordinatorLayout, R.string.error_Unknown, Snackbar.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // Bad JSON or a missing field is logged to Crashlytics, then the loading state
                    // ends and a general error is shown.
                    Crashlytics.logException(e);

                    endLoading();
                    e.printStackTrace();
                    System.out.println(" oke dan");
                    Snackbar.make(coordinatorLayout, R.string.error_Unknown, Snackbar.LENGTH_LONG).show();
                }
            }
        });
        apiHandle.execute(requestStringGetMessages);
    }

    @NonNull
    private ChatSession getChatSessionByMessage(ChatMessage chatMessage) {
        // Creates a session holding one message, for a sender not yet in chatSessions. The
        // receiver is always the current user's ticket code.
        ChatSession chatSession = new ChatSession();
        chatSession.chatberichten = new ArrayList<>();
        chatSession.chatberichten.add(chatMessage);
        chatSession.senderEmailAddress = chatMessage.senderEmailAddress;
        chatSession.receiverTicketCode = currentUserTicketCode;

        /**
         * If you send the message, set the senderTicketCode to the receivers bracelet code.
         * That way it is consistent, because the sender from your user object will always own this ticketcode.
         */
        if (chatMessage.senderTicketCode.equals(currentUserTicketCode)) {
            chatSession.senderTicketCode = chatMessage.receiverTicketCode;
        } else {
            chatSession.senderTicketCode = chatMessage.senderTicketCode;
        }

        chatSession.senderFirstName = chatMessage.senderFirstName;
        chatSession.senderLastName = chatMessage.senderLastName;
        // Taken from this first message and not updated when later messages join the session.
        chatSession.lastDateTime = chatMessage.getDatetime();
        chatSession.lastSentText = chatMessage.text;
        chatSession.senderPictureUrl = chatMessage.senderPictureUrl;
        return chatSession;
    }

    /**
     * Get the chatbericht object by a chatbericht JSON object.
     */
    @NonNull
    private ChatMessage getChatMessageByJSON(JSONObject ChatMessageJSON) throws JSONException {
        // Reads one message from the reply. getString throws JSONException for any missing key,
        // and that ends the whole batch in onResult.
        ChatMessage chatbericht = new ChatMessage();
        // The id arrives as a string and is parsed to a long.
        chatbericht.id = Long.parseLong(ChatMessageJSON.getString("id"));
        chatbericht.text = ChatMessageJSON.getString("text");
        chatbericht.setDatetime(ChatMessageJSON.getString("datetime"));
        // Not read from the JSON: every message is treated as received by the current user.
        chatbericht.receiverTicketCode = currentUserTicketCode;
        chatbericht.senderTicketCode = ChatMessageJSON.getString("senderTicketCode");
        chatbericht.senderEmailAddress = ChatMessageJSON.getString("senderEmailAddress");
        chatbericht.senderFirstName = ChatMessageJSON.getString("senderFirstName");
        chatbericht.senderLastName = ChatMessageJSON.getString("senderLastName");
        chatbericht.senderPictureUrl = ChatMessageJSON.getString("senderPictureUrl");
        // Set true for every message parsed here.
        chatbericht.ontvangen = true;
        chatbericht.readDatetime = ChatMessageJSON.getString("readDatetime");

        return chatbericht;
    }

    /**
     * Show overlay with filters if button is pressed or hide filters again.
     */
    private void toggleFilters(){
        // The views are found through the activity, so this works only while the fragment is
        // attached.
        LinearLayout filterPanel = (LinearLayout) getActivity().findViewById(R.id.filterlistly);
        ImageView filterlistbg = (ImageView) getActivity().findViewById(R.id.filterlistbg);

        // GONE means closed. collapse sets GONE only when its animation ends, so a tap during that
        // animation collapses again instead of expanding.
        if (filterPanel.getVisibility() == View.GONE) {
            expand(filterPanel);
            filterlistbg.setVisibility(View.VISIBLE);
        } else {
            collapse(filterPanel);
            filterlistbg.setVisibility(View.GONE);
        }
    }

    /**
     * expand view
     */
    private void expand(final View v) {

        // The panel must be VISIBLE before the animation so the growing height shows up.
        v.setVisibility(View.VISIBLE);
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, 300);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The target is the display height in pixels, so on a 1920-pixel-tall display the panel
        // grows from 0 to 1920 pixels.
        int height = size.y;

        ValueAnimator mAnimator = slideAnimator(0, height, v);

        mAnimator.start();
    }

    /**
     * collapse View v
     */
    private void collapse(final View v) {
        // Starts from the height on screen, so a panel stopped partway still shrinks from where it
        // is.
        int finalHeight = v.getHeight();

        ValueAnimator mAnimator = slideAnimator(finalHeight, 0, v);

        mAnimator.addListener(new Animator.AnimatorListener() {
            // Height 0 alone leaves the view VISIBLE. GONE is what toggleFilters checks to decide
            // that the panel is closed.
            @Override
            public void onAnimationEnd(Animator animator) {
                //Height=0, but it set visibility to GONE
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mAnimator.start();
    }

    /**
     * Doe animeren de filters
     */
    private ValueAnimator slideAnimator(int start, int end, final View v) {

        // Animates an integer from start to end over ValueAnimator's default duration, and the
        // listener applies each value as the view's height.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                //Update Height
                int value = (Integer) valueAnimator.getAnimatedValue();

                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = value;
                // Setting the layout params again is what requests a new layout, so each frame's
                // height takes effect.
                v.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }
}
