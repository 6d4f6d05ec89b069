/*
 * Binds each PhotoCard to a card inflated from cell_photocard. Glide loads the card's url,
 * centre-cropped, into the image, and a tap on the image passes the same url to
 * Helper.showImageFullScreen. The text, creator and datetime fields are copied into their
 * TextViews, and the text line is hidden when the text is empty.
 */
package nl.gartelix.eventapp.PhotoGallery;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import nl.gartelix.eventapp.Model.PhotoCard;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

/**
 * One card per photo: the photo, its text, who added it and how long ago. Tapping the photo shows
 * it full screen. The list is the one PhotoGallery fills in place.
 */
public class PhotoCardViewAdapter extends RecyclerView.Adapter<PhotoCardViewAdapter.photoCardViewHolder> {

    /**
     * Held by reference, not copied, so getItemCount and onBindViewHolder read the list as it is
     * at the moment they run.
     */
    private ArrayList<PhotoCard> photoCards;
    /**
     * Used twice: its application context drives Glide, and the activity itself is the host for
     * the full-screen image.
     */
    private Activity activity;

    public PhotoCardViewAdapter(ArrayList<PhotoCard> photoCards, Activity activity) {
        this.photoCards = photoCards;
        this.activity = activity;
    }

    @Override
    public photoCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the XML layout params apply, while
        // RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_photocard, parent, false);

        return new photoCardViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(photoCardViewHolder holder, int position) {
        final PhotoCard photoCard = photoCards.get(position);

        // With the application context, Glide ties the load to the app's lifetime rather than to
        // this activity's.
        Glide.with(activity.getApplicationContext())
                .load(photoCard.url)
                .centerCrop()
                .into(holder.photo);

        // Holders are recycled, so the listener is replaced on every bind; the captured final
        // photoCard makes a tap open this position's photo, not one bound earlier.
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.showImageFullScreen(activity, photoCard.url);
            }
        });

        // Photos without a description show no text line.
        if (photoCard.photoText == null || photoCard.photoText.equals("")) {
            holder.photoText.setVisibility(View.GONE);
        } else {
            // VISIBLE is set explicitly because a recycled holder may still be GONE from an
            // earlier card that had no text.
            holder.photoText.setVisibility(View.VISIBLE);
            holder.photoText.setText(photoCard.photoText);
        }
        // The creator and datetime strings are shown exactly as stored, with no formatting here.
        holder.createdBy.setText(photoCard.createdBy);
        holder.photoDatetime.setText(photoCard.photoDatetime);
    }

    @Override
    public int getItemCount() {
        return photoCards.size();
    }

    public class photoCardViewHolder extends RecyclerView.ViewHolder {
        public ImageView photo;
        public TextView photoText, createdBy, photoDatetime;

        public photoCardViewHolder(View view) {
            super(view);
            photo = (ImageView) view.findViewById(R.id.photoCardImage);
            photoText = (TextView) view.findViewById(R.id.photoCardText);
            createdBy = (TextView) view.findViewById(R.id.photoCardCreatedBy);
            photoDatetime = (TextView) view.findViewById(R.id.photoCardDatetime);
        }
    }
}
