/*
 * Lets a new user register either by email and name or by a ticket code, depending on the boolean
 * resource registerNewUserWithEmail read in onCreateView. In email mode the button builds a User
 * from the form, and registerUserForEvent sends it as JSON through ProcuriosAPIHandle; on success
 * a dialog lets the user confirm, which tells the host through NewUserRegistered. In ticket-code
 * mode the typed code is sent through the SbApiHandle built by getApiForValidatingTicketcode, and
 * its answer either shows a snackbar or calls TicketCodeIsValid. The host must call
 * RegisterCallback before any response arrives, and onCreateView must set the shared
 * coordinatorLayout and progressBar first, because every response handler uses them.
 */
package nl.gartelix.eventapp.Login;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;

import nl.gartelix.eventapp.API.ProcuriosAPIHandle;
import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class PreRegisterFragment extends Fragment {
    /**
     * Holds the text read from the code field on each click, just before it is URL-encoded into
     * the validation request.
     */
    private String ticketCode;
    private CoordinatorLayout coordinatorLayout;
    private ProgressBar progressBar;

    /**
     * Stays null until RegisterCallback is called, and it is dereferenced without a check in both
     * success paths.
     */
    private Callback callback;

    public void RegisterCallback(Callback _callback) {
        callback = _callback;
    }

    public interface Callback{
        void TicketCodeIsValid();
        void NewUserRegistered();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View preRegisterView = inflater.inflate(R.layout.fragment_pre_register, container, false);

        // The coordinatorLayout anchors every snackbar in this fragment, and the handlers only
        // ever hide the progressBar.
        coordinatorLayout = (CoordinatorLayout) preRegisterView.findViewById(R.id.coordinatorLayout);
        progressBar = (ProgressBar) preRegisterView.findViewById(R.id.progressBar);

        final EditText ticketcodeOrEmail = (EditText) preRegisterView.findViewById(R.id.registerByTicketCode);
        Button registerVerderButton = (Button) preRegisterView.findViewById(R.id.registerVerderBtn);

        // The mode is fixed when the view is created, so only one of the two click listeners below
        // is ever attached.
        if (Helper.getBoolean(R.bool.registerNewUserWithEmail)) {

            ticketcodeOrEmail.setHint(getString(R.string.email));

            EditText firstName = (EditText) preRegisterView.findViewById(R.id.firstNamePreRegister);
            EditText lastName = (EditText) preRegisterView.findViewById(R.id.lastNamePreRegister);

            firstName.setVisibility(View.VISIBLE);
            lastName.setVisibility(View.VISIBLE);

            // The insertion field is shown only under this flag, but the click handler reads its
            // text either way.
            if (Helper.getBoolean(R.bool.useNameInsertion)) {
                EditText insertion = (EditText) preRegisterView.findViewById(R.id.insertionPreRegister);
                insertion.setVisibility(View.VISIBLE);
            }

            registerVerderButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The fields are looked up again on each click, so the outer locals only serve
                    // to set visibility.
                    EditText firstName = (EditText) preRegisterView.findViewById(R.id.firstNamePreRegister);
                    EditText insertion = (EditText) preRegisterView.findViewById(R.id.insertionPreRegister);
                    EditText lastName = (EditText) preRegisterView.findViewById(R.id.lastNamePreRegister);
                    EditText email = (EditText) preRegisterView.findViewById(R.id.registerByTicketCode);

                    if (email.length() >= 4 && firstName.length() >= 2 && lastName.length() >= 2) {
                        User u = new User();
                        try {
                            u.firstName = firstName.getText().toString();
                            u.emailAddress = email.getText().toString();
                            u.lastName = lastName.getText().toString();
                            u.insertion = insertion.getText().toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                            Snackbar.make(coordinatorLayout, R.string.something_wrong_with_data, Snackbar.LENGTH_LONG).show();
                        }

                        registerUserForEvent(u);

                    } else {
                        Snackbar.make(coordinatorLayout, R.string.fill_in_fields, Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            //show ticketcode field and validate ticketcode
            registerVerderButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditText registerByTicketCode = (EditText) preRegisterView.findViewById(R.id.registerByTicketCode);

                    // The field is null only if the inflated layout has no view with this id, and
                    // then the error snackbar is shown instead.
                    if (registerByTicketCode != null) {

                        ticketCode = registerByTicketCode.getText().toString();

                        // Without a connection the click does nothing further.
                        if (Helper.isOnline(getActivity())) {
                            //Close keyboard
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(preRegisterView.getWindowToken(), 0);
                            //start API call to validate ticketcode
                            SbApiHandle requestTicketCode = getApiForValidatingTicketcode();
                            // Uri.encode escapes reserved characters, so "AB 12&x" is sent as
                            // "AB%2012%26x" and cannot add query parameters.
                            requestTicketCode.execute("validateTicketCode/?ticketcode=" + Uri.encode(ticketCode));

                        }
                    } else {
                        Snackbar.make(coordinatorLayout, getString(R.string.error_InvalidFormNoTicketCode), Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        }
        return preRegisterView;
    }

    /**
     * Sends the user to "relation/register/" followed by the communityEventID integer resource, so
     * an ID of 42 gives "relation/register/42". The body is a single relationData parameter that
     * holds the user as a JSON string.
     */
    private void registerUserForEvent(User user) {
        ProcuriosAPIHandle apiHandle = new ProcuriosAPIHandle();
        String requestString = "relation/register/" + Helper.getInteger(R.integer.communityEventID);

        JSONObject subpostMessage = new JSONObject();
        // With org.json on Android, putting a null value removes the key, so null User fields are
        // left out of the JSON.
        try {
            subpostMessage.put("firstName", user.firstName);
            subpostMessage.put("insertion", user.insertion);
            subpostMessage.put("lastName", user.lastName);
            subpostMessage.put("emailAddress", user.emailAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("relationData", subpostMessage.toString());
        // The JSON is percent-encoded as a whole, giving "relationData=%7B%22firstName%22%3A..."
        // from {"firstName":...}.
        String query = builder.build().getEncodedQuery();

        // Both error overloads hide the progress bar. Only the overload with a message shows the
        // server's own text.
        apiHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {

                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e,String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);

            }
            @Override
            public void onResult(String result) {
                try {
                    JSONObject APIResult = new JSONObject(result);
                    // Success means either no "error" key or an error value whose text contains
                    // "null". Since getString on a JSON null returns "null", {"error":null} counts
                    // as success, while {"error":"exists"} shows not_registered.
                    if (!APIResult.has("error") || APIResult.getString("error").contains("null")) {
                        showSuccesGoToLogin(getActivity());
                    } else {
                        Snackbar.make(coordinatorLayout, R.string.not_registered, Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                progressBar.setVisibility(View.GONE);
            }
        });
        apiHandle.execute(requestString, query);
    }


    /**
     * The activity is passed in for the title and button strings. Confirm notifies the host and
     * then dismisses the dialog, while Cancel only dismisses it, so the host is never told in that
     * case.
     */
    private void showSuccesGoToLogin(Activity activity) {
        new SweetAlertDialog(activity)
                .setTitleText(activity.getString(R.string.new_user))
                .setContentText(getString(R.string.succes_register_you_got_mail))
                .setConfirmText(activity.getString(R.string.dialog_ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        callback.NewUserRegistered();
                        sDialog.dismissWithAnimation();
                    }
                })
                .setCancelText(activity.getString(R.string.Cancel))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                })
                .show();
    }

    /**
     * Only builds and wires the handle. The caller runs execute with the path, and on errors only
     * a snackbar is shown.
     */
    @NonNull
    private SbApiHandle getApiForValidatingTicketcode() {
        SbApiHandle requestTicketCode = new SbApiHandle();
        requestTicketCode.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onError(SbApiHandle.errorCode e, String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onResult(String result) {
                try {
                    JSONObject validateTicketCodeResult = new JSONObject(result);
                    // An "exist" value of true shows ticketcode_not_valid, and false calls
                    // TicketCodeIsValid.
                    if (validateTicketCodeResult.getBoolean("exist") == true) {
                        Snackbar.make(coordinatorLayout, R.string.ticketcode_not_valid, Snackbar.LENGTH_LONG).show();
                    } else {
                        callback.TicketCodeIsValid();
                    }
                } catch (JSONException e) {
                    // A missing or non-boolean "exist" makes getBoolean throw, and the exception
                    // is rethrown here as an unchecked exception.
                    throw new RuntimeException(e);

                }
            }
        });
        return requestTicketCode;
    }
}
