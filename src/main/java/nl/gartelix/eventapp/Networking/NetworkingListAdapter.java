/*
 * Binds each user in a list to a row built from a base cell plus three inflated sections. Text and
 * icons are filled from the user's fields, and a view is hidden when its value is empty or its
 * resource flag is off. Each row wires its own click handlers. The star sends an add or remove
 * favourite request through an API handle whose callback restores the flag on error. The chat icon
 * finds or creates a chat session, the phone and email texts open confirmation dialogs before a
 * call or mail intent, and the vCard button writes a contact in one batched insert. The tint
 * colour and the current ticket code are read once in the constructor and shared by every row and
 * handler.
 */
package nl.gartelix.eventapp.Networking;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import nl.gartelix.eventapp.API.ProcuriosAPIHandle;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.Model.ChatSession;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same list object goes to the superclass and into users, so the count the adapter reports and
 * the positions getView reads come from one backing list.
 */
public class NetworkingListAdapter extends ArrayAdapter<User> {

    private List<User> users;
    private Context context;
    private Fragment fragment;
    /**
     * Sessions searched by openChatAndPassSession, matched on senderTicketCode against the tapped
     * row's ticket code.
     */
    private ArrayList<ChatSession> chatSessions;
    private Activity activity;
    /**
     * Tint for the filled star, the present icon and the chat icon, chosen once in the constructor
     * from one of the event's two colours.
     */
    private int color;
    /**
     * Anchor for every snackbar this adapter shows, including those raised from dialogs and from
     * favourite request callbacks.
     */
    private CoordinatorLayout coordinatorLayout;
    /**
     * Ticket code of the logged-in user, read once at construction; it is part of every favourite
     * request path and becomes the receiver of newly created chat sessions.
     */
    private String currentUserTicketCode;

    public NetworkingListAdapter(Context context, List<User> users, Fragment fragment, ArrayList<ChatSession> chatSessions, CoordinatorLayout coordinatorLayout, Activity activity) {

        super(context, R.layout.networkcells, users);
        this.context = context;
        this.users = users;
        this.fragment = fragment;
        this.chatSessions = chatSessions;
        this.activity =  activity;
        this.currentUserTicketCode = Helper.getCurrentTicketCode();
        this.coordinatorLayout = coordinatorLayout;
        // The imagesPrimaireColor flag picks primary or secondary event colour; Color.parseColor
        // throws IllegalArgumentException for a string it cannot read, and nothing here catches
        // it.
        boolean usePrimaire = MainApplication.getContext().getResources().getBoolean(R.bool.imagesPrimaireColor);
        if (usePrimaire) {
            this.color = Color.parseColor(Global.event.primaireColor);
        } else {
            this.color = Color.parseColor(Global.event.secundaireColor);
        }
    }

    /**
     * Inflates a new row on every call instead of reusing convertView, so each listener below
     * closes over this position's own user and holder and never sees another row's data.
     */
    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The base cell is inflated without a parent, then the collapsed, expanded and bottom
        // layouts are appended in that order inside non_expandable; the findViewById calls below
        // search this whole tree, so each id must exist in one of the four layouts.
        View view = inflater.inflate(R.layout.networkcells, null, true);
        final ViewHolderItem viewHolder;
        viewHolder = new ViewHolderItem();
        viewHolder.networkLayout  = (LinearLayout) view.findViewById(R.id.non_expandable);

        final LinearLayout ingeklapteView = (LinearLayout) inflater.inflate(R.layout.networklist_ingeklapt, null, true);
        viewHolder.networkLayout.addView(ingeklapteView);

        final LinearLayout uitgeklapteView = (LinearLayout) inflater.inflate(R.layout.networklist_uitgeklapt, null, true);
        viewHolder.networkLayout.addView(uitgeklapteView);

        final LinearLayout onderstePart = (LinearLayout) inflater.inflate(R.layout.networklist_onderste, null, true );
        viewHolder.networkLayout.addView(onderstePart);


        viewHolder.fullname = (TextView) view.findViewById(R.id.usernames);
        viewHolder.companyName = (TextView) view.findViewById(R.id.companyName);
        viewHolder.industry = (TextView) view.findViewById(R.id.branche);
        viewHolder.emailAddress = (TextView) view.findViewById(R.id.emailAddress);
        viewHolder.isFavourite = (ImageView) view.findViewById(R.id.isFavourite);
        viewHolder.isPresent = (ImageView) view.findViewById(R.id.isPresent);
        viewHolder.jobTitleTextView = (TextView) view.findViewById(R.id.jobTitle);
        viewHolder.openChat = (ImageView) view.findViewById(R.id.appInstalled);
        viewHolder.arrowDown = (ImageView) view.findViewById(R.id.expandable_toggle_button);
        viewHolder.city = (TextView) view.findViewById(R.id.city);
        viewHolder.phoneNumber = (TextView) view.findViewById(R.id.phoneNumber);
        viewHolder.saveVCardBtn = (Button) view.findViewById(R.id.saveVCardBtn);
        viewHolder.expandable = (LinearLayout) view.findViewById(R.id.expandable);
        viewHolder.userPicture = (ImageView) view.findViewById(R.id.userPicture);
        viewHolder.expertise = (TextView) view.findViewById(R.id.expertise);
        viewHolder.skype = (TextView) view.findViewById(R.id.skype);
        viewHolder.summary = (TextView) view.findViewById(R.id.summary);
        viewHolder.country = (TextView) view.findViewById(R.id.country);
        viewHolder.isVazoMember = (TextView) view.findViewById(R.id.isVazoMember);


        // The holder is stored as the row's tag, while the listeners in this method use their own
        // final reference to it.
        view.setTag(viewHolder);

        // This user object is captured by every listener in the row, so a star click changes its
        // isFavourite field directly and later redraws read the new value.
        final User user = users.get(position);

        // Store job title
        viewHolder.jobTitle = user.jobTitle;

        // Store ticket code
        viewHolder.ticketCode = user.ticketCode;

        viewHolder.fullname.setText(user.getFullName());
        // Store first- and lastname
        viewHolder.firstName = user.firstName;
        viewHolder.lastName = user.lastName;

        // Display company name
        if (user.companyName.length() > 0) {
            // Every String field tested with length() in this method (company, country, city, job
            // title, expertise, summary, skype, picture URL) must be non-null; only
            // mobilePhoneNumber and branche are null-checked first.
            viewHolder.companyName.setText(user.companyName);
        } else {
            viewHolder.companyName.setVisibility(View.GONE);
        }

        viewHolder.locationLayout = (LinearLayout) view.findViewById(R.id.locationLayout);
        // With showLocation off the whole location row is removed and country and city keep their
        // layout text; with it on each part hides separately when empty.
        if (!activity.getResources().getBoolean(R.bool.showLocation)) {
            viewHolder.locationLayout.setVisibility(View.GONE);
        } else {


              /*
        ------------------------------------------------------ LOCATION SECTION -----------------------------------------------------------
         */

            // Display Country
            if (user.country.length() > 0) {
                viewHolder.country.setText(user.country);

            } else {
                viewHolder.country.setVisibility(View.GONE);
            }
            // Display city
            if (user.city.length() > 0) {
                // The dash makes city read as a suffix of country, e.g. country "Country" and city
                // "City" render side by side as "Country" and "- City".
                viewHolder.city.setText("- " + user.city);
            } else {
                viewHolder.city.setVisibility(View.GONE);
            }
        }

        // Display Boolean if vazo Member
        if (Helper.getBoolean(R.bool.VAZOaanhetwerkField)) {
            // The member text is chosen from two string resources only when VAZOaanhetwerkField is
            // on; otherwise the view leaves the layout.
            if (user.isVazoMember) {
                viewHolder.isVazoMember.setText(R.string.yes_vazomember);
            } else {
                viewHolder.isVazoMember.setText(R.string.no_vazomember);
            }
        } else {
            viewHolder.isVazoMember.setVisibility(View.GONE);
        }

            /*
        ------------------------------------------------------ SECUNDAIRE INFORMATIE SECTION -----------------------------------------------------------
         */

        // Display Jobtitle
        if (user.jobTitle.length() > 0 && MainApplication.getContext().getResources().getBoolean(R.bool.showJobTitleInList)) {
            // Job title needs both a value and showJobTitleInList; the raw title was already
            // copied into the holder above whether or not it is shown.
            viewHolder.jobTitleTextView.setText(user.jobTitle);
        } else {
            viewHolder.jobTitleTextView.setVisibility(View.GONE);
        }

        // Display expertise
        boolean showExpertise = MainApplication.getContext().getResources().getBoolean(R.bool.showExpertise);
        // Expertise follows the same pattern as job title: hidden when empty or when showExpertise
        // is off.
        if (user.expertise.length() > 0 && showExpertise) {
            viewHolder.expertise.setText(user.expertise);
        } else {
            viewHolder.expertise.setVisibility(View.GONE);
        }

        // Display summary node
        if (user.summary.length() > 0) {
            viewHolder.summary.setText(user.summary);
        } else {
            viewHolder.summary.setVisibility(View.GONE);
        }

        // The Skype name is display-only; unlike phone and email it gets no click handler.
        if(user.skype.length() > 0){
            viewHolder.skype.setText(user.skype);
            viewHolder.skype.setText(user.skype);

        }else {
            viewHolder.skype.setVisibility(View.GONE);
        }

        // The number shows only when it is non-null, non-empty and showPhoneNumber is on; each of
        // the three failing cases ends in GONE.
        if (user.mobilePhoneNumber != null && Helper.getBoolean(R.bool.showPhoneNumber)) {
            if (user.mobilePhoneNumber.length() > 0) {
                viewHolder.phoneNumber.setText(user.mobilePhoneNumber);
                viewHolder.phoneNumber.setVisibility(View.VISIBLE);

                try {
                    // An unreadable tertiary colour string is caught and printed, so the number
                    // keeps its default colour and the row still renders.
                    viewHolder.phoneNumber.setTextColor(Color.parseColor(Global.event.tertiereColor));
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("foutgegaan met kleur geven!!!!!!!");
                }
            } else {
                viewHolder.phoneNumber.setVisibility(View.GONE);
            }
        } else {
            viewHolder.phoneNumber.setVisibility(View.GONE);
        }

        // Display Branche
        if (user.branche != null) {
            // Industry hides when branche is null, empty or disabled by showBranche.
            if (user.branche.length() > 0 && MainApplication.getContext().getResources().getBoolean(R.bool.showBranche)) {
                viewHolder.industry.setText(user.branche);
            } else {
                viewHolder.industry.setVisibility(View.GONE);
            }
        } else {
            viewHolder.industry.setVisibility(View.GONE);
        }
        // Display email address
        viewHolder.emailAddress.setText(user.emailAddress);

        try {
            // The tertiary colour marks the address as tappable only when clickOpenEmail is on;
            // the listener below tests the same flag again at tap time, so with it off taps do
            // nothing.
            if (MainApplication.getContext().getResources().getBoolean(R.bool.clickOpenEmail)) {
                viewHolder.emailAddress.setTextColor(Color.parseColor(Global.event.tertiereColor));
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("foutgegaan met kleur geven!!!!!!!");
        }

        viewHolder.emailAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApplication.getContext().getResources().getBoolean(R.bool.clickOpenEmail)) {
                    showEmailDialog(user);
                }
            }
        });


        if (user.isFavourite) {
            // Filled star with tint for a favourite, outline star without filter otherwise; the
            // star click handler switches between exactly these two states.
            viewHolder.isFavourite.setImageDrawable(context.getResources().getDrawable(R.drawable.stersolid));
            // Show colored
            viewHolder.isFavourite.setColorFilter(color);
        } else {
            viewHolder.isFavourite.setImageDrawable(context.getResources().getDrawable(R.drawable.ster));
            // Show white
            viewHolder.isFavourite.clearColorFilter();
        }

        boolean showIsPresent = context.getResources().getBoolean(R.bool.showIsPresent);

        // The present icon appears only for a sub-event with showIsPresent on; in all other cases
        // it is gone, whatever user.isPresent holds.
        if (Global.isSubEvent && showIsPresent) {
            // check if the user is present on this event
            if (user.isPresent) {
                viewHolder.isPresent.setImageDrawable(context.getResources().getDrawable(R.drawable.huissolid));
                viewHolder.isPresent.setColorFilter(color);
            } else {
                viewHolder.isPresent.setImageDrawable(context.getResources().getDrawable(R.drawable.huis));
                viewHolder.isPresent.clearColorFilter();
            }
        } else {
            viewHolder.isPresent.setVisibility(View.GONE);
        }

        // An empty URL shows the default user image and gets no full-screen click handler.
        if (user.pictureUrl.length() < 1) {
            viewHolder.userPicture.setImageDrawable(context.getResources().getDrawable(R.drawable.emptyuser));
        } else {
            // Laden van de gebruikersfoto als ronde afbeelding in de imageview
            Glide.with(activity.getApplicationContext())
                    .load(user.pictureUrl)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.emptychatuser)
                    .into(new BitmapImageViewTarget(viewHolder.userPicture) {
                        @Override
                        protected void setResource(Bitmap resource) {

                            // Glide delivers the center-cropped bitmap here; wrapping it in a
                            // circular RoundedBitmapDrawable makes the loaded photo round, while
                            // the placeholder shown during loading is set as is.
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            viewHolder.userPicture.setImageDrawable(circularBitmapDrawable);

                        }
                    });
            // Only rows with a picture URL get the full-screen viewer, which opens that same URL.
            viewHolder.userPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Helper.showImageFullScreen(activity, user.pictureUrl);
                }
            });
        }

        // The chat icon is tinted and wired on every row; the holder passed on carries the ticket
        // code and names that identify the chat partner.
        viewHolder.openChat.setColorFilter(color);
        viewHolder.openChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChatAndPassSession(viewHolder);

            }
        });

        viewHolder.phoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Attached even when the number is hidden; a GONE view receives no taps, so the
                // call dialog only opens for a shown number.
                showCallAlertDialog(user);
            }

        });

        viewHolder.isFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The star, its tint and user.isFavourite change at click time, before the request
                // runs. A failed request shows a snackbar and turns them back.
                if (Helper.isOnline(fragment.getActivity())) {
                    // The handle is built before the flag flips below, so changeFavoriteUser
                    // records the intended action from the current isFavourite value.
                    ProcuriosAPIHandle favouriteAPIHandle = changeFavoriteUser(user);
                    JSONObject currentFavouriteJSON = getJSONObjectToFavourite(user);
                    // Example: with current ticket code T1 and a user who is already a favourite,
                    // the path becomes favourite/ticket_code/T1/remove and the query is
                    // favouriteData= followed by the URL-encoded JSON holding that user's
                    // ticketCode.
                    String requestString = "favourite/ticket_code/" + currentUserTicketCode;
                    Uri.Builder builder = new Uri.Builder().appendQueryParameter("favouriteData", currentFavouriteJSON.toString());
                    String query = builder.build().getEncodedQuery();
                    if (user.isFavourite) {
                        requestString += "/remove";
                        // Make white
                        viewHolder.isFavourite.setImageDrawable(context.getResources().getDrawable(R.drawable.ster));
                        viewHolder.isFavourite.clearColorFilter();
                        user.isFavourite = false;
                    } else {
                        requestString += "/add";
                        viewHolder.isFavourite.setImageDrawable(context.getResources().getDrawable(R.drawable.stersolid));
                        viewHolder.isFavourite.setColorFilter(color);
                        user.isFavourite = true;
                    }
                    // Only the path and encoded query are passed on; the outcome arrives later in
                    // the callback registered by changeFavoriteUser.
                    favouriteAPIHandle.execute(requestString, query);

                } else {
                    // Offline, the star and flag stay as they are and no request is sent.
                    Snackbar.make(coordinatorLayout, R.string.cant_save_favourites, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        viewHolder.arrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped view is the arrow itself; its tag string records whether the row is
                // currently expanded.
                changeArrowDirectionExpandableLayout((ImageView) v, viewHolder);
            }
        });

        viewHolder.saveVCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveVCard(v, user);
            }

        });
        return view;
    }

    /**
     * Takes the first session whose sender is this row's user. With no match, a new session is
     * filled from the holder with the current user as receiver. Either session is handed to the
     * chat window together with the row's ticket code.
     */
    private void openChatAndPassSession(ViewHolderItem viewHolder) {
        System.out.println(" open chatsession with:" + viewHolder.ticketCode);
        ChatSession currentSession = null;
        for (ChatSession chatSession : this.chatSessions) {
            // Each stored session needs a non-null senderTicketCode, since equals is called on it.
            if (chatSession.senderTicketCode.equals(viewHolder.ticketCode)) {
                currentSession = chatSession;
                break;
            }
        }
        if (currentSession == null) {
            //Creeren nieuwe chatsession om in de chatactivity te kunnen gebruiken.
            currentSession = new ChatSession();
            currentSession.receiverTicketCode = this.currentUserTicketCode;
            currentSession.senderTicketCode = viewHolder.ticketCode;
            currentSession.senderFirstName = viewHolder.firstName;
            currentSession.senderLastName = viewHolder.lastName;
            // The email comes from the row's TextView, which getView always sets from
            // user.emailAddress.
            currentSession.senderEmailAddress = viewHolder.emailAddress.getText().toString();
        }
        Helper.openChatVenster(currentSession, fragment.getFragmentManager(), viewHolder.ticketCode);
    }

    /**
     * Wraps the favourite's ticket code in a one-key JSON object; if put throws, the exception
     * goes to Crashlytics and the object is still returned, without the key.
     */
    @NonNull
    private JSONObject getJSONObjectToFavourite(User favouriteUser) {
        // Getting users ticket code
        JSONObject currentFavouriteJSON = new JSONObject();
        try {
            currentFavouriteJSON.put("ticketCode", favouriteUser.ticketCode);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return currentFavouriteJSON;
    }

    // Toggles between expanded / collapsed layout and switches arrow icon to appropriate position
    private void changeArrowDirectionExpandableLayout(ImageView button, ViewHolderItem viewHolder) {

        // getTag must be non-null here, so the arrow view has to start out tagged; "arrowdown"
        // expands and turns the arrow up, any other tag collapses and turns it down.
        if (button.getTag().equals("arrowdown")) {
            button.setTag("arrowup");
            button.setImageResource(R.drawable.arrowup);
            viewHolder.expandable.setVisibility(View.VISIBLE);
            // City is toggled together with the expandable section, so after a collapse it is
            // hidden even when it has a value.
            viewHolder.city.setVisibility(View.VISIBLE);
        } else {
            button.setTag("arrowdown");
            button.setImageResource(R.drawable.arrowdown);
            viewHolder.expandable.setVisibility(View.GONE);
            viewHolder.city.setVisibility(View.GONE);
        }
    }

    private void showSaveVCard(View v, User user) {
        // The dialog is built from the root view's context, the window that holds this row.
        AlertDialog.Builder alert = new AlertDialog.Builder(v.getRootView().getContext());


        // The question is the two string resources around the user's full name, joined with single
        // spaces.
        String sentence = activity.getString(R.string.do_you_want_to_add) + " " + user.getFullName() + " " +  activity.getString(R.string.to_your_contacts);
        alert.setMessage(sentence);
        alert.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String fullname = user.getFullName();
                String emailadres = user.emailAddress;
                String companyName = user.companyName;
                String jobTitle = user.jobTitle;
                System.out.println("jobtitle:" + jobTitle);
                String mobilenumber = user.mobilePhoneNumber;

                ArrayList<ContentProviderOperation> operations = new ArrayList<>();


                // The raw contact insert must stay first: every data row below takes its
                // RAW_CONTACT_ID from the result at index 0 of this batch. Null account type and
                // name create a contact with no account.
                operations.add(ContentProviderOperation
                        .newInsert(RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_TYPE, null)
                        .withValue(RawContacts.ACCOUNT_NAME, null)
                        .build());

                // Full name
                if (fullname != null) {
                    // Phone.RAW_CONTACT_ID names the shared data column that links a row to its
                    // raw contact, so it serves for the name and email rows as well.
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fullname)
                            .build());
                }
                // Work email
                if (emailadres != null) {
                    // The address is stored as a work email and the number below as a mobile
                    // phone; each row is skipped only when its value is null.
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, emailadres)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                            .build());
                }
                // Mobile number
                if (mobilenumber != null) {
                    operations.add(ContentProviderOperation.
                            newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobilenumber)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                            .build());

                }
                // The organization row needs both company and title non-empty, so with only one of
                // them set neither is saved; equals is called on both, so they must be non-null.
                if (!companyName.equals("") && !jobTitle.equals("")) {
                    // Jobtitle and work company
                    operations.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, companyName)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle)
                            .build());

                }
                try {
                    // Executing all the insert operations as a single database transaction
                    context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                    Snackbar.make(coordinatorLayout, R.string.contact_saved, Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(coordinatorLayout, context.getString(R.string.no_permision_granted), Snackbar.LENGTH_LONG).show();
                    System.out.println(e.getMessage());
                }
            }
        });

        // Choosing no closes the dialog without writing anything.
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Confirming places the call, then dismisses; cancelling only dismisses.
     */
    private void showCallAlertDialog(final User user) {
        new SweetAlertDialog(activity).setTitleText(activity.getString(R.string.phonecall)).setContentText(activity.getString(R.string.popup_before_phone_call)).setConfirmText(activity.getString(R.string.yes)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                makePhoneCall(user);
                sDialog.dismissWithAnimation();
            }
        }).setCancelText(activity.getString(R.string.Cancel)).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();


            }
        }).show();
    }

    /**
     * Same two-button pattern as the call dialog: confirm sends the mail intent, cancel only
     * dismisses.
     */
    private void showEmailDialog(final User user) {
        new SweetAlertDialog(activity).setTitleText(activity.getString(R.string.mail_person)).setContentText( activity.getString(R.string.want_to_mail_person)).setConfirmText(activity.getString(R.string.yes)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sendEmail(user);
                sDialog.dismissWithAnimation();
            }
        }).setCancelText(activity.getString(R.string.Cancel)).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
            }
        }).show();
    }


    /**
     * Builds a mailto SENDTO intent and wraps it in a chooser; both carry FLAG_ACTIVITY_NEW_TASK
     * because the chooser is started from the application context, not from an activity.
     */
    private static void sendEmail(final User user) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.fromParts("mailto", user.emailAddress, null));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, MainApplication.getContext().getResources().getString(R.string.app_name));
        // Example: for a user whose full name is First Last, the body is the salutation string, a
        // space, "First Last," and three newlines, leaving the cursor below the greeting.
        emailIntent.putExtra(Intent.EXTRA_TEXT, MainApplication.getContext().getResources().getString(R.string.salutation_sendmail_networking) + " " + user.getFullName() + ", \n\n\n");
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent i = Intent.createChooser(emailIntent, MainApplication.getContext().getResources().getString(R.string.send_email));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainApplication.getContext().startActivity(i);
    }

    /**
     * Trims the number into a tel: URI, e.g. " 0612 " becomes tel:0612. From Android 6.0 on,
     * ACTION_CALL starts only when CALL_PHONE is already granted; otherwise a snackbar shows and
     * no permission is requested. Earlier versions start the call directly.
     */
    private void makePhoneCall(User user) {
        String num = "tel:" + user.mobilePhoneNumber.trim();
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(num));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(callIntent);
            } else {
                Snackbar.make(coordinatorLayout, R.string.no_permission_to_call, Snackbar.LENGTH_LONG).show();
            }
        } else {
            context.startActivity(callIntent);
        }

    }

    /**
     * A new handle and callback are made for each click, with the name and the action of that
     * click, read before the star changes. A null result means no response and shows the
     * cannot-connect message.
     */
    @SuppressWarnings("ConstantConditions")
    private ProcuriosAPIHandle changeFavoriteUser(final User user) {
        // Name and action are captured now because the click handler flips isFavourite right after
        // this returns. Example: for a non-favourite, addFavourite is true, success reports
        // "added" and an error sets isFavourite back to false.
        final String addFavouriteName = user.getFullName();
        final boolean addFavourite = !user.isFavourite;
        ProcuriosAPIHandle favouriteAPIHandle = new ProcuriosAPIHandle();
        favouriteAPIHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                // The kept guest turns back also when the list was left before this reply came.
                user.isFavourite = !addFavourite;
                // With no attached activity only the flag is restored; the snackbar and redraw are
                // skipped.
                if (fragment.getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, fragment.getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                // Redrawing rebuilds the rows, so the star matches the restored flag again.
                notifyDataSetChanged();
            }

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage) {
                // This error path shows the server's message instead of the generic text, then
                // restores the flag and redraws.
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
                user.isFavourite = !addFavourite;
                notifyDataSetChanged();
            }

            @Override
            public void onResult(String result) {
                if (result != null) {
                    // Show snackbar with user who was just added to or removed from the favourites
                    if (addFavourite) {
                        // The message is the name captured before the click plus the added or
                        // deleted text; the flag keeps the value the click gave it.
                        Snackbar.make(coordinatorLayout, addFavouriteName + " " + context.getString(R.string.added_to_favourites), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(coordinatorLayout, addFavouriteName + " " + context.getString(R.string.deleted_from_favourites), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(coordinatorLayout, context.getString(R.string.cant_connect), Snackbar.LENGTH_LONG).show();
                }
            }
        });
        return favouriteAPIHandle;
    }


    /**
     * Holds one row's views plus copied user values; names and ticket code let
     * openChatAndPassSession build a session without the User object.
     */
    private static class ViewHolderItem {
        ImageView userPicture;
        TextView fullname;
        LinearLayout networkLayout;
        TextView companyName;
        LinearLayout locationLayout;
        TextView country;
        TextView city;
        TextView emailAddress;
        TextView industry;
        TextView expertise;
        TextView summary;
        TextView phoneNumber;
        TextView skype;
        String firstName;
        String lastName;
        ImageView isFavourite;
        ImageView isPresent;
        TextView jobTitleTextView;
        String jobTitle;
        ImageView openChat;
        String ticketCode;
        ImageView arrowDown;
        Button saveVCardBtn;
        LinearLayout expandable;
        TextView isVazoMember;
    }
}
