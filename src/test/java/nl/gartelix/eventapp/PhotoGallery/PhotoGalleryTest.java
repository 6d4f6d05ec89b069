/*
 * Robolectric tests for a sub event's photo gallery. The first test adds a camera photo with a
 * description and checks it as a gallery card and as a timeline entry. The second picks images
 * through content URIs: ones that can't be read show the unknown-error snackbar, and a readable
 * 3000x2000 file reaches the backend at 1500x1000. The third leaves the gallery while the server
 * is stopped. The pick and cloudPhoto helpers work as a pair: cloudPhoto sets what the content
 * resolver returns for a URI, and pick hands that URI back as the chooser's result.
 */
package nl.gartelix.eventapp.PhotoGallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import nl.gartelix.eventapp.AppTestBase;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Hoofdmenu.MainMenuFragment;
import nl.gartelix.eventapp.Media.ChooseImageFragment;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.SubEvents.SubEventsTest;
import nl.gartelix.eventapp.Timeline.TimelineFragment;

public class PhotoGalleryTest extends AppTestBase {

    @Test
    public void aPhotoFromTheCameraShowsInTheGalleryAndTheTimeline() {
        EventAppActivity app = login("BRAM1000");
        // Both permissions are granted on the shadow application before the camera or gallery
        // buttons are used.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SubEventsTest.chooseSubEvent(app, "Workshop Day");
        ((ListView) app.findViewById(R.id.list)).performItemClick(null, 6, 0);
        // The message view is the empty-gallery hint, so seeing it visible shows the gallery
        // loaded with no photos before one is added.
        View empty = waitForFragment(app, PhotoGallery.class).getView().findViewById(R.id.message_TextView);
        waitFor("the empty gallery", () -> empty.getVisibility() == View.VISIBLE);

        app.findViewById(R.id.floatingActionButton).performClick();
        waitForFragment(app, ChooseImageFragment.class);
        // performClick does nothing on a view without a listener, so the test waits until the
        // fragment has attached one.
        waitFor("the camera button", () -> app.findViewById(R.id.maakfoto).hasOnClickListeners());
        app.findViewById(R.id.maakfoto).performClick();
        // The shadow activity records startActivityForResult instead of launching anything, and
        // hands back the intent the app sent.
        Intent camera = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The result carries an 8x8 bitmap in the "data" extra, the form an ACTION_IMAGE_CAPTURE
        // result takes when no output file is given.
        shadowOf(app).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // The camera result opens a preview dialog; the description typed here must come back as
        // the card text and as the timeline content.
        Dialog preview = ShadowDialog.getLatestDialog();
        ((TextView) preview.findViewById(R.id.addDescription)).setText("Our workshop table");
        preview.findViewById(R.id.btnDone).performClick();

        RecyclerView cards = (RecyclerView) waitForFragment(app, PhotoGallery.class).getView().findViewById(R.id.list_of_cards);
        // Exactly one child means the gallery went from empty to one card.
        waitFor("the new photo", () -> cards.getChildCount() == 1);
        assertEquals("Our workshop table", text(cards, R.id.photoCardText));
        assertEquals("Bram Jansen", text(cards, R.id.photoCardCreatedBy));
        // Tapping the card image must open a dialog holding the full preview image.
        cards.getChildAt(0).findViewById(R.id.photoCardImage).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.iv_preview_image));

        app.findViewById(R.id.tab_timeline).performClick();
        RecyclerView timeline = (RecyclerView) waitForFragment(app, TimelineFragment.class).getView().findViewById(R.id.timelineList);
        waitFor("the timeline", () -> timeline.getChildCount() > 0);
        // The timeline row's user line is the creator's name, " - ", then the added_new_image
        // string.
        assertEquals("Bram Jansen - " + app.getString(R.string.added_new_image), text(timeline, R.id.usernameTxt));
        assertEquals("Our workshop table", text(timeline, R.id.contentTxt));
    }

    @Test
    public void aPickedPhotoIsSentAtScreenSizeAndOneThatCantBeReadShowsAMessage() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: a missing file decodes to no bitmap
        File photo = File.createTempFile("IMG_0001", ".png");
        photo.deleteOnExit();
        // The 3000x2000 source is checked later against a 1500x1000 upload: both sides halved,
        // keeping the 3:2 ratio.
        ImageIO.write(new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "png", photo);
        EventAppActivity app = login("BRAM1000");
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SubEventsTest.chooseSubEvent(app, "Workshop Day");
        ((ListView) app.findViewById(R.id.list)).performItemClick(null, 6, 0);
        waitForFragment(app, PhotoGallery.class);
        app.findViewById(R.id.floatingActionButton).performClick();
        waitForFragment(app, ChooseImageFragment.class);
        waitFor("the gallery button", () -> app.findViewById(R.id.kiesfoto).hasOnClickListeners());

        // a photo the media store no longer has, one from a provider without the file column, and a cloud photo
        pick(app, Uri.parse("content://media/external/images/media/7"));
        // No cursor is set for this media URI on the shadow resolver, so the app can't read it and
        // must show the unknown-error snackbar.
        waitForSnackbar(app, app.getString(R.string.error_Unknown));
        // Both cloudPhoto calls use the same URI, so each replaces the cursor before its pick.
        // This one has only a display-name column, and the next one has a file path that doesn't
        // exist.
        pick(app, cloudPhoto(app, "_display_name", "IMG_0002.jpg"));
        pick(app, cloudPhoto(app, MediaStore.Images.ImageColumns.DATA, "/storage/emulated/0/Cloud/IMG_0002.jpg"));
        waitForSnackbar(app, app.getString(R.string.error_Unknown));
        // After the failed picks the chooser fragment must still be on screen, so a further pick
        // can follow.
        waitForFragment(app, ChooseImageFragment.class);

        // This time the data column holds the real temp file's path, so decoding succeeds and the
        // preview dialog opens.
        pick(app, cloudPhoto(app, MediaStore.Images.ImageColumns.DATA, photo.getPath()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDone).performClick();
        waitForRequests();
        // The files address is derived from the API base URL by swapping "sb/" for "files/"; the
        // stored upload is read back from there.
        String files = app.getString(R.string.SBAPI_BaseURL).replace("sb/", "files/");
        BufferedImage sent = ImageIO.read(new URL(files + "upload-1.png"));
        // Width and height are compared as one string, so a failure shows both sizes at once.
        assertEquals("1500x1000", sent.getWidth() + "x" + sent.getHeight());
    }

    @Test
    public void leavingTheGalleryBeforeAnUnreachableServerAnswersKeepsTheAppRunning() {
        EventAppActivity app = login("BRAM1000");
        SubEventsTest.chooseSubEvent(app, "Workshop Day");
        // With the backend stopped, the gallery request opened next gets no answer.
        backend.stop();
        ((ListView) app.findViewById(R.id.list)).performItemClick(null, 6, 0);
        leaveBeforeTheAnswer(app);
        waitForRequests();
        // Ending on the main menu after all requests have finished shows that the late failure did
        // not stop the app.
        waitForFragment(app, MainMenuFragment.class);
    }

    /**
     * Registers a one-row, one-column cursor for a fixed content URI. A later call replaces the
     * cursor for that same URI, so the last call decides which column the app finds.
     */
    private static Uri cloudPhoto(EventAppActivity app, String column, String value) {
        Uri uri = Uri.parse("content://nl.example.cloud/photos/2");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(column));
        cursor.setResults(new Object[][] {{value}});
        shadowOf(app.getContentResolver()).setCursor(uri, cursor);
        return uri;
    }

    /**
     * Clicks the gallery button, takes the intent it started, and answers it with RESULT_OK and
     * the given URI as data.
     */
    private static void pick(EventAppActivity app, Uri uri) {
        app.findViewById(R.id.kiesfoto).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Reads only the first row; each list checked here holds a single row at that point.
     */
    private static String text(RecyclerView list, int id) {
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }
}
