/*
 * Plays a streamed video. It sets the action bar title through the host EventAppActivity and shows
 * a spinner while loading. It then attaches playback controls, hands the VideoView the URL from
 * its arguments, and starts playback once the stream is prepared. The host activity must be an
 * EventAppActivity, and the fragment must be created with an arguments bundle.
 */
package nl.gartelix.eventapp.Video;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.R;

/**
 * Fragment that plays the video from the "videoURL" argument under the "videoTitle" title
 */
public class VideoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View videoLayout = inflater.inflate(R.layout.fragment_video, container, false);

        // Both "videoTitle" and "videoURL" are read from this bundle, so it must hold them when
        // the fragment is created.
        Bundle args = getArguments();
        ((EventAppActivity) getActivity()).setActionBarTitle(args.getString("videoTitle"), true);

        final ProgressBar progressBar = (ProgressBar) videoLayout.findViewById(R.id.progressBar);
        // The spinner stays visible until onPrepared hides it.
        progressBar.setVisibility(View.VISIBLE);

        final VideoView videoView = (VideoView) videoLayout.findViewById(R.id.videoView);

        // play, pause and seek controls on top of the video
        MediaController mediaController = new MediaController(getActivity());
        // Anchoring to the VideoView places the controls over the video.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        videoView.setVideoURI(Uri.parse(args.getString("videoURL")));
        // Playback starts once the stream is ready.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                progressBar.setVisibility(View.GONE);
                videoView.start();
            }
        });
        // Focus goes to the video so its controls receive key events.
        videoView.requestFocus();

        return videoLayout;
    }
}
