/*
 * Shows the photo gallery for the current ticket code and lets the user add a photo to it.
 * onCreateView builds the list, requests the gallery from the API, and fills the shared photoCards
 * list that the RecyclerView adapter wraps once the result arrives. The floating button opens
 * ChooseImageFragment, whose callback hands back a Base64 image; depending on a resource flag it
 * is uploaded at once or after a preview dialog asks for a description. addPhotoAPI posts it, and
 * a successful upload triggers updateTimeline, a second request to a different API handle.
 * formatDate turns each photo's timestamp into relative text such as a count of minutes or days.
 */
package nl.gartelix.eventapp.PhotoGallery;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import nl.gartelix.eventapp.API.ProcuriosAPIHandle;
import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.Media.ChooseImageFragment;
import nl.gartelix.eventapp.Model.PhotoCard;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoGallery extends Fragment {
    private CoordinatorLayout coordinatorLayout;
    private ProgressBar progressBar;
    private PhotoCardViewAdapter photoCardViewAdapter;
    /**
     * The same list instance is given to the adapter, so onResult only has to add cards and call
     * notifyDataSetChanged for them to appear.
     */
    private ArrayList<PhotoCard> photoCards;
    /**
     * Made visible only when a fetch succeeds with zero photos.
     */
    private TextView messageTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View photoGalleryView = inflater.inflate(R.layout.fragment_photo_gallery, container, false);

        ((EventAppActivity) getActivity()).setActionBarTitle(getString(R.string.title_photogallery_fragment), true);

        coordinatorLayout = (CoordinatorLayout) photoGalleryView.findViewById(R.id.coordinatedLayoutPhotoGallery);

        messageTextView = (TextView) photoGalleryView.findViewById(R.id.message_TextView);
        progressBar = (ProgressBar) photoGalleryView.findViewById(R.id.progressBar);
        RecyclerView listOfCards = (RecyclerView) photoGalleryView.findViewById(R.id.list_of_cards);

        photoCards = new ArrayList<>();

        // Gallery path is photo_gallery/ticket_code/ followed by the current ticket code; the
        // upload path in addPhotoAPI adds /add to the same prefix.
        String requestString = "photo_gallery/ticket_code/";
        requestString += Helper.getCurrentTicketCode();

        FloatingActionButton floatingActionButton = (FloatingActionButton) photoGalleryView.findViewById(R.id.floatingActionButton);

        //On click of the floating button open a fragment to pick an image.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                // Adding to the back stack is what lets popBackStack in the dialog handlers remove
                // the chooser and return to this gallery.
                FragmentTransaction fragmentTransaction = fm.beginTransaction().addToBackStack(null);
                ChooseImageFragment chooseImageFragment = new ChooseImageFragment();
                fragmentTransaction.replace(R.id.fragmentContainer, chooseImageFragment);
                fragmentTransaction.commit();
                chooseImageFragment.RegisterCallback(new ChooseImageFragment.Callback() {

                    // Leaving goBack empty means backing out of the chooser triggers nothing here.
                    @Override
                    public void goBack() {

                    }

                    @Override
                    public void returnImage(final String imageBase64) {

                        // The addDescriptionToImage flag picks the path. When false, the image is
                        // uploaded at once with only photoSource. When true, a preview dialog runs
                        // first and the upload waits for its Done button.
                        if (!getResources().getBoolean(R.bool.addDescriptionToImage)) {
                            JSONObject subpostMessage = new JSONObject();
                            try {
                                // If put throws, the exception is logged and the object is still
                                // uploaded, possibly without the photoSource key.
                                subpostMessage.put("photoSource", imageBase64);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                            addPhotoAPI(subpostMessage);
                        } else {

                            // The decoded bytes only feed the preview; the upload still sends the
                            // Base64 string.
                            byte[] decodedBytes = Base64.decode(imageBase64, Base64.DEFAULT);
                            // The dialog is cancelable, so the back key can dismiss it. In that
                            // case, as with Close, nothing is uploaded.
                            final Dialog nagDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                            nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            nagDialog.setCancelable(true);
                            nagDialog.setContentView(R.layout.fragment_show_image_get_description);
                            Button btnClose = (Button) nagDialog.findViewById(R.id.btnIvClose);
                            Button btnDone = (Button) nagDialog.findViewById(R.id.btnDone);
                            ImageView ivPreview = (ImageView) nagDialog.findViewById(R.id.iv_preview_image);
                            final EditText editText = (EditText) nagDialog.findViewById(R.id.addDescription);
                            // Glide loads the raw bytes; if they cannot be decoded as an image,
                            // the launcher icon is shown instead.
                            Glide.with(getActivity().getApplicationContext()).load(decodedBytes).error(R.drawable.ic_launcher).into(ivPreview);
                            btnDone.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    String description = editText.getText().toString();

                                    JSONObject subpostMessage = new JSONObject();
                                    try {
                                        subpostMessage.put("photoSource", imageBase64);

                                        // An empty description leaves out the photoText key
                                        // entirely. Any other text, even only spaces, is sent as
                                        // typed.
                                        if (!description.equals("")) {
                                            subpostMessage.put("photoText", description);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Crashlytics.logException(e);
                                    }
                                    addPhotoAPI(subpostMessage);

                                    // addPhotoAPI has already started the upload. Dismissing and
                                    // popping the chooser does not wait for its result.
                                    nagDialog.dismiss();
                                    getFragmentManager().popBackStack();
                                }
                            });
                            // Close discards the picked image and leaves the chooser as well.
                            btnClose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    nagDialog.dismiss();
                                    getFragmentManager().popBackStack();
                                }
                            });
                            nagDialog.show();
                        }
                    }
                });
            }
        });

        //Get all the photo gallery photos from the API and show them.

        ProcuriosAPIHandle procuriosAPIHandle = new ProcuriosAPIHandle();
        procuriosAPIHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                // A null activity means the fragment is detached; getString and the views would
                // then be unusable, so the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResult(String result) {
                // This callback reads photoCardViewAdapter, which is only assigned further down
                // this method, so it must not run before onCreateView reaches setAdapter.
                if (getActivity() == null) {
                    return;
                }
                try {
                    // The outer catch handles a body that is not JSON at all. Only the inner
                    // catch, for a missing photos array or a bad entry, refreshes the adapter so
                    // cards parsed so far are kept.
                    JSONObject jsonResult = new JSONObject(result);

                    System.out.println("Photogalery: " + jsonResult.toString());

                    try {
                        JSONArray jsonPhotosArray = jsonResult.getJSONArray("photos");

                        for (int i = 0; i < jsonPhotosArray.length(); i++) {
                            PhotoCard photoCard = new PhotoCard();
                            JSONObject photoObject = jsonPhotosArray.getJSONObject(i);
                            // getString throws when photoUrl or photoCreatedBy is missing, which
                            // ends the loop; the cards added before that are shown, with the error.
                            photoCard.url = photoObject.getString("photoUrl");
                            photoCard.createdBy = photoObject.getString("photoCreatedBy");
                            // optString gives an empty string when photoDatetime is absent;
                            // formatDate cannot parse that and returns an empty string, so the
                            // card shows no time.
                            photoCard.photoDatetime = formatDate(photoObject.optString("photoDatetime"));
                            // A missing photoText becomes an empty string rather than null.
                            photoCard.photoText = photoObject.optString("photoText");

                            photoCards.add(photoCard);
                        }

                        // The empty message is only shown on this success path, not when parsing
                        // fails.
                        if (photoCards.size() == 0) {
                            messageTextView.setVisibility(View.VISIBLE);
                        }

                        //Notify the adapter that there are changes in the adapter
                        photoCardViewAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        photoCardViewAdapter.notifyDataSetChanged();
                        Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
                }

                // The progress bar is hidden after both a successful parse and either parse
                // failure.
                progressBar.setVisibility(View.GONE);
            }
        });
        procuriosAPIHandle.execute(requestString);


        // LinearLayoutManager with its default orientation stacks the cards in a vertical
        // scrolling list.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        listOfCards.setLayoutManager(linearLayoutManager);

        //Create the adapter for the recyclerview.
        photoCardViewAdapter = new PhotoCardViewAdapter(photoCards, getActivity());
        listOfCards.setAdapter(photoCardViewAdapter);

        return photoGalleryView;
    }

    //Upload the photo to the API
    private void addPhotoAPI(JSONObject subpostMessage) {
        // For a ticket code T the upload path is photo_gallery/ticket_code/T/add.
        String requestString = "photo_gallery/ticket_code/";
        requestString += Helper.getCurrentTicketCode();
        requestString += "/add";

        // The whole JSON object becomes one form parameter, photoGalleryData. getEncodedQuery
        // percent-encodes it, so characters in the Base64 data such as plus, slash and equals are
        // escaped.
        Uri.Builder builder = new Uri.Builder().appendQueryParameter("photoGalleryData", subpostMessage.toString());
        String query = builder.build().getEncodedQuery();

        // A fresh handle is built for each upload and given the path and the encoded query.
        savePictureToAPI().execute(requestString, query);
        System.out.println("poppen ofzo");
    }

    /**
     * On success only updateTimeline runs; the gallery list on screen is not reloaded here.
     */
    private ProcuriosAPIHandle savePictureToAPI() {
        ProcuriosAPIHandle apiHandle = new ProcuriosAPIHandle();
        apiHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onResult(String result) {
                updateTimeline();
            }
        });
        return apiHandle;
    }

    //Format the date from the API as the time elapsed since then
    public String formatDate(String date) {
        // The current time is taken before parsing, and every elapsed value is measured from it.
        Date currentDate = new Date();
        Date photoDate = null;
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The API time is read as Europe/Amsterdam local time, so the difference to the device's
        // current instant does not depend on the phone's own time zone.
        format.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Amsterdam"));
        try {
            // A parse failure leaves photoDate null, and the method then returns an empty string.
            photoDate = format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (photoDate == null) {
            return "";
        }
        // Worked example: a difference of 93,784,000 ms gives 1 day with 7,384,000 left, then 2
        // hours with 184,000 left, then 3 minutes and 4 seconds.
        long different = currentDate.getTime() - photoDate.getTime();
        long secondsInMilli = 1000, minutesInMilli = secondsInMilli * 60, hoursInMilli = minutesInMilli * 60, daysInMilli = hoursInMilli * 24;
        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;
        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;
        long elapsedMinutes = different / minutesInMilli;
        long elapsedSeconds = (different % minutesInMilli) / secondsInMilli;
        String formattedDate = "";
        // The branches report only the largest unit whose count is not zero. The 93,784,000 ms
        // example yields 1 followed by day_ago, and its hours and minutes are dropped.
        if (elapsedDays == 0 && elapsedHours == 0 && elapsedMinutes == 0) {
            // An elapsed second count of 1 is raised to 2, while 0 is kept, so 1,500 ms reads 2
            // followed by seconds_ago.
            if (elapsedSeconds == 1) {
                elapsedSeconds += 1;
            }
            formattedDate = elapsedSeconds + " " + MainApplication.getContext().getString(R.string.seconds_ago);
        } else if (elapsedDays == 0 && elapsedHours == 0) {
            formattedDate = elapsedMinutes + "";
            // A count of exactly 1 picks the singular string and anything above picks the plural,
            // so 90,000 ms gives 1 followed by minute_ago. Hours and days below use the same rule.
            if (elapsedMinutes > 1) {
                formattedDate += " " + MainApplication.getContext().getString(R.string.minutes_ago);
            } else {
                formattedDate += " " + MainApplication.getContext().getString(R.string.minute_ago);
            }
        } else if (elapsedDays == 0) {
            formattedDate = elapsedHours + "";
            if (elapsedHours > 1) {
                formattedDate += " " + MainApplication.getContext().getString(R.string.hours_ago);
            } else {
                formattedDate += " " + MainApplication.getContext().getString(R.string.hour_ago);
            }
        } else {
            formattedDate = elapsedDays + "";
            if (elapsedDays > 1) {
                formattedDate += " " + MainApplication.getContext().getString(R.string.days_ago);
            } else {
                formattedDate += " " + MainApplication.getContext().getString(R.string.day_ago);
            }
        }
        return formattedDate;
    }

    /**
     * Sends the ticket code and current event ID as query parameters to addfotototimeline/. Its
     * success result is only printed, and errors show a Snackbar.
     */
    private void updateTimeline() {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("ticketCode", Helper.getCurrentTicketCode());
        builder.appendQueryParameter("subevent", Helper.getCurrentEventID());
        String queryString = builder.build().getEncodedQuery();

        // update the timeline
        SbApiHandle sbApiHandler = new SbApiHandle();
        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                // Same detached-fragment guard as the other handles: a null activity means the
                // error is not shown.
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.error_Unknown), Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onError(SbApiHandle.errorCode e, String ApiMessage) {
                Snackbar.make(coordinatorLayout, ApiMessage, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onResult(String result) {
                System.out.println(" RESULT UPDATE TIMELINE IN SB API:" + result);
            }
        });
        sbApiHandler.execute("addfotototimeline/", queryString);
    }
}
