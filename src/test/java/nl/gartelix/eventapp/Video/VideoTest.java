/*
 * Opens the video list from the options menu and taps the second of its two rows. It then checks
 * that the VideoFragment shown puts that video's title in the action bar and gives its VideoView
 * the expected URI.
 */
package nl.gartelix.eventapp.Video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.VideoView;

import org.junit.Test;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.R;

public class VideoTest extends AppTestBase {

    @Test
    public void aTappedVideoOfTheListPlaysUnderItsTitle() {
        EventAppActivity app = login("ANNA1000");
        shadowOf(app).clickMenuItem(R.id.action_videos);
        ListView list = (ListView) waitForFragment(app, VideoListFragment.class).getView().findViewById(R.id.theVideoList);
        assertEquals("Videos", app.getSupportActionBar().getTitle());
        // Waits for exactly two row views, so that index 1 exists before the tap.
        waitFor("the rows", () -> list.getChildCount() == 2);

        list.getChildAt(1).performClick();
        VideoView video = (VideoView) waitForFragment(app, VideoFragment.class).getView().findViewById(R.id.videoView);
        // The expected title keeps its trailing space.
        assertEquals("test2 ", app.getSupportActionBar().getTitle());
        assertEquals("http://clips.vorwaerts-gmbh.de/VfE_html5.mp4", shadowOf(video).getVideoURIString());
    }
}
