/*
 * Lets the user take a photo with the camera app or pick one from the gallery, and passes the
 * chosen image to a registered Callback as Base64-encoded PNG text. onCreateView inflates the two
 * image buttons. On Android M and later it first asks for camera and storage permissions through
 * Dexter before PermissionGranted wires their click handlers; on older versions it wires them at
 * once. Each handler starts an activity for a result, and onActivityResult tells the two results
 * apart by request code, decodes a Bitmap and encodes it with bitmapToBase64. The callback must be
 * registered with RegisterCallback before a result arrives.
 */
package nl.gartelix.eventapp.Media;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.ByteArrayOutputStream;
import java.util.List;

import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.R;

public class ChooseImageFragment extends Fragment {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they must
     * differ so each result reaches its own branch.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int PICK_IMAGE = 2;
    /**
     * A picked photo is shown no larger than the screen and sent as decoded, so it is decoded at
     * the largest power-of-two reduction that keeps its longer side at least this many pixels: a
     * 4000x3000 photo becomes 2000x1500, a smaller one stays as it is.
     */
    private static final int BITMAP_MIN_SIDE = 1024;

    private ImageView newPicture;
    private ImageView selectPicture;

    /**
     * Receives the encoded image; it is set only through RegisterCallback.
     */
    private Callback callback;

    /**
     * Anchor view for every Snackbar this fragment shows.
     */
    private CoordinatorLayout coordinatorLayout;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        super.onCreateView(inflater, container, savedInstance);

        View pictureView = inflater.inflate(R.layout.fragment_picture_selection, container, false);
        ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.picture), true);

        coordinatorLayout = (CoordinatorLayout) pictureView
                .findViewById(R.id.coordinatedLayoutPictureSelection);

        newPicture = (ImageView) pictureView.findViewById(R.id.maakfoto);
        selectPicture = (ImageView) pictureView.findViewById(R.id.kiesfoto);

        // Runtime permissions exist only from API 23; below that they are granted at install, so
        // the click handlers are wired directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Dexter.withActivity(getActivity())
                    .withPermissions(Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .withListener(new MultiplePermissionsListener() {
                        // The handlers are wired once the check completes, whatever the report
                        // says about which permissions were granted.
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            PermissionGranted();
                        }
                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                       final PermissionToken token) {
                            // Explains why the permissions are needed. OK resumes the system
                            // request through the token, and the dismiss listener cancels it when
                            // the dialog closes.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.permissions)
                                    .setMessage(R.string.permissions_needed_for_photo)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            token.continuePermissionRequest();
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            token.cancelPermissionRequest();
                                        }
                                    })
                                    .show();
                        }
                    }).check();
        } else {
            PermissionGranted();
        }

        return pictureView;
    }

    /**
     * Attaches the handlers that launch the camera and the gallery. It is reached both from the
     * permission listener and directly on pre-M devices.
     */
    private void PermissionGranted(){
        newPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCameraIntent();
            }
        });

        selectPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPictureIntent();
            }
        });
    }

    /**
     * Both branches hand the image to the callback as Base64 PNG text; a picked image that can't
     * be read shows a message instead. Results with other codes, or not RESULT_OK, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK)
        {
            // Without an EXTRA_OUTPUT URI the camera app returns only a small preview Bitmap in
            // the "data" extra, so this image has a low resolution.
            Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
            String imageCaptureBase64 = bitmapToBase64(imageBitmap);

            callback.returnImage(imageCaptureBase64);
        } else if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK)
        {
            Uri selectedImage = data.getData();

            // The picked URI is turned into a file path because BitmapFactory.decodeFile reads
            // from the file system.
            String realPathFromURI = getRealPathFromURI(selectedImage);

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // The first pass reads only the dimensions without allocating pixels. A file that
            // can't be decoded leaves them at -1, which gives a sample size of 1 below.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(realPathFromURI, bmOptions);
            int longerSide = Math.max(bmOptions.outWidth, bmOptions.outHeight);
            // Worked example: an 8192-pixel side gives 8192 / 1024 = 8 and highestOneBit(8) = 8,
            // so it decodes at 1024. A 3000-pixel side gives 2, decoding at 1500. Anything under
            // 2048 gives 0 or 1, and both become 1.
            bmOptions.inSampleSize = Integer.highestOneBit(Math.max(1, longerSide / BITMAP_MIN_SIDE));
            // This must be reset before the second pass; otherwise decodeFile would again return
            // no bitmap.
            bmOptions.inJustDecodeBounds = false;
            Bitmap imageBitmap = BitmapFactory.decodeFile(realPathFromURI, bmOptions);
            // A path that is missing or can't be read gives no bitmap.
            if (imageBitmap == null)
            {
                Snackbar.make(coordinatorLayout, R.string.error_Unknown, Snackbar.LENGTH_LONG).show();
                return;
            }

            String imageBase64 = bitmapToBase64(imageBitmap);

            callback.returnImage(imageBase64);
        }
    }

    private void openCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // With no app to handle the intent, startActivityForResult throws, and the catch below
            // reports it instead of crashing.
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The exception is logged to Crashlytics as non-fatal and shown to the user as a
            // Snackbar.
            Crashlytics.logException(ex);
            Snackbar.make(coordinatorLayout, R.string.error_open_camera,
                    Snackbar.LENGTH_LONG).show();
        }
    }

    private void openPictureIntent() {
        // ACTION_PICK on the external images collection returns the chosen item's URI in the
        // result data, which onActivityResult resolves to a file path.
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            // Wrapping the intent in a chooser lets the user pick which gallery app handles it,
            // under the given title.
            startActivityForResult(Intent.createChooser(i, getString(R.string.select_photo)), PICK_IMAGE);
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            Snackbar.make(coordinatorLayout, R.string.error_open_gallery,
                    Snackbar.LENGTH_LONG).show();
        }
    }

    public void RegisterCallback(Callback _callback){
        callback = _callback;
    }

    /**
     * Implemented by the host that registers with this fragment; returnImage gets the Base64 PNG
     * text from both result branches.
     */
    public interface Callback{
        void returnImage(String image);

        void goBack();
    }

    /**
     * When the resolver returns no cursor, the URI's own path is used, as for a file URI.
     * Otherwise only the first row's DATA column is read; an empty cursor or one without that
     * column gives null.
     */
    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getActivity().getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            return contentURI.getPath();
        } else {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String filePath = cursor.moveToFirst() && idx != -1 ? cursor.getString(idx) : null;
            cursor.close();
            return filePath;
        }
    }

    private String bitmapToBase64(Bitmap bitmap){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument is ignored and the whole decoded bitmap is
        // encoded.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // Base64.DEFAULT inserts a line break after every 76 output characters, so the text spans
        // several lines.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
}
