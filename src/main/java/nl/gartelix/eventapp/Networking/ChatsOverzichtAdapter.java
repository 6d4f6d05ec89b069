/*
 * Builds one row of the chat overview list for each ChatSession, showing the other party's name,
 * the latest text, a time label, an unread-count badge and a round profile picture. getView fills
 * each row through small helper methods and attaches two listeners: tapping the picture opens it
 * full screen, and tapping the row opens the chat window for that session. The adapter keeps the
 * same list object it passes to ArrayAdapter, so a caller that fills or trims that list and then
 * calls notifyDataSetChanged gets the rows redrawn.
 */
package nl.gartelix.eventapp.Networking;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nl.gartelix.eventapp.Model.ChatMessage;
import nl.gartelix.eventapp.Model.ChatSession;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

public class ChatsOverzichtAdapter extends ArrayAdapter<ChatSession> {
    /**
     * Same list object handed to the super constructor; getView reads it by position, so it must
     * not be replaced, only changed in place.
     */
    private final ArrayList<ChatSession> chatsessies;
    private final Activity activity;

    public ChatsOverzichtAdapter(Activity activity, ArrayList<ChatSession> chatsessies) {
        // ArrayAdapter gets the row layout id, but getView inflates the rows itself and never
        // calls super.getView.
        super(activity, R.layout.chatoverzichtcells, chatsessies);
        this.activity = activity;
        this.chatsessies = chatsessies;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        final ChatSession chatsession = chatsessies.get(position);
        // A new row is inflated on every call instead of reusing the passed-in view, so each row
        // starts with its default badge visibility and no click listeners; setUnreadMessages
        // relies on this because it only ever hides the badge.
        View chatcellview = activity.getLayoutInflater().inflate(R.layout.chatoverzichtcells, null, true);

        TextView namen = (TextView) chatcellview.findViewById(R.id.usernames);
        TextView stukBericht = (TextView) chatcellview.findViewById(R.id.messageexerp);
        TextView tijdVanBericht = (TextView)chatcellview.findViewById(R.id.laatsteberichttijd);
        TextView aantalChats = (TextView)chatcellview.findViewById(R.id.aantalChats);

        namen.setText(getFullName(chatsession));
        stukBericht.setText(chatsession.lastSentText);
        tijdVanBericht.setText(getTimeString(chatsession.lastDateTime));

        // A session with no unread messages gets no badge at all, rather than a "0".
        setUnreadMessages(chatsession, aantalChats);

        ImageView chatIconImageView = (ImageView)chatcellview.findViewById(R.id.userPictureOverzichtCells);

        // Three picture cases: a null URL keeps the layout's own image and adds no listener, an
        // empty URL shows the empty-user drawable with no listener, and any other URL is loaded
        // and made tappable.
        if (chatsession.senderPictureUrl != null){
            if (chatsession.senderPictureUrl.length() < 1){
                chatIconImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.emptychatuser));
            }
            else{
                loadPictureUrl(chatsession.senderPictureUrl, chatIconImageView);

                chatIconImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Helper.showImageFullScreen(activity, chatsession.senderPictureUrl);
                    }
                });
            }
        }


        // The whole row opens the chat window, passing this session and its senderTicketCode as
        // the other party.
        chatcellview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Helper.openChatVenster(chatsession, activity.getFragmentManager(), chatsession.senderTicketCode);
            }
        });

        return chatcellview;
    }

    /**
     * A count below 1 hides the badge; otherwise the count is shown as text, e.g. 3 unread
     * messages give "3".
     */
    private void setUnreadMessages(ChatSession chatsession, TextView aantalChats) {
        int amountUnreadMessages = getAmountUnreadMessages(chatsession);

        if (amountUnreadMessages < 1){
            aantalChats.setVisibility(View.GONE);
        }
        else{
            // Concatenating with "" turns the int into text; setText with a bare int would treat
            // it as a string resource id.
            aantalChats.setText("" + amountUnreadMessages);
        }
    }

    /**
     * Glide with the application context shows the placeholder while loading, and the overridden
     * setResource wraps the loaded bitmap in a circular RoundedBitmapDrawable before putting it in
     * the view.
     */
    private void loadPictureUrl(String pictureUrl, final ImageView userPicture) {
        Glide.with(activity.getApplicationContext())
                .load(pictureUrl)
                .asBitmap()
                .placeholder(R.drawable.emptychatuser)
                .into(new BitmapImageViewTarget(userPicture) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        userPicture.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    /**
     * Counts messages whose readDatetime is the text "null", since the fragment stores that field
     * as a string; e.g. 5 messages with 2 such values give 2.
     */
    private int getAmountUnreadMessages(ChatSession chatsession) {
        int aantalOngelezen = 0;
        for (int i = 0; i < chatsession.chatberichten.size(); i++){
            ChatMessage chatbericht = chatsession.chatberichten.get(i);
            if (chatbericht.readDatetime.equals("null")){
                aantalOngelezen++;
            }
        }

        return aantalOngelezen;
    }

    /**
     * Each part is added only when it is neither Java null nor the text "null", and the first name
     * gets a trailing space: "Ann"/"Lee" gives "Ann Lee", "Ann"/"null" gives "Ann ", null/"Lee"
     * gives "Lee", and both missing give "".
     */
    @NonNull
    private String getFullName(ChatSession chatsessie) {
        String name = "";
        if (chatsessie.senderFirstName != null && !chatsessie.senderFirstName.equals("null")){
            name = name + chatsessie.senderFirstName + " ";
        }
        if (chatsessie.senderLastName != null && !chatsessie.senderLastName.equals("null")){
            name = name + chatsessie.senderLastName;
        }
        return name;
    }

    /**
     * Today and yesterday are decided by year and day of year, shown as "H:mm", e.g. "Today 9:05".
     * Other dates in the current year use "d MMMM H:mm", e.g. "3 March 14:20" in the device
     * locale. Dates in other years show only "HH:mm".
     */
    private String getTimeString(Date lastDateTime){
        Calendar messageTime = Calendar.getInstance();
        messageTime.setTime(lastDateTime);

        Calendar now = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        // Yesterday is today minus one calendar day with its own year, so on 1 January a message
        // from 31 December of the year before still matches the second branch.
        yesterday.add(Calendar.DATE, -1);

        // Both formats use the device's default locale and time zone, so the month name in the
        // dated form is localized.
        DateFormat timeFormat = new SimpleDateFormat("H:mm");
        DateFormat dateTimeFormat = new SimpleDateFormat("d MMMM H:mm");

        String returnTime;
        // Year and day of year are both compared because day of year alone would match the same
        // date in any year.
        if (now.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == messageTime.get(Calendar.DAY_OF_YEAR)) {
            returnTime = activity.getString(R.string.today) + " " + timeFormat.format(messageTime.getTimeInMillis());
        }else if(yesterday.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == messageTime.get(Calendar.DAY_OF_YEAR)) {
            returnTime = activity.getString(R.string.yesterday) + " " + timeFormat.format(messageTime.getTimeInMillis());
        }else if(now.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR)){
            returnTime =  dateTimeFormat.format(messageTime.getTimeInMillis());
        } else {
            DateFormat dateFormat = new SimpleDateFormat("HH:mm");
            returnTime =  dateFormat.format(lastDateTime);
        }

        return returnTime;
    }
}
