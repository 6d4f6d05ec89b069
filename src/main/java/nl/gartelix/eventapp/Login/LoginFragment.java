/*
 * Shows a login screen whose ticket-code, email, Facebook and forgot-ticket-code controls are each
 * switched on or off by boolean resources. On start it loads a saved User from private
 * SharedPreferences under the key "User" and, if that user has a ticket code, logs in again
 * without waiting for input. Every login, by email or ticket code, first looks up
 * "relation/ticket_code/<code>" through ProcuriosAPIHandle and parses the reply into the user
 * field. It then fetches that user's sub events by email, collects their unexpired ticket codes,
 * saves the user back under "User" and reports the outcome through the registered Callback. The
 * forgot-password and forgot-ticket-code dialogs both send the entered address to a reset request
 * on SbApiHandle.
 */
package nl.gartelix.eventapp.Login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.onesignal.OneSignal;

import java.util.ArrayList;

import nl.gartelix.eventapp.API.ProcuriosAPIHandle;
import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.Model.SmallEvent;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;
import nl.gartelix.eventapp.Utils.JSONHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment contains the handling of the login, so you can login with ticketcode and email or facebook
 *
 */
public class LoginFragment extends Fragment {


    private Button btnLogin;
    private Button btnForgotPassword;
    private Button btnForgotTicketCode;
    private TextView inputTicketCode;
    private TextView inputEmail;
    private TextView inputPassword;
    private ImageButton faceBookLogin;
    /**
     * The user being logged in. onActivityCreated fills it from preferences or with an empty User,
     * and a successful lookup replaces it with the parsed reply. getProSubEventsByEmail then reads
     * its email address and appends ticket codes to it before saving it.
     */
    private User user;
    /**
     * Set by RegisterCallback and called without a null check once the sub-event step finishes, so
     * it must be registered before any login can complete, including the automatic one started in
     * onActivityCreated.
     */
    private Callback callback;
    /**
     * The hosting activity, captured in onCreateView and used as the context for the
     * forgot-password and forgot-ticket-code dialogs.
     */
    private Context context;

    private ProgressBar progressBar;
    private CoordinatorLayout coordinatorLayout;
    /**
     * The address typed in the email field. loginWithEmail stores it before its request, and
     * getProSubEventsByEmail compares it with the registered address once the lookup returns.
     */
    private String userGivenEmail;

    /**
     * Called to have the fragment instantiate its user interface view.
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return return the view for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View loginView = inflater.inflate(R.layout.fragment_login, container, false);
        faceBookLogin = (ImageButton)loginView.findViewById(R.id.button_FacebookLogin);

        inputTicketCode = (TextView)loginView.findViewById(R.id.loginTicketCode);
        inputEmail= (TextView) loginView.findViewById(R.id.loginEmail);
        inputPassword = (TextView)loginView.findViewById(R.id.loginWachtwoord);
        btnLogin = (Button) loginView.findViewById(R.id.loginBtn);
        btnForgotPassword = (Button) loginView.findViewById(R.id.wachtwoordvergeten);
        btnForgotTicketCode = (Button) loginView.findViewById(R.id.ticketcodeForgotten);
        progressBar = (ProgressBar) loginView.findViewById(R.id.progressBar);
        coordinatorLayout = (CoordinatorLayout) loginView.findViewById(R.id.coordinatedLayout);

        context = getActivity();
        Button loginticketcode= (Button) loginView.findViewById(R.id.loginIntroducee);
        // The introducee button only gets a click handler when the loginIntroducee flag is true;
        // otherwise it is hidden below.
        if(Helper.getBoolean(R.bool.loginIntroducee)){
            loginticketcode.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setTitle(R.string.login_by_ticketcode);
                    alert.setMessage(R.string.introducee_can_with_ticketcode);

                    // The dialog's own views are built with the application context from
                    // MainApplication, which shadows the context field inside this listener.
                    Context context = MainApplication.getContext();

                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    final EditText ticketCodeText = new EditText(context);

                    ticketCodeText.setHint(R.string.enter_ticketcode);
                    ticketCodeText.setText("");

                    ticketCodeText.setGravity(Gravity.CENTER);
                    ticketCodeText.setInputType(InputType.TYPE_CLASS_TEXT);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    ticketCodeText.setLayoutParams(lp);
                    layout.addView(ticketCodeText);

                    alert.setView(layout);

                    alert.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Set before the request so that getProSubEventsByEmail skips the
                            // email comparison for this login. It is reset there only on the
                            // branch where the loginEmail flag is true.
                            Global.loggingInAsIntroducee = true;

                            // An introducee login sends the same ticket-code lookup as a normal
                            // login; only the global flag set above tells the two apart.
                            loginIntroduceByTicketCode(ticketCodeText.getText().toString());
                        }
                    });

                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancel does nothing extra, because AlertDialog buttons dismiss the
                        // dialog on their own.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    alert.show();
                }
            });

        }else{
            loginticketcode.setVisibility(View.GONE);
        }

        // Hidden at first; onActivityCreated shows it again if it starts an automatic login.
        progressBar.setVisibility(View.GONE);
        return loginView;
    }

    /**
     * Delegates straight to loginWithTicketcode, so the introducee case differs only through
     * Global.loggingInAsIntroducee.
     */
    private void loginIntroduceByTicketCode(final String ticketcode){

        loginWithTicketcode(ticketcode);
    }

    /**
     * Called when the fragment's activity has been created.
     * @param savedInstance
     */
    @Override
    public void onActivityCreated(Bundle savedInstance)
    {
        // Runs after onCreateView, so every view field used below is already bound.
        super.onActivityCreated(savedInstance);
        final Gson gsonObject = new Gson();

        // Reads the JSON that getProSubEventsByEmail and getIntroduceeByTicketcode write under the
        // same key in the package-named private preferences.
        String userString = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getString("User", null);
        if(userString != null){
            user = gsonObject.fromJson(userString, User.class);
        }else{
            // A blank User keeps the later checks on its fields from meeting a null user when
            // nothing has been saved.
            user = new User();
        }
        if(getResources().getBoolean(R.bool.loginTicketCode)){
            inputTicketCode.setVisibility(View.VISIBLE);
            // A saved non-empty ticket code means an earlier login succeeded, so the login is
            // repeated at once instead of waiting for the form.
            if(user != null && user.ticketCode != null && !user.ticketCode.isEmpty())
            {
                progressBar.setVisibility(View.VISIBLE);

                loginWithTicketcode(user.ticketCode);

                System.out.println("login with ticketcode");
            }

        }else{
            inputTicketCode.setVisibility(View.GONE);
        }
        if(getResources().getBoolean(R.bool.loginFacebook)){
            faceBookLogin.setVisibility(View.VISIBLE);
        }else{
            faceBookLogin.setVisibility(View.GONE);
        }
        if(getResources().getBoolean(R.bool.loginEmail)){
            // Needs both a stored email and a stored ticket code. The ticket code goes in as the
            // password because loginWithEmail sends its password argument as the ticket code of
            // the lookup.
            if(user != null && user.ticketCode != null && user.emailAddress!= null && !user.emailAddress.isEmpty() && !user.ticketCode.isEmpty())
            {
                loginWithEmail(user.emailAddress, user.ticketCode);
                progressBar.setVisibility(View.VISIBLE);
            }
            inputEmail.setVisibility(View.VISIBLE);
            inputPassword.setVisibility(View.VISIBLE);
            btnForgotPassword.setVisibility(View.VISIBLE);
        }else{
            inputEmail.setVisibility(View.GONE);
            inputPassword.setVisibility(View.GONE);
            btnForgotPassword.setVisibility(View.GONE);
        }
        // Only hides the button. When the flag is true, its visibility is left as the layout
        // defines it.
        if (!Helper.getBoolean(R.bool.showForgotTicketCodeButton)){
            btnForgotTicketCode.setVisibility(View.GONE);
        }


        // Each enabled login method is checked on its own. With both the ticket-code and email
        // flags on, one tap can start two requests or show two snackbars.
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Enable ProgressBar
                progressBar.setVisibility(View.VISIBLE);
                // Hide the keyboard
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the window token of the clicked button to close the soft keyboard before
                // the progress bar and results appear.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Retrieve the inserted string values
                if(Helper.getBoolean(R.bool.loginTicketCode)){
                    // An empty ticket-code field sends no request. It hides the progress bar again
                    // and shows a snackbar instead.
                    if(!inputTicketCode.getText().toString().isEmpty()){
                        loginWithTicketcode(inputTicketCode.getText().toString());

                    }else {
                        progressBar.setVisibility(View.GONE);
                        Snackbar.make(coordinatorLayout, getString(R.string.error_InvalidFormNoTicketCode), Snackbar.LENGTH_LONG).show();
                    }

                }
                if(Helper.getBoolean(R.bool.loginEmail)){
                    // Both fields must be non-empty; if either is blank, no request is sent.
                    if(!inputEmail.getText().toString().isEmpty() && !inputPassword.getText().toString().isEmpty()){
                        String email = inputEmail.getText().toString();
                        String password = inputPassword.getText().toString();

                        loginWithEmail(email, password);
                    }else {
                        progressBar.setVisibility(View.GONE);
                        Snackbar.make(coordinatorLayout, R.string.fill_in_fields, Snackbar.LENGTH_LONG).show();
                    }

                }

            }
        });

        // The text typed here is passed to resetUser as an email address. The dialog has only a
        // Send button, so it is otherwise closed by back or by tapping outside.
        btnForgotTicketCode.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                System.out.println("ticketcodeforgotten clicked");


                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(R.string.forgot_ticketcode_alerttext);

                // Set up the input
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT );
                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The handle returned by resetUser is not used; the outcome reaches the
                        // user only through snackbars in its callback.
                        resetUser(input.getText().toString());

                    }
                });

                final AlertDialog dialog = builder.create();

                dialog.show();

            }
        });

        // Same dialog as the forgot-ticket-code one apart from its title, and it calls the same
        // resetUser request.
        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("Passforgotten clicked");


                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(R.string.forgot_password_alerttext);

                // Set up the input
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT );
                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetUser(input.getText().toString());

                    }
                });

                final AlertDialog dialog = builder.create();

                dialog.show();

            }
        });
    }

    private void loginWithEmail(String email, String password)
    {
        String requestString = "relation/ticket_code/";
        requestString += password;

        // Disable the login button while the request runs
        btnLogin.setEnabled(false);

        // Must be stored before the request starts, because the sub-event callback reads it once
        // the lookup returns.
        userGivenEmail = email;

        // Each login gets a new handle carrying its own callback from getUserViaAPI.
        ProcuriosAPIHandle APIHandle = getUserViaAPI();
        APIHandle.execute(requestString);

    }

    /**
     * Runs the login via the ticketcode
     * @param ticketCode
     */
    public void loginWithTicketcode(String  ticketCode){
        String requestString = "relation/ticket_code/";
        requestString += ticketCode;

        // Disable the login button while the request runs
        btnLogin.setEnabled(false);

        // On success the shared callback chains into getProSubEventsByEmail. Every failure path
        // re-enables the login button, which is disabled above.
        ProcuriosAPIHandle APIHandle = getUserViaAPI();
        APIHandle.execute(requestString);

    }

    @NonNull
    private ProcuriosAPIHandle getUserViaAPI() {
        ProcuriosAPIHandle APIHandle = new ProcuriosAPIHandle();
        APIHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                // The response can arrive after the fragment has been detached. In that case
                // getActivity is null and every view update is skipped.
                if (getActivity() == null) {
                    return;
                }
                System.out.println("e.message" + e.toString());
                // These updates are wrapped in runOnUiThread, so they run on the main thread
                // whatever thread delivers this callback.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        btnLogin.setEnabled(true);
                        // The getDrawable overload that takes a Theme exists only from API 21;
                        // older devices use the single-argument form. The error background is set
                        // on the ticket-code field even when the login came from the email fields.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            inputTicketCode.setBackground(getResources().getDrawable(R.drawable.edit_text_error,null));
                        } else {
                            inputTicketCode.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                        }

                        // Unknown Error
                        Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                    }
                });

            }

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage) {
                if (getActivity() == null) {
                    return;
                }
                // Unlike the one-argument onError, this variant updates views directly rather than
                // through runOnUiThread.
                progressBar.setVisibility(View.GONE);
                btnLogin.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inputTicketCode.setBackground(getResources().getDrawable(R.drawable.edit_text_error, null));
                } else {
                    inputTicketCode.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                }

                // The server's message is shown as received.
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onResult(String result) {
                if (getActivity() == null) {
                    return;
                }
                System.out.println("loginResult : " + result);
                try {
                    if(result != null)
                    {
                        // The reply must be an object holding "relationData". If that key is
                        // missing, getJSONObject throws, and the catch block below handles it.
                        JSONObject resultJson = new JSONObject(result);
                        JSONObject userJson = resultJson.getJSONObject("relationData");

                        // Replaces the field, so the sub-event request and the later save both
                        // work on this freshly parsed user.
                        user = JSONHelper.getUserByJSON(userJson, resultJson);

                        System.out.println("ticketcode nu dan");

                        // Tags the device's OneSignal push subscription with the user's email,
                        // ticket code and event id.
                        OneSignal.sendTag("emailadres", user.emailAddress);
                        OneSignal.sendTag("ticketcode", user.ticketCode);
                        OneSignal.sendTag("eventID", user.eventID);

                        //Get Procurios subevents by email.
                        getProSubEventsByEmail();
                    } else {
                        // A null reply also removes the three OneSignal tags, so the device no
                        // longer carries a previous user's values.
                        btnLogin.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        OneSignal.deleteTag("emailadres");
                        OneSignal.deleteTag("ticketcode");
                        OneSignal.deleteTag("eventID");

                        // Unknown Error
                        Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (JSONException ex) {
                    // Parse failures are sent to Crashlytics and shown as "no information found"
                    // rather than as an unknown error.
                    btnLogin.setEnabled(true);
                    Crashlytics.logException(ex);
                    progressBar.setVisibility(View.GONE);
                    ex.printStackTrace();

                    // Result Parsing Exception
                    Snackbar.make(coordinatorLayout, R.string.no_information_found, Snackbar.LENGTH_LONG).show();
                }

            }
        });
        return APIHandle;
    }

    @NonNull
    private SbApiHandle resetUser(String EmailAdress) {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("emailaddress", EmailAdress);

        // getEncodedQuery returns only the encoded part after the question mark, without the "?"
        // itself.
        final String queryString = builder.build().getEncodedQuery();

        SbApiHandle APIHandle = new SbApiHandle();
        APIHandle.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onError(SbApiHandle.errorCode e, String ApiMessage) {
                // This variant shows the server message without checking whether the fragment is
                // still attached.
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onResult(String result) {
                if (getActivity() == null) {
                    return;
                }
                System.out.println("result resetticketcode:");
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A reply without a "ticketCode" key is reported as a failed reset. A reply
                    // with it shows nothing, so success is silent.
                    if(!jsonObject.has("ticketCode"))
                        Snackbar.make(coordinatorLayout, getString(R.string.error_UnableToResetUser), Snackbar.LENGTH_LONG).show();

                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                }

            }
        });

        // The endpoint path and the query string are passed separately to SbApiHandle.
        APIHandle.execute("resetPassword/", queryString);

        return APIHandle;
    }

    /**
     * All we need after login by email is the ticketcodes.
     */
    private void getProSubEventsByEmail(){
        ProcuriosAPIHandle apiHandle = new ProcuriosAPIHandle();
        String requestString = "sub_events/main_event_id/" + getResources().getInteger(R.integer.mainEventID) + "/email/" + Uri.encode(user.emailAddress);
        apiHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                if (getActivity() == null) {
                    return;
                }
                btnLogin.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                // Unknown Error
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage) {
                btnLogin.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onResult(String result) {
                if (getActivity() == null) {
                    return;
                }
                System.out.println("RESULT PRO !!!!" + result);

                try {
                    JSONObject resultJson = new JSONObject(result);
                    // A missing "ticketCodes" array throws JSONException, which ends in the
                    // unknown-error snackbar below.
                    JSONArray subEvents = resultJson.getJSONArray("ticketCodes");
                    final Gson gsonObject = new Gson();
                    for (int i = 0; i < subEvents.length(); i++) {
                            JSONObject singleEvent = subEvents.getJSONObject(i);

                            // Collect the ticket codes of all sub events that have not expired
                            SmallEvent smallEvent = gsonObject.fromJson(singleEvent.toString(), SmallEvent.class);
                            // Expired sub events are skipped. The list is created only when the
                            // first unexpired entry arrives, so it stays null when none qualify,
                            // unless the parsed user already carried a list.
                            if (!smallEvent.isExpired) {
                                if (user.allTicketCodes == null) {
                                    user.allTicketCodes = new ArrayList<>();
                                }
                                // Codes are appended without a duplicate check.
                                user.allTicketCodes.add(smallEvent.ticketCode);
                            }
                    }
                    Gson UserGson = new Gson();
                    String UserObjectJson = UserGson.toJson(user);

                    // The user is saved before the callback runs, so the next onActivityCreated
                    // can find its ticket code and log in automatically.
                    SharedPreferences shared = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putString("User", UserObjectJson);
                    // commit writes synchronously on this thread.
                    editor.commit();

                    // The email comparison only applies when email login is enabled; in
                    // ticket-code-only mode the login is finished at once.
                    if(Helper.getBoolean(R.bool.loginEmail)) {
                        if(Global.loggingInAsIntroducee) {
                            Global.loggingInAsIntroducee = false;

                            // An introducee login skips the comparison because userGivenEmail was
                            // never set by the dialog path.
                            callback.onLoginDone();
                        } else {
                            // Check if user's given email address is the same as the registered email address
                            if (user.emailAddress.equals(userGivenEmail)){
                                callback.onLoginDone();
                            }
                            else
                            {
                                btnLogin.setEnabled(true);

                                // Login failed, probably wrong password
                                Snackbar.make(coordinatorLayout, getString(R.string.login_failed), Snackbar.LENGTH_LONG).show();

                                progressBar.setVisibility(View.GONE);

                                // The only call to loginFailed in this class, and it passes the
                                // same text as the snackbar.
                                callback.loginFailed(getString(R.string.login_failed));
                            }
                        }
                    } else {
                        // Reached when email login is disabled, whatever the introducee flag
                        // holds, so that flag is not cleared on this path.
                        callback.onLoginDone();
                    }
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    btnLogin.setEnabled(true);
                    progressBar.setVisibility(View.GONE);

                    // Unknown Error
                    Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                }

            }
        });
        apiHandle.execute(requestString);
    }

    @NonNull
    private ProcuriosAPIHandle getIntroduceeByTicketcode() {
        ProcuriosAPIHandle APIHandle = new ProcuriosAPIHandle();
        APIHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                progressBar.setVisibility(View.GONE);
                // Unknown Error
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage) {

                progressBar.setVisibility(View.GONE);
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
            }

            // Suppresses the lint warning about commit, which the handler uses to save the user
            // synchronously.
            @Override
            @SuppressLint("ApplySharedPref")
            public void onResult(String result) {
                // Handle API success
                System.out.println("resultje settings:" + result);
                try {
                    if(result != null) {
                        JSONObject resultJson = new JSONObject(result);

                        JSONObject userJson = resultJson.getJSONObject("relationData");
                        final User MyUser = JSONHelper.getUserByJSON(userJson,resultJson);
                        Gson UserGson = new Gson();
                        String UserObjectJson = UserGson.toJson(MyUser);

                        OneSignal.sendTag("emailadres", MyUser.emailAddress);
                        SharedPreferences shared = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = shared.edit();
                        editor.putString("User", UserObjectJson);
                        editor.commit();
                        // Called right after the save, so the user is stored before the listener
                        // reacts.
                        callback.onLoginDone();

                    }else {
                        // Unknown Error
                        Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    // Unknown Error
                    Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                }

            }
        });
        return APIHandle;
    }

    /**
     * Registers the callback.<br>
     * Used so that you get notified when the login is successful or not
     * @param _callback
     */
    public void RegisterCallback(Callback _callback)
    {
        // Holds a single listener; a later call replaces the earlier one.
        callback = _callback;
    }


    /**
     * This callback is used so you know when the login has been made or if the login failed with an extra message
     */
    public interface Callback
    {
        /**
         * Called when the login was successful
         */
        void onLoginDone();
        /**
         * Called only from the email-login path, when the registered address differs from the one
         * typed, with the login_failed string as its message.
         */
        void loginFailed(String message);

    }



}
