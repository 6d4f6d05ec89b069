/*
 * Shows a registration form whose first-name, last-name (with insertion), password and email
 * fields are each switched on or off by a boolean resource. onCreateView looks up the views, and
 * onActivityCreated then sets their visibility and attaches the button listener; the Fragment
 * lifecycle guarantees that order. On click the enabled fields are checked for emptiness, each one
 * gets an error or normal border, and if all pass they are sent as query parameters to
 * "registerUser/" through SbApiHandle. The server's "result" string is handed to the host through
 * DoneRegister, so RegisterCallback must be called before a response can arrive.
 */
package nl.gartelix.eventapp.Login;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment {
    /**
     * These views are set in onCreateView and read later in onActivityCreated and in the click
     * handler.
     */
    private TextView register_name;
    private TextView register_insertion;
    private TextView register_lastname;
    private TextView register_password;
    private TextView register_email;
    private Button register_btn;

    private ProgressBar progressBar;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Stays null until RegisterCallback is called, and the success path calls it without a check.
     */
    private Callback callback;

    /**
     * DoneRegister receives the "result" string from a successful registerUser response.
     */
    interface Callback{
        void DoneRegister(String ticketCode);
    }

    public void RegisterCallback(Callback _callback){
        callback = _callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View registerView = inflater.inflate(R.layout.fragment_login_register, container, false);
        coordinatorLayout = (CoordinatorLayout) registerView.findViewById(R.id.coordinatorLayout);
        progressBar = (ProgressBar) registerView.findViewById(R.id.progressBar);

        register_name = (TextView) registerView.findViewById(R.id.registerVoornaam);
        register_insertion = (TextView) registerView.findViewById(R.id.registerTussenvoegsel);
        register_lastname = (TextView) registerView.findViewById(R.id.registerAchternaam);
        register_password = (TextView) registerView.findViewById(R.id.registerPassword);
        register_email = (TextView) registerView.findViewById(R.id.registerEmail);
        register_btn = (Button) registerView.findViewById(R.id.registerAanmakenBtn);

        // The bar stays hidden until a valid form is actually being sent.
        progressBar.setVisibility(View.GONE);

        return registerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // The same four flags are read again during validation and when building the query, so a
        // hidden field is neither checked nor sent.
        if(Helper.getBoolean(R.bool.Register_FirstName)){
            register_name.setVisibility(View.VISIBLE);
        }else{
            register_name.setVisibility(View.GONE);
        }

        // The insertion field shares the last-name flag and is never checked, so it may be sent
        // empty.
        if(Helper.getBoolean(R.bool.Register_LastName)){
            register_lastname.setVisibility(View.VISIBLE);
            register_insertion.setVisibility(View.VISIBLE);
        }else{
            register_lastname.setVisibility(View.GONE);
            register_insertion.setVisibility(View.GONE);
        }
        if(Helper.getBoolean(R.bool.Register_Password)){
            register_password.setVisibility(View.VISIBLE);
        }else{
            register_password.setVisibility(View.GONE);
        }
        if(Helper.getBoolean(R.bool.Register_email)){
            register_email.setVisibility(View.VISIBLE);
        }else{
            register_email.setVisibility(View.GONE);
        }

        register_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden on every click, even when the device is offline or the
                // form is rejected.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (Helper.isOnline(getActivity()) == true) {
                    // Each check runs whatever the earlier ones found, so every empty enabled
                    // field is marked in a single pass.
                    boolean validForm = true;
// Validation:
                    if (Helper.getBoolean(R.bool.Register_FirstName) && register_name.getText().toString().matches("")) {
                        // getDrawable(int, Theme) exists from API 21 (LOLLIPOP), and older devices
                        // use the single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            register_name.setBackground(getResources().getDrawable(R.drawable.edit_text_error, null));
                        } else {
                            register_name.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                        }
                        validForm = false;
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            register_name.setBackground(getResources().getDrawable(R.drawable.edit_text_border, null));
                        } else {
                            register_name.setBackground(getResources().getDrawable(R.drawable.edit_text_border));
                        }
                    }
                    if (Helper.getBoolean(R.bool.Register_LastName) && register_lastname.getText().toString().matches("")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            register_lastname.setBackground(getResources().getDrawable(R.drawable.edit_text_error, null));
                        } else {
                            register_lastname.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                        }
                        validForm = false;
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            register_lastname.setBackground(getResources().getDrawable(R.drawable.edit_text_border, null));
                        } else {
                            register_lastname.setBackground(getResources().getDrawable(R.drawable.edit_text_border));
                        }
                    }
                    if (Helper.getBoolean(R.bool.Register_Password) && register_password.getText().toString().matches("")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            register_password.setBackground(getResources().getDrawable(R.drawable.edit_text_error, null));
                        } else {
                            register_password.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                        }
                        validForm = false;
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            register_password.setBackground(getResources().getDrawable(R.drawable.edit_text_border, null));
                        } else {
                            register_password.setBackground(getResources().getDrawable(R.drawable.edit_text_border));
                        }
                    }
                    if (Helper.getBoolean(R.bool.Register_email) && register_email.getText().toString().matches("")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            register_email.setBackground(getResources().getDrawable(R.drawable.edit_text_error, null));
                        } else {
                            register_email.setBackground(getResources().getDrawable(R.drawable.edit_text_error));
                        }
                        validForm = false;
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            register_email.setBackground(getResources().getDrawable(R.drawable.edit_text_border, null));
                        } else {
                            register_email.setBackground(getResources().getDrawable(R.drawable.edit_text_border));
                        }
                    }

                    // Only a form with every enabled field non-empty reaches the network.
                    if (validForm == true) {
                        progressBar.setVisibility(View.VISIBLE);
                        //Do API Call
                        SbApiHandle api = new SbApiHandle();

                        // Parameters follow the order of the fields, and Uri.Builder encodes each
                        // value. With first name "Ann Marie" and last name "Smit", the query
                        // starts "firstName=Ann%20Marie&insertion=&lastName=Smit".
                        Uri.Builder builder = new Uri.Builder();
                        if (Helper.getBoolean(R.bool.Register_FirstName)) {
                            builder.appendQueryParameter("firstName", register_name.getText().toString());
                        }
                        if (Helper.getBoolean(R.bool.Register_LastName)) {
                            builder.appendQueryParameter("insertion", register_insertion.getText().toString());
                            builder.appendQueryParameter("lastName", register_lastname.getText().toString());
                        }
                        if (Helper.getBoolean(R.bool.Register_Password)) {
                            builder.appendQueryParameter("password", register_password.getText().toString());
                        }
                        if (Helper.getBoolean(R.bool.Register_email)) {
                            builder.appendQueryParameter("email", register_email.getText().toString());
                        }

                        final String queryString = builder.build().getEncodedQuery();

                        // Both error overloads hide the bar before showing a message, so the user
                        // can submit again.
                        api.RegisterCallback(new SbApiHandle.Callback() {
                            @Override
                            public void onError(SbApiHandle.errorCode e) {
                                progressBar.setVisibility(View.GONE);
                                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                            }

                            @Override
                            public void onError(SbApiHandle.errorCode e, String ApiMessage) {
                                progressBar.setVisibility(View.GONE);
                                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
                            }

                            @Override
                            public void onResult(String result) {
                                try {
                                    JSONObject myResult = new JSONObject(result);
                                    // If the "result" key is missing, getString throws and the
                                    // catch shows error_Unknown. On success the bar is left
                                    // visible for the host to handle after DoneRegister.
                                    if (myResult.getString("result") != null) {
                                        callback.DoneRegister(myResult.getString("result"));
                                    }
                                } catch (JSONException e) {
                                    // Unparseable JSON is logged to Crashlytics, and the bar is
                                    // hidden so the form can be used again.
                                    Crashlytics.logException(e);
                                    progressBar.setVisibility(View.GONE);
                                    Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        });
                        // Passes the path and the encoded query to SbApiHandle, which reports back
                        // through the callback registered above.
                        api.execute("registerUser/", queryString);
                    } else {
                        // The fields just marked with the error border show which ones to fill.
                        Snackbar.make(coordinatorLayout, getString(R.string.error_InvalidForm), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // Offline clicks only show this message, with no validation or borders
                    // changed.
                    Snackbar.make(coordinatorLayout, getString(R.string.error_NoInternet), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }
}
