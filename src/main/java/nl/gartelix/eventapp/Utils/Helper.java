/*
 * Static helpers shared by the screens: network and resource checks, reading the logged-in user
 * from shared preferences, opening chat and video fragments, and showing images and HTML. Several
 * methods read the Global fields and the isCommunityApp and communityEventID resources to decide
 * which event and ticket are current. getCurrentEventID and getCurrentTicketCode both switch on
 * Global.isSubEvent, so they agree only while that flag and the matching Global IDs are set
 * together.
 */
package nl.gartelix.eventapp.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.Model.ChatSession;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.Model.Video;
import nl.gartelix.eventapp.Networking.ChatVensterFragment;
import nl.gartelix.eventapp.R;
import nl.gartelix.eventapp.Video.VideoFragment;

/**
 * Helper klasse met statische methodes bedoeld voor kleine kruidenierswerk.
 */
public class Helper {

    /**
     * The pattern gives a two-digit day, month and year, then 24-hour hours and minutes, separated
     * by '-', a space and ':'.
     */
    public final static String DATE_FORMAT_NOW = "dd-MM-yy HH:mm";
    /**
     * Starts false; setIsMultiEvent can only turn it on, and nothing here turns it off again.
     */
    private static boolean isMultiEvent = false;

    /**
     * controleert of er een internet verbinding is
     */
    public static boolean isOnline(Activity activeActivity) {
        ConnectivityManager cm = (ConnectivityManager) activeActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This returns false when there is no active network, and true for a network that is still
        // connecting.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public static boolean getBoolean(int id) {
        // It uses the application context, so the caller needs no Activity.
        Context context = MainApplication.getContext();
        Resources res = context.getResources();
        return res.getBoolean(id);
    }

    public static int getInteger(int id) {
        Context context = MainApplication.getContext();
        Resources res = context.getResources();
        return res.getInteger(id);
    }

    public static String GetAppVersion(Activity activeActivity) {
        String versionName;
        try {
            PackageInfo pInfo = activeActivity.getPackageManager()
                    .getPackageInfo(activeActivity.getPackageName(), 0);

            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            // If the app's own package cannot be found, the version reported is "1".
            versionName = "1";
        }
        return versionName;
    }

    /**
     * An email is an admin's when it ends with one of the entries (domain suffixes). An empty
     * adminEmails list always gives false, and a null email throws.
     */
    public static boolean isUserAdmin(String email) {
        boolean isAdmin = false;
        for (String admin : Global.adminEmails) {
            if (email.endsWith(admin)) {
                isAdmin = true;
            }
        }
        return isAdmin;
    }


    public static void openChatVenster(ChatSession chatSession, FragmentManager fragmentManager, String senderTicketCode) {
        // replace your framelayout with the new fragment
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ChatVensterFragment chatVensterFragment = new ChatVensterFragment();
        // This sets the ticket code on the caller's ChatSession object before it is parcelled, so
        // the fragment receives it in its arguments.
        chatSession.senderTicketCode = senderTicketCode;
        Bundle args = new Bundle();
        args.putParcelable("chatsessie", chatSession);
        chatVensterFragment.setArguments(args);
        // The fragment replaces whatever is shown in R.id.fragmentContainer, so that container
        // must exist in the current layout.
        fragmentTransaction.replace(R.id.fragmentContainer, chatVensterFragment);
        // add it so you can reverse the action by tapping back
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public static void openEmbeddedVideo(Video video, FragmentManager fragmentManager) {
        // replace your framelayout with the new fragment
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        VideoFragment videoFragment = new VideoFragment();
        Bundle args = new Bundle();
        // VideoFragment reads these two keys, "videoURL" and "videoTitle", from its arguments.
        args.putString("videoURL", video.URL);
        args.putString("videoTitle", video.title);
        videoFragment.setArguments(args);
        fragmentTransaction.replace(R.id.fragmentContainer, videoFragment);
        // add it so you can reverse the action by tapping back
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Loads html into the web view. Base64, because loadData reads any other encoding as
     * URL-encoded: a '#' would end the page and a '%' start an escape.
     */
    public static void loadHtml(WebView webView, String html) {
        webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
    }

    /**
     * setBadge op de bottom navigation bar
     */
    public static void setBadgeBottomBar(int badgeCount, int tabPlek, View view) {
        // The view must contain R.id.bottom_navigation, and tabPlek is the zero-based tab index
        // passed to getTabAtPosition.
        BottomBar bottomNavigationView = (BottomBar) view.findViewById(R.id.bottom_navigation);
        BottomBarTab badgeTab = bottomNavigationView.getTabAtPosition(tabPlek);
        badgeTab.setBadgeCount(badgeCount);
    }

    /**
     * geeft de huidige ingelogde gebruiker terug
     *
     * @return User
     */
    public static User getLoggedInUser() {
        Gson gsonobject = new Gson();
        Context context = MainApplication.getContext();
        // The key "User" in the package-named preferences holds the user as Gson JSON; when it is
        // absent userJson is null, Gson returns null, and so does this method.
        String userJson = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("User", null);
        User loggedinuser = gsonobject.fromJson(userJson, User.class);
        return (loggedinuser);
    }

    public static String getCurrentTicketCode() {
        String ticketcode;
        // A sub-event uses its own ticket code, and otherwise the community event's code is used.
        if (Global.isSubEvent) {
            ticketcode = Global.subEventTicketCode;
        } else {
            ticketcode = Global.communityEventTicketCode;
        }
        return ticketcode;
    }


    /**
     * Als community app en geen subevent gekozen: geef de community eventcode terug.
     * Anders: geef de eventcode van het subevent terug.
     */
    public static String getCurrentEventID() {
        boolean isCommunityApp = isCommunityApp();
        String eventId;

        // In a non-community app the sub-event ID is always used. In a community app it is used
        // only while Global.isSubEvent is true, and otherwise the communityEventID resource is
        // returned as a string.
        if (Global.isSubEvent || !isCommunityApp) eventId = Global.subEventID;
        else {
            eventId = MainApplication.getContext().getResources().getInteger(R.integer.communityEventID) + "";
        }
        return eventId;
    }

    public static boolean isCommunityApp() {
        return MainApplication.getContext().getResources().getBoolean(R.bool.isCommunityApp);
    }


    public static void showImageFullScreen(Activity activeActivity, String imageUrl) {
        // The translucent fullscreen theme with no title lets the preview cover the whole screen.
        final Dialog nagDialog = new Dialog(activeActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nagDialog.setCancelable(true);
        nagDialog.setContentView(R.layout.preview_image);
        Button btnClose = (Button) nagDialog.findViewById(R.id.btnIvClose);
        Button btnShare = (Button) nagDialog.findViewById(R.id.btnDone);
        ImageView ivPreview = (ImageView) nagDialog.findViewById(R.id.iv_preview_image);
        // The layout has a second button that this preview hides, so only closing is offered.
        btnShare.setVisibility(View.GONE);

        // Glide is given the application context, and if the image fails to load it shows
        // ic_launcher.
        Glide.with(activeActivity.getApplicationContext())
                .load(imageUrl)
                .error(R.drawable.ic_launcher)
                .into(ivPreview);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nagDialog.dismiss();
            }
        });
        nagDialog.show();
    }

    public static boolean isMultiEvent() {
        return isMultiEvent;
    }

    public static void setIsMultiEvent() {
        isMultiEvent = true;
    }

    public static String getStringNow() {
        Calendar cal = Calendar.getInstance();
        // A new SimpleDateFormat is made on each call, so no formatter is shared between threads;
        // it uses the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());
    }


}
