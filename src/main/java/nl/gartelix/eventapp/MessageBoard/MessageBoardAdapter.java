/*
 * Turns a list of ShoutMessage objects into message-board rows for an ArrayAdapter-backed list.
 * getView inflates the shoutcells layout for the requested position and fills in the name, content
 * and date. It colours the content text with the current event's primaireColor. The avatar comes
 * from loadPicture, which uses Glide to fetch pictureUrl as a bitmap and show it as a circle.
 * Tapping the avatar passes the URL to Helper.showImageFullScreen. When pictureUrl is empty, the
 * row shows a default drawable and gets no click listener.
 */
package nl.gartelix.eventapp.MessageBoard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.ArrayList;

import nl.gartelix.eventapp.Model.Event;
import nl.gartelix.eventapp.Model.ShoutMessage;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

public class MessageBoardAdapter extends ArrayAdapter<ShoutMessage> {

    private final Activity activity;
    /**
     * The same list is handed to the ArrayAdapter superclass, so the row count the adapter reports
     * and the items getView indexes always come from one list.
     */
    private final ArrayList<ShoutMessage> shoutberichten;
    /**
     * Supplies the colour for every row's content text, so it must be non-null for as long as rows
     * are built.
     */
    private Event currentEvent;

    public MessageBoardAdapter(Activity activity, ArrayList<ShoutMessage> shoutberichten, Event currentEvent) {
        super(activity, R.layout.shoutcells, shoutberichten);
        this.activity = activity;
        this.shoutberichten = shoutberichten;
        this.currentEvent = currentEvent;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();

        final ShoutMessage shoutMessage = shoutberichten.get(position);

        // With a null root the attach flag has no effect, so inflate returns the new row itself.
        // Each call builds a fresh row from the layout.
        View cellView = inflater.inflate(R.layout.shoutcells, null, true);
        TextView shoutDateTextView = (TextView) cellView.findViewById(R.id.shoutDateTimestampTxt);
        TextView usernameTextView = (TextView) cellView.findViewById(R.id.username);
        TextView shoutContentTextView = (TextView) cellView.findViewById(R.id.shoutContent);
        usernameTextView.setText(shoutMessage.name);
        // Color.parseColor accepts strings like "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on anything it cannot parse, so the event colour must be in
        // such a form.
        shoutContentTextView.setTextColor(Color.parseColor(currentEvent.primaireColor));
        shoutContentTextView.setText(shoutMessage.content);
        shoutDateTextView.setText(shoutMessage.date);
        ImageView userPicture = (ImageView) cellView.findViewById(R.id.userPicture);

        // pictureUrl must be non-null here because length() is called on it. An empty string
        // selects the placeholder branch.
        if (shoutMessage.pictureUrl.length()  < 1) {
            userPicture.setImageDrawable(activity.getResources().getDrawable(R.drawable.emptyuser));
        }
        else {
            loadPicture(shoutMessage, userPicture);

            userPicture.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Helper.showImageFullScreen(activity,shoutMessage.pictureUrl);
                }
            });
        }

        return cellView;
    }

    /**
     * Glide first shows the emptychatuser placeholder, then centre-crops the loaded bitmap.
     * setResource is overridden so the bitmap is wrapped in a circular drawable instead of being
     * set directly.
     */
    private void loadPicture(ShoutMessage shoutMessage, ImageView userPicture) {
        Glide.with(activity.getApplicationContext())
                .load(shoutMessage.pictureUrl)
                .asBitmap()
                .centerCrop()
                .placeholder(R.drawable.emptychatuser)
                .into(new BitmapImageViewTarget(userPicture) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
                        // setCircular clips the drawable to a circle whose radius is half the
                        // bitmap's shorter side, so a square crop gives a full round avatar.
                        circularBitmapDrawable.setCircular(true);
                        userPicture.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }
}
