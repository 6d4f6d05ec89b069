/*
 * Shows the details of one Program and lets the user add it to a calendar app. Data enters through
 * setProgramItem, or through the JSON copy in the arguments, into programItem. onCreateView,
 * setWebViewSettings and onCreateOptionsMenu all read that field. The calendar action runs from
 * onOptionsItemSelected to agendaIcalToevoegen, which builds date-time strings, parses them with
 * stringToCalendar and passes the results to addEventToCalendar.
 */
package nl.gartelix.eventapp.Program;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nl.gartelix.eventapp.EventAppActivity;
import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.Model.Program;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Utils.Helper;

/**
 * Detail view of one Program: time, title, HTML content and a round image. A menu action hands the
 * start and end times to a calendar app. setProgramItem must be called before the fragment is
 * created, since both the view and the menu read programItem. It also keeps the item in the
 * arguments, from which onCreate reads it back when the system recreates the fragment.
 */
public class ProgramItemFragment extends Fragment{
    private WebView webView;
    private Program programItem;
    private ImageView imageView;
    private boolean showCalenderIcon = true;
    public void setProgramItem(Program item){
        this.programItem = item;
        Bundle args = new Bundle();
        // The key "programItem" has to match the key that onCreate reads back with Gson.
        args.putString("programItem", new Gson().toJson(item));
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
        super.onCreateView(inflater, container, savedInstance);
        View programmaItemView = inflater.inflate(R.layout.fragment_programma_item, container, false);

        ((EventAppActivity)getActivity()).setActionBarTitle(programItem.title, true);
        webView = (WebView) programmaItemView.findViewById(R.id.webView);
        ProgressBar progressBar = (ProgressBar) programmaItemView.findViewById(R.id.progressBar);
        TextView tijdtext = (TextView) programmaItemView.findViewById(R.id.textView);
        TextView titelTXT = (TextView) programmaItemView.findViewById(R.id.titel);
        imageView = (ImageView) programmaItemView.findViewById(R.id.programItemImageView);
        tijdtext.setText(this.programItem.startTijd);
        titelTXT.setText(this.programItem.title);

        // Requires programItem.content to be non-null, since setWebViewSettings calls replace on
        // it directly.
        setWebViewSettings();


        String imageName = getString(R.string.placholder_programitem);
        // Resolves the placeholder drawable by the name stored in a string resource; getIdentifier
        // returns 0 when no drawable has that name.
        int imageResourcePlaceHolder = MainApplication.getContext().getResources().getIdentifier(imageName, "drawable", MainApplication.getContext().getPackageName());
        // The image is decoded to a 60 by 60 pixel, center-cropped bitmap, and the custom target
        // below then draws it as a circle instead of setting it directly.
        Glide.with(getActivity().getApplicationContext()).load(programItem.imageUrl).asBitmap().placeholder(imageResourcePlaceHolder).override(60, 60).centerCrop().into(new BitmapImageViewTarget(imageView) {
            @Override
            protected void setResource(Bitmap resource) {
                // Glide can deliver the bitmap after the fragment has detached; getActivity() is
                // then null and the getResources call would fail, so the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                imageView.setImageDrawable(circularBitmapDrawable);
            }
        });

        progressBar.setVisibility(View.GONE);

        return programmaItemView;
    }


    private void setWebViewSettings(){
        WebSettings wvsettings = webView.getSettings();
        wvsettings.setDefaultTextEncodingName("utf-8");
        wvsettings.setDefaultFontSize(14);

        // HTML collapses plain newlines, so each one becomes a line break tag: for example "Doors
        // open\nTalk starts" renders on two lines as "Doors open<BR/>Talk starts".
        String htmlContent = programItem.content.replace("\n", "<BR/>");

        Helper.loadHtml(webView, htmlContent);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // programItem is already set when setProgramItem ran on this same instance. After the
        // system recreates the fragment only the arguments remain, so the item is parsed back from
        // its JSON copy.
        if (programItem == null) {
            programItem = new Gson().fromJson(getArguments().getString("programItem"), Program.class);
        }
        // Without this call the framework does not invoke onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Each check compares against the literal text "null", not a Java null. Once one matches,
        // showCalenderIcon stays false for the life of this instance.
        if(programItem.startTijd.equals("null") || programItem.eindTijd.equals("null") || programItem.date.equals("null"))
        {
            showCalenderIcon = false;
        }
        // Assumes the menu already holds an item with id calendar; this fragment inflates no menu
        // of its own, so findItem would return null otherwise.
        MenuItem calendarItem = menu.findItem(R.id.calendar);
        calendarItem.setVisible(showCalenderIcon);
    }

    private void agendaIcalToevoegen() throws ParseException {

        // The date and time are joined with a space to fit the "yyyy-MM-dd HH:mm" pattern in
        // stringToCalendar. Start and end share the same programItem.date, so an end time written
        // past midnight parses to a moment before the start.
        String startdatumtijd = programItem.date + " " + programItem.startTijd;
        Calendar startCal = stringToCalendar(startdatumtijd, TimeZone.getDefault());

        String einddatumtijd = programItem.date + " " + programItem.eindTijd;
        Calendar endCal = stringToCalendar(einddatumtijd, TimeZone.getDefault());
        addEventToCalendar(startCal, endCal, programItem.title);
    }

    public void addEventToCalendar(Calendar startTime, Calendar endTime, String eventTitle)
    {
        // ACTION_EDIT with the calendar event MIME type opens a calendar app's edit screen
        // prefilled with the title and the begin and end times in epoch milliseconds; the user
        // still has to save it. If no app handles the intent, startActivity throws
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", startTime.getTimeInMillis());
        intent.putExtra("allDay", false);
        intent.putExtra("endTime", endTime.getTimeInMillis());
        intent.putExtra("title", eventTitle);
        getActivity().startActivity(intent);
    }

    /**
     * Parses the text in the given zone and returns a Calendar for that instant, in the default
     * zone. SimpleDateFormat is lenient by default, so a time such as "24:30" rolls over into the
     * next day. Text that does not start with the pattern throws ParseException.
     */
    public static Calendar stringToCalendar(String strDate, TimeZone timezone) throws ParseException {
        String FORMAT_DATETIME = "yyyy-MM-dd HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATETIME);
        sdf.setTimeZone(timezone);
        Date date = sdf.parse(strDate);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
    /**
     * Adds the program item to the calendar when the calendar menu item is clicked
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.calendar:
                try {
                    // Returns true only when parsing succeeds and the intent has been started.
                    agendaIcalToevoegen();
                    return true;
                } catch (ParseException e) {
                    // After a ParseException, control falls out of the switch to the super call,
                    // so the selection is reported as not handled.
                    e.printStackTrace();
                }

        }

        return super.onOptionsItemSelected(item);
    }

}
