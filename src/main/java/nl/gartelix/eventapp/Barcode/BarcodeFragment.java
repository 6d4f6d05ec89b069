/*
 * Shows the logged-in user's ticket barcode and, when one exists, a parking barcode, with the
 * screen forced to full brightness. onCreateView saves the window's current brightness, raises it
 * to maximum, binds the views and wires a segmented toggle that swaps the visible image and the
 * shown code. onActivityCreated asks the API for the codes by the user's ticket code. Its callback
 * parses the JSON reply, stores the codes in fields the toggle reads later, and loads both images
 * through Glide, rotated a quarter turn. onDestroy writes the saved brightness back.
 */
package nl.gartelix.eventapp.Barcode;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.crashlytics.android.Crashlytics;

import info.hoang8f.android.segmented.SegmentedGroup;

import nl.gartelix.eventapp.API.ProcuriosAPIHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeFragment extends Fragment {
    private ImageView BarcodeImageHolder;
    private ImageView ParkingBarcodeImageHolder;
    private TextView BarcodeNumber;
    private ProgressBar progressBar;
    private CoordinatorLayout coordinatorLayout;
    private User user;
    /**
     * Filled only by onResult; if the toggle is used before the reply arrives, the text is set to
     * null.
     */
    private String barcodeEvent;
    private String parkeerCodeEvent;
    /**
     * Window brightness as it was before onCreateView raised it; onDestroy restores this value.
     */
    private float brightness;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_barcode, container,
                false);

        // Set actionbar title
        ((EventAppActivity) getActivity()).setActionBarTitle(
                getString(R.string.barcode), true);

        // onActivityCreated dereferences user.ticketCode, so a logged-in user is expected here.
        user = Helper.getLoggedInUser();

        // Set max brightness
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        // Saved before overwriting; a negative value such as BRIGHTNESS_OVERRIDE_NONE means the
        // window follows the system setting, and restoring it returns to that.
        brightness = layout.screenBrightness;
        // screenBrightness runs from 0 to 1, so 1F is the brightest the window can request.
        layout.screenBrightness = 1F;
        // Editing the params object alone does not change the window; the change applies only when
        // the params are set back.
        window.setAttributes(layout);

        BarcodeImageHolder = (ImageView) rootView.findViewById(R.id.img);
        ParkingBarcodeImageHolder = (ImageView) rootView.findViewById(R.id.parking);
        BarcodeNumber = (TextView) rootView.findViewById(R.id.barcodenummer);
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinatorLayoutBarcode);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        SegmentedGroup segmented2 = (SegmentedGroup) rootView.findViewById(R.id.segmented2);
        segmented2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // button21 selects the ticket barcode and button22 the parking barcode; each
                // branch hides the other image so only one is ever visible.
                if (checkedId == R.id.button21) {
                    ParkingBarcodeImageHolder.setVisibility(View.GONE);
                    BarcodeImageHolder.setVisibility(View.VISIBLE);
                    BarcodeNumber.setText(barcodeEvent);
                } else if (checkedId == R.id.button22) {
                    ParkingBarcodeImageHolder.setVisibility(View.VISIBLE);
                    BarcodeImageHolder.setVisibility(View.GONE);
                    BarcodeNumber.setText(parkeerCodeEvent);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        ProcuriosAPIHandle APIHandle = new ProcuriosAPIHandle();

        // Path for the API handle, e.g. ticket code "ABC" gives "barcode/ticket_code/ABC".
        String requestString = "barcode/ticket_code/" + user.ticketCode;
        // The callback is registered before execute is called further down, so the reply has a
        // receiver.
        APIHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                // getString and Snackbar can throw if the fragment has left its activity by the
                // time the error arrives; the exception is logged instead of crashing.
                try {
                    progressBar.setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayout,
                            getString(R.string.error_Unknown),
                            Snackbar.LENGTH_LONG).show();

                } catch (Exception err) {
                    err.printStackTrace();
                    Crashlytics.logException(err);
                }
            }

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage) {
                progressBar.setVisibility(View.GONE);
                Snackbar.make(coordinatorLayout, ApiMessage,
                        Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onResult(String result) {
                // The reply can arrive after the fragment has detached; with no activity there is
                // no context for getString or Glide, so all UI work is skipped.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject jObj = new JSONObject(result);

                    // getString throws JSONException when the key is absent, which jumps to the
                    // catch; the progress bar is hidden after the catch either way.
                    barcodeEvent = jObj.getString("barcode");
                    user.barCode = barcodeEvent;

                    BarcodeNumber.setText(user.barCode);

                    // Resource prefix plus code plus fixed query, e.g. code 12345 gives the prefix
                    // followed by "12345&size=100&codetype=code128".
                    String barcodeImageUrl = getString(R.string.BarcodeImageURL)
                            + user.barCode + "&size=100&codetype=code128";
                    System.out.println("url:" + barcodeImageUrl);
                    // Uses the application context for the load and RotateTransformation to turn
                    // the bitmap by 90 degrees before it is placed in the view.
                    Glide.with(getActivity().getApplicationContext())
                            .load(barcodeImageUrl).asBitmap().centerCrop()
                            .transform(new RotateTransformation(getActivity().getApplicationContext(), 90))
                            .into(BarcodeImageHolder);

                    // org.json returns the text "null" for a JSON null value, which is why the
                    // check compares against that string as well as real null.
                    parkeerCodeEvent = jObj.getString("parkingBarcode");
                    if (parkeerCodeEvent != null && !parkeerCodeEvent.equals("null")) {
                        String parkeerBarcodeImageUrl = getString(R.string.BarcodeImageURL)
                                + parkeerCodeEvent + "&size=100&codetype=code128";

                        Glide.with(getActivity().getApplicationContext())
                                .load(parkeerBarcodeImageUrl).asBitmap().centerCrop()
                                .transform(new RotateTransformation(getActivity().getApplicationContext(), 90))
                                .into(ParkingBarcodeImageHolder);
                    } else {
                        // No parking code, so the toggle is hidden and only the ticket barcode
                        // stays reachable; it is looked up through the activity because the root
                        // view is not kept.
                        SegmentedGroup segmented2 = (SegmentedGroup) getActivity().findViewById(R.id.segmented2);
                        segmented2.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    Crashlytics.logException(e);
                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        APIHandle.execute(requestString);
    }

    @Override
    public void onDestroy() {
        // Reset screen brightness
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        // Puts back the value saved in onCreateView, so leaving the screen ends the forced maximum
        // brightness.
        layout.screenBrightness = brightness;
        window.setAttributes(layout);
        super.onDestroy();
    }

    /**
     * Glide transformation that rotates the loaded bitmap by a fixed angle with a Matrix; outWidth
     * and outHeight are ignored, and at 90 degrees width and height swap, e.g. 300x100 becomes
     * 100x300.
     */
    public class RotateTransformation extends BitmapTransformation {

        private float rotateRotationAngle = 0f;

        public RotateTransformation(Context context, float rotateRotationAngle) {
            super(context);

            this.rotateRotationAngle = rotateRotationAngle;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            Matrix matrix = new Matrix();

            matrix.postRotate(rotateRotationAngle);

            // The final true enables filtering so the rotated pixels are smoothed; a new bitmap is
            // created rather than taken from the pool.
            return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
        }

        @Override
        public String getId() {
            // Glide uses this id in its cache key, so each angle is cached separately, e.g. 90
            // gives "rotate90.0".
            return "rotate" + rotateRotationAngle;
        }
    }
}
