/*
 * Message board of the current event: it loads the shouts into a list, posts a new shout from the
 * text field and deletes a shout after a confirm dialog. Posting and deleting both end by calling
 * getShouts again, which clears shoutMessages and refills it from the reply, so the list shows the
 * server's state after every change. The shared list, the adapter and the views are set up in
 * onCreateView before the first getShouts call, and every callback relies on them. The info icon
 * pushes ShowImageFragment onto the back stack.
 */
package nl.gartelix.eventapp.MessageBoard;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.Media.ShowImageFragment;
import nl.gartelix.eventapp.Model.ShoutMessage;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prikbord van het huidige event: toont de shouts, plaatst een nieuwe shout en verwijdert (lang
 * indrukken) een eigen shout, of als admin elke shout.
 */
public class MessageBoardFragment extends Fragment {

    /**
     * Host of every Snackbar that the request callbacks show.
     */
    private CoordinatorLayout coordinatorLayout;
    /**
     * Shown from view creation until the first getShouts reply or error hides it. Later reloads
     * after posting or deleting don't show it again.
     */
    private ProgressBar progressBar;
    private EditText shoutText;
    /**
     * The adapter holds this same list; it is only cleared and refilled in place.
     */
    private ArrayList<ShoutMessage> shoutMessages;
    private MessageBoardAdapter messageBoardAdapter;
    /**
     * Decided once per view creation from the logged-in user's email address. It lets the long
     * press offer deleting any shout.
     */
    private boolean userIsAdmin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View messageBoardView = inflater.inflate(R.layout.fragment_messageboard, container, false);
        ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.title_messageboard_fragment), true);

        coordinatorLayout = (CoordinatorLayout) messageBoardView.findViewById(R.id.coordinatedLayoutMessageBoard);
        progressBar = (ProgressBar) messageBoardView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        shoutText = (EditText) messageBoardView.findViewById(R.id.shoutText);

        User user = Helper.getLoggedInUser();
        userIsAdmin = Helper.isUserAdmin(user.emailAddress);

        shoutMessages = new ArrayList<>();
        messageBoardAdapter = new MessageBoardAdapter(getActivity(), shoutMessages, Global.event);
        ListView shoutList = (ListView) messageBoardView.findViewById(R.id.shoutList);
        shoutList.setAdapter(messageBoardAdapter);

        // Only your own shouts, or every shout for an admin, can be deleted with a long press.
        shoutList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes shoutMessages directly, which matches the rows because the
                // adapter holds the same list.
                ShoutMessage shoutMessage = shoutMessages.get(position);
                // Ownership is matched on ticket code. Returning false for someone else's shout
                // leaves the long press unconsumed, and no dialog opens.
                if (userIsAdmin || shoutMessage.ticketcode.equals(Helper.getCurrentTicketCode())) {
                    showDialogDeleteShout(shoutMessage);
                    return true;
                }
                return false;
            }
        });

        Button sendShout = (Button) messageBoardView.findViewById(R.id.sendShout);
        sendShout.setBackgroundColor(Color.parseColor(Global.event.primaireColor));
        sendShout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertShout();
            }
        });

        ImageView messageBoardInfo = (ImageView) messageBoardView.findViewById(R.id.messageBoardInfo);
        messageBoardInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Replaces this fragment in the activity's container. Its back stack entry brings
                // the board back, and onCreateView then runs again and reloads the shouts.
                fragmentTransaction.replace(R.id.fragmentContainer, new ShowImageFragment());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // The first load. progressBar stays visible until one of its callbacks ends.
        getShouts();

        return messageBoardView;
    }

    /**
     * Fetches every shout for the current event id. The reply is read as {"result": [objects]},
     * and each object must hold id, ticketcode, name, emailAddress, pictureUrl, date and content,
     * because getString throws JSONException when a key is missing.
     */
    private void getShouts() {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("eventcode", Helper.getCurrentEventID());
        String queryString = builder.build().getEncodedQuery();

        SbApiHandle sbApiHandler = new SbApiHandle();
        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                // The reply can arrive after the fragment is detached. In that case getString
                // could not resolve the resource, so nothing is shown.
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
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
                    JSONArray shoutArray = new JSONObject(result).getJSONArray("result");
                    // Cleared only once the reply has parsed as an object with a result array, so
                    // the earlier rows stay shown when the request or that parse fails.
                    shoutMessages.clear();
                    for (int i = 0; i < shoutArray.length(); i++) {
                        JSONObject shoutObject = shoutArray.getJSONObject(i);

                        ShoutMessage shoutMessage = new ShoutMessage();
                        shoutMessage.id = shoutObject.getString("id");
                        shoutMessage.ticketcode = shoutObject.getString("ticketcode");
                        shoutMessage.name = shoutObject.getString("name");
                        shoutMessage.emailAddress = shoutObject.getString("emailAddress");
                        shoutMessage.pictureUrl = shoutObject.getString("pictureUrl");
                        shoutMessage.date = shoutObject.getString("date");
                        shoutMessage.content = shoutObject.getString("content");

                        shoutMessages.add(shoutMessage);
                    }
                    // The adapter holds this same list, so one notify redraws the refilled rows.
                    // An empty array leaves the board with no rows.
                    messageBoardAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                }
                // Reached after both a parsed reply and a JSONException, so the spinner is hidden
                // either way.
                progressBar.setVisibility(View.GONE);
            }
        });
        sbApiHandler.execute(Global.SBAPI_GetAllShouts, queryString);
    }

    /**
     * Sends the text field's content with the current event id and ticket code. On success it
     * empties the field and reloads the board.
     */
    private void insertShout() {
        // The text is not trimmed, so a shout of only spaces passes the length check below.
        String content = shoutText.getText().toString();
        // Empty input sends nothing.
        if (content.length() < 1) {
            return;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("eventcode", Helper.getCurrentEventID());
        builder.appendQueryParameter("ticketcode", Helper.getCurrentTicketCode());
        // Uri.Builder percent-encodes the content, so a shout such as "a&b" goes out as
        // content=a%26b and does not split the query.
        builder.appendQueryParameter("content", content);
        String queryString = builder.build().getEncodedQuery();

        SbApiHandle sbApiHandler = new SbApiHandle();
        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onError(SbApiHandle.errorCode e, String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onResult(String result) {
                // The field is cleared only on success, so after an error the user's text stays
                // for another try.
                shoutText.setText("");
                Snackbar.make(coordinatorLayout, R.string.added_new_shout, Snackbar.LENGTH_LONG).show();
                // The whole list is reloaded, so the new shout appears with the id from the
                // server, which a later delete needs.
                getShouts();
            }
        });
        sbApiHandler.execute(Global.SBAPI_InsertShout, queryString);
    }

    /**
     * Asks for confirmation. Only the confirm button calls deleteShout, and the cancel button just
     * closes the dialog.
     */
    private void showDialogDeleteShout(final ShoutMessage shoutMessage) {
        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.delete_shout))
                .setContentText(getString(R.string.are_you_sure_delete_shout))
                .setConfirmText(getString(R.string.yes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        deleteShout(shoutMessage);
                    }
                })
                .setCancelText(getString(R.string.Cancel))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                })
                .show();
    }

    /**
     * Names the shout to the server by its id alone. On success it shows a notice and reloads the
     * list, so the deleted row disappears.
     */
    private void deleteShout(ShoutMessage shoutMessage) {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("id", shoutMessage.id);
        String queryString = builder.build().getEncodedQuery();

        SbApiHandle sbApiHandler = new SbApiHandle();
        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onError(SbApiHandle.errorCode e, String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onResult(String result) {
                Snackbar.make(coordinatorLayout, R.string.shout_deleted, Snackbar.LENGTH_LONG).show();
                getShouts();
            }
        });
        sbApiHandler.execute(Global.SBAPI_DeleteShout, queryString);
    }
}
