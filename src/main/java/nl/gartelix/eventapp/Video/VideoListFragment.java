package nl.gartelix.eventapp.Video;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Model.Video;
import nl.gartelix.eventapp.R;

/**
 * Fragment that is responsible for presentating all videos in a list
 */
public class VideoListFragment extends Fragment {
    /**
     * Method called when the fragment is created
     * @param inflater The inflater for this fragment
     * @param container Containers containing this fragment
     * @param savedInstanceState Container for the saved instance state
     * @return View for the VideoListFragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // set the layout for the fragment
        View videoListLayout = inflater.inflate(
                R.layout.fragment_video_list, container, false);


        ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.video) + "s", true);

        System.out.println("ja wel hier hoor");

        // make a pointer to the list in the xml
        ListView listView = (ListView) videoListLayout.findViewById(R.id.theVideoList);

        // a list containing all video objects
        ArrayList<Video> videos = new ArrayList<>();

        // The list is rebuilt every time the view is created, so nothing added later survives the
        // view being recreated.
        videos.add(new Video("http://clips.vorwaerts-gmbh.de/VfE_html5.mp4", "http://imgb.igcdn.nl/88a8a8c7022c436e8126371289755c19/opener/Foto_Gemeente_Tilburg.jpg", "test "));
        videos.add(new Video("http://clips.vorwaerts-gmbh.de/VfE_html5.mp4", "https://ic.tweakimg.net/ext/i/imagenormal/2001590857.jpeg", "test2 "));

        // load the videos into the list view
        VideoListAdapter videoListAdapter = new VideoListAdapter(getActivity(), videos);

        // The adapter keeps this same list; later changes to it only show after
        // notifyDataSetChanged.
        listView.setAdapter(videoListAdapter);

        // Inflated with attachToRoot false, so the fragment manager attaches it to the container
        // itself.
        return videoListLayout;
    }
}
