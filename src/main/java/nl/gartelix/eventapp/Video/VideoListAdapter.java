package nl.gartelix.eventapp.Video;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import nl.gartelix.eventapp.Model.Video;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

/**
 * This class is responsible for the construction of individual list items in a list view of videos
 */
public class VideoListAdapter extends ArrayAdapter<Video> {

    /**
     * Used both to inflate rows and to reach the fragment manager when a row is clicked.
     */
    private final Activity activity;
    private final ArrayList<Video> videoArrayList;

    /**
     * Constructor for the VideoListAdapter class
     * @param activity The activity where the VideoListAdapter is called from
     * @param videoArrayList The list with videos that need to be presented
     */
    public VideoListAdapter(Activity activity, ArrayList<Video> videoArrayList) {
        // The same list is handed to the superclass, so the adapter's count and get(pos) below
        // always refer to one list.
        super(activity, R.layout.video_list_item, videoArrayList);
        this.activity = activity;
        this.videoArrayList = videoArrayList;
    }

    /**
     * Method called for creating an individual list item for the video list
     * @param pos That position of the list item that needs to be set up
     * @param listItem The layout of the item, which can be reused in case of a LayoutInflater
     * @param parent The parent view in which the list item will be shown
     * @return The adapted view that needs to be shown to the user
     */
    @NonNull
    @Override
    public View getView(int pos, View listItem, @NonNull ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Each call inflates a fresh row, so no listener or image from an earlier row is carried
        // over.
        View rowView = inflater.inflate(R.layout.video_list_item, null, true);

        // Final so the click listener can capture it; pos is always below the list size given to
        // super.
        final Video currentVideo = videoArrayList.get(pos);

        ImageView thumbNailView = (ImageView) rowView.findViewById(R.id.videoThumbnail);

        // The whole row is clickable, not just the thumbnail.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.openEmbeddedVideo(currentVideo, activity.getFragmentManager());
            }
        });



        // Load image from the internet into the thumbNailView using Glide
        Glide.with(activity.getApplicationContext()).load(
                currentVideo.thumbnailURL).into(thumbNailView);


        return rowView;
    }
}
