package nl.gartelix.eventapp.PhotoGallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Media.ChooseImageFragment;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.SubEvents.SubEventsTest;
import nl.gartelix.eventapp.Timeline.TimelineFragment;

public class PhotoGalleryTest extends AppTestBase {

    @Test
    public void aPhotoFromTheCameraShowsInTheGalleryAndTheTimeline() {
        EventAppActivity app = login("BRAM1000");
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SubEventsTest.chooseSubEvent(app, "Workshop Day");
        ((ListView) app.findViewById(R.id.list)).performItemClick(null, 6, 0);
        View empty = waitForFragment(app, PhotoGallery.class).getView().findViewById(R.id.message_TextView);
        waitFor("the empty gallery", () -> empty.getVisibility() == View.VISIBLE);

        app.findViewById(R.id.floatingActionButton).performClick();
        waitForFragment(app, ChooseImageFragment.class);
        waitFor("the camera button", () -> app.findViewById(R.id.maakfoto).hasOnClickListeners());
        app.findViewById(R.id.maakfoto).performClick();
        Intent camera = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(app).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        Dialog preview = ShadowDialog.getLatestDialog();
        ((TextView) preview.findViewById(R.id.addDescription)).setText("Our workshop table");
        preview.findViewById(R.id.btnDone).performClick();

        RecyclerView cards = (RecyclerView) waitForFragment(app, PhotoGallery.class).getView().findViewById(R.id.list_of_cards);
        waitFor("the new photo", () -> cards.getChildCount() == 1);
        assertEquals("Our workshop table", text(cards, R.id.photoCardText));
        assertEquals("Bram Jansen", text(cards, R.id.photoCardCreatedBy));
        cards.getChildAt(0).findViewById(R.id.photoCardImage).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.iv_preview_image));

        app.findViewById(R.id.tab_timeline).performClick();
        RecyclerView timeline = (RecyclerView) waitForFragment(app, TimelineFragment.class).getView().findViewById(R.id.timelineList);
        waitFor("the timeline", () -> timeline.getChildCount() > 0);
        assertEquals(app.getString(R.string.added_new_image), text(timeline, R.id.usernameTxt));
        assertEquals("Our workshop table", text(timeline, R.id.contentTxt));
    }

    private static String text(RecyclerView list, int id) {
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }
}
