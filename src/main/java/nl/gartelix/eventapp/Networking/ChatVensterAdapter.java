/*
 * Renders each chat message as a list row, reusing inflated rows through a holder kept in the view
 * tag. getView reads the message at the position and the one before it from the list it was given.
 * It shows a date/time header above the message only when that previous message is more than one
 * hour older, or when there is no previous message. The message's receiver code picks the side:
 * messages addressed to ticketCodeLoggedInUser get the received bubble and the sender's circular
 * picture, and all others get the sent bubble with no picture. The caller owns the list and must
 * call notifyDataSetChanged after changing it.
 */
package nl.gartelix.eventapp.Networking;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nl.gartelix.eventapp.Model.ChatMessage;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;


/**
 * Toont de chatberichten in het chatscherm. Bij een chatbericht wordt de datum/tijd weergegeven
 * wanneer het vorige chatbericht meer dan 1 uur eerder is verstuurd.
 **/


public class ChatVensterAdapter extends ArrayAdapter<ChatMessage> {
    /**
     * Used for the layout inflater and string resources, and as the context for the full-screen
     * picture.
     */
    private final Activity activity;
    /**
     * Compared with each message's receiverTicketCode to decide whether the row is drawn as
     * received.
     */
    private String ticketCodeLoggedInUser;
    /**
     * The list object the caller passes in. Rows are read from it by position, so it must already
     * be in display order when getView runs.
     */
    private ArrayList<ChatMessage> chatberichten;

    public ChatVensterAdapter(Activity context, ArrayList<ChatMessage> chatberichten,String ticketCodeLoggedInUser) {
        super(context, R.layout.chatvenstercells, chatberichten);
        this.activity = context;
        this.chatberichten = chatberichten;
        this.ticketCodeLoggedInUser = ticketCodeLoggedInUser;
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups. It is stored
     * with setTag and read back with getTag.
     */
    private static class ViewHolderItem {
        ImageView userPicture;
        LinearLayout singleMessageContainer;
        TextView chatMessageText;
        LinearLayout chatDateTimevw;
        TextView chatDateTimeText;
    }

    @Override
    public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View vw = convertView;
        ViewHolderItem viewHolder;
        // No row to recycle: a new one is inflated without attaching it to parent, because the
        // list attaches it, and it gets a fresh holder.
        if (vw == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            vw = inflater.inflate(R.layout.chatvenstercells, parent, false);

            viewHolder = new ViewHolderItem();
            viewHolder.userPicture = vw.findViewById(R.id.userPicture);
            viewHolder.singleMessageContainer = vw.findViewById(R.id.singleMessageContainer);
            viewHolder.chatMessageText = vw.findViewById(R.id.chatbericht);
            viewHolder.chatDateTimevw = vw.findViewById(R.id.chatdatumtijdvw);
            viewHolder.chatDateTimeText = vw.findViewById(R.id.chatdatumtijdtxt);
            vw.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) vw.getTag();
        }


        final ChatMessage chatbericht = chatberichten.get(position);
        ChatMessage vorigchatbericht = null;
        // Position 0 has no predecessor, so vorigchatbericht stays null and the branch below uses
        // fixed dates instead.
        if (position >0) {
            vorigchatbericht = chatberichten.get(position-1);
        }


        Calendar testdate = Calendar.getInstance();
        testdate.add(Calendar.DATE, -1);
        testdate.add(Calendar.DATE,-2);
        Date vorigchatberichttime = null,chatberichttijdmineenuur= null;
        if (vorigchatbericht != null){
            Calendar c = Calendar.getInstance();
            c.setTime(chatbericht.getDatetime());
            // Example: the current message is at 15:30 and the previous at 14:00. One hour back
            // gives 14:30, and 14:00 is earlier, so the header shows. A previous message at 14:45
            // is not earlier than 14:30, and one at exactly 14:30 compares equal, so both hide the
            // header: the gap must be strictly more than one hour.
            c.add(Calendar.HOUR,-1);
            vorigchatberichttime = vorigchatbericht.getDatetime();
            chatberichttijdmineenuur = c.getTime();

        } else {
            // The first message has no previous one, so its header always shows.
            vorigchatberichttime = new Date(0);
            chatberichttijdmineenuur = new Date();
        }

        if (vorigchatberichttime.compareTo(chatberichttijdmineenuur) < 0) {
            Calendar chattime = Calendar.getInstance();
            chattime.setTime(chatbericht.getDatetime());
            Calendar currentTime = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            // Calendar.add rolls over months and years, so on the first day of a year a message
            // from the last day of the previous year still counts as yesterday.
            yesterday.add(Calendar.DATE, -1);

            // SimpleDateFormat uses the default locale, so month names follow the device language.
            // The formats give hour and minutes only, then day with full month name, then the same
            // with the year added.
            DateFormat timeFormat = new SimpleDateFormat("H:mm");
            DateFormat dateTimeFormat = new SimpleDateFormat("d MMMM H:mm");
            DateFormat dateTimeYearFormat = new SimpleDateFormat("d MMMM yyyy H:mm");

            // Both YEAR and DAY_OF_YEAR must match, since the day number alone repeats every year.
            if (currentTime.get(Calendar.YEAR) == chattime.get(Calendar.YEAR) && currentTime.get(Calendar.DAY_OF_YEAR) == chattime.get(Calendar.DAY_OF_YEAR)) {
                setChatDatetimeText(activity.getString(R.string.today) + " " +  timeFormat.format(chattime.getTimeInMillis()),viewHolder);
            }else if ( yesterday.get(Calendar.YEAR) == chattime.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == chattime.get(Calendar.DAY_OF_YEAR) ) {
                setChatDatetimeText(activity.getString(R.string.yesterday) + " " + timeFormat.format(chattime.getTimeInMillis()), viewHolder);
            } else {
                // Older than yesterday: the year is left out only when it equals the current year.
                if (currentTime.get(Calendar.YEAR) == chattime.get(Calendar.YEAR) ) {
                    setChatDatetimeText(dateTimeFormat.format(chattime.getTimeInMillis()), viewHolder);
                } else {
                    setChatDatetimeText(dateTimeYearFormat.format(chattime.getTimeInMillis()), viewHolder);
                }
            }
        } else {
            // The header must be hidden explicitly, because a recycled row may still show one from
            // its earlier message.
            setChatDatetimeText(null, viewHolder);
        }



        viewHolder.chatMessageText.setText(chatbericht.text);


        // Only the receiver code is compared: a message to the logged-in user is drawn as
        // received, anything else as sent.
        if (chatbericht.receiverTicketCode.equals(ticketCodeLoggedInUser)) {
            //bericht is ontvangen
            viewHolder.chatMessageText.setBackgroundResource(R.drawable.bubble_b2);
            viewHolder.chatMessageText.setTextColor(Color.parseColor("#FFFFFF"));
            viewHolder.singleMessageContainer.setGravity(Gravity.START);
            // An empty URL shows the placeholder, not the picture a recycled row still holds.
            if (chatbericht.senderPictureUrl.length() >0) loadPictureUrl(chatbericht.senderPictureUrl,viewHolder.userPicture);
            else {
                Glide.clear(viewHolder.userPicture);
                viewHolder.userPicture.setImageResource(R.drawable.emptychatuser);
            }
            // Opens the sender's picture URL full screen. The listener is set again on each bind
            // so it refers to this row's message and not to a recycled one.
            viewHolder.userPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.showImageFullScreen(activity,chatbericht.senderPictureUrl);
                }
            });
            // Set visible again because a recycled row may come from a sent message, where the
            // picture was set to GONE.
            viewHolder.userPicture.setVisibility(View.VISIBLE);

        } else if (chatbericht.receiverTicketCode.equals(ticketCodeLoggedInUser) && chatbericht.senderTicketCode.equals(ticketCodeLoggedInUser)){ //bericht is naar zelf verstuurd
            System.out.println(" WTF NAAR ZELF VERSTUURD!!!! GEKKE SHIT");
            vw = new View(activity);


        }else{//bericht is verzonden
            viewHolder.chatMessageText.setBackgroundResource(R.drawable.bubble_a2);
            viewHolder.chatMessageText.setTextColor(Color.parseColor("#FFFFFF"));
            viewHolder.singleMessageContainer.setGravity(Gravity.END);
            // Sent rows show no picture, and the container gravity places the bubble on the end
            // side.
            viewHolder.userPicture.setVisibility(View.GONE);
        }

        return vw;
    }

    /**
     * Null hides the whole header container; any other text is shown and the container made
     * visible, so each bind leaves the header in a defined state.
     */
    private void setChatDatetimeText(String chatDatetimeText, ViewHolderItem viewHolder){
        if (chatDatetimeText != null) {
            viewHolder.chatDateTimeText.setText(chatDatetimeText);
            viewHolder.chatDateTimevw.setVisibility(View.VISIBLE);
        } else {
            viewHolder.chatDateTimevw.setVisibility(View.GONE);
        }
    }



    /**
     * Loads the URL through Glide with the application context and shows the emptychatuser
     * drawable until the bitmap arrives. The custom target wraps the bitmap in a
     * RoundedBitmapDrawable set to circular before placing it in the view.
     */
    private void loadPictureUrl(String imageUrl, final ImageView userPicture){
        Glide.with(activity.getApplicationContext()).load(imageUrl).asBitmap().placeholder(R.drawable.emptychatuser).into(new BitmapImageViewTarget(userPicture) { @Override protected void setResource(Bitmap resource) { RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), resource); circularBitmapDrawable.setCircular(true); userPicture.setImageDrawable(circularBitmapDrawable); } });

    }
}
