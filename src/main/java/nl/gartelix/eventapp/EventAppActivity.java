package nl.gartelix.eventapp;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import nl.gartelix.eventapp.API.ProcuriosAPIHandle;
import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.AvailableEvents.AvailableEventsFragment;
import nl.gartelix.eventapp.Barcode.BarcodeFragment;
import nl.gartelix.eventapp.Hoofdmenu.MainMenuFragment;
import nl.gartelix.eventapp.Members.VAZOAanhetWerkFragment;
import nl.gartelix.eventapp.Model.Event;
import nl.gartelix.eventapp.Model.User;
import nl.gartelix.eventapp.Networking.ChatsOverzichtFragment;
import nl.gartelix.eventapp.Networking.NetworkingFragment;
import nl.gartelix.eventapp.PollSurvey.PollSurveyFragment;
import nl.gartelix.eventapp.QR.QRFragment;
import nl.gartelix.eventapp.Settings.SettingsFragment;
import nl.gartelix.eventapp.SubEvents.SubEventsFragment;
import nl.gartelix.eventapp.Timeline.TimelineFragment;
import nl.gartelix.eventapp.Utils.APIHelper;
import nl.gartelix.eventapp.Utils.Helper;
import nl.gartelix.eventapp.Video.VideoListFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity after login: the screens of the event in R.id.fragmentContainer, chosen through the
 * bottom bar (home, timeline, networking, chats, events) and the options menu.
 */
public class EventAppActivity extends AppCompatActivity implements MainMenuFragment.Callback {

    /**
     * Set when a screen was opened straight after another one (a programme of one day), so back
     * pops both. It is cleared by that back press.
     */
    public static boolean popTwoFragments = false;

    private BottomBar bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_app);

        bottomBar = (BottomBar) findViewById(R.id.bottom_navigation);

        final User user = Helper.getLoggedInUser();
        Global.communityEventTicketCode = user.ticketCode;

        // Loads the current event, in a community app also Global.mainEvent. The screens read
        // Global.event, so the tabs are set up only once the reply has been handled.
        APIHelper.getEventInfo(this);
        runAfterEventInfo(new Runnable() {
            @Override
            public void run() {
                readBackSubEvent(user);

                setActionbarColor();

                // The bottom bar tells the listener of the current tab at once, which opens home.
                bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
                    @Override
                    public void onTabSelected(@IdRes int tabId) {
                        openTab(tabId);
                    }
                });
                setupBottomBar();
            }
        });
    }

    /**
     * AsyncTasks run one after another, so this task ends after the reply of every request started
     * before it (such as APIHelper.getEventInfo) has been handled.
     */
    private void runAfterEventInfo(final Runnable runnable) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                runnable.run();
            }
        }.execute();
    }

    /**
     * SubEventsFragment stores the chosen sub event under "Event" and its id in user.eventID. When
     * the user's event is not the community event and an event is stored, the app starts in that
     * sub event again, as SubEventsFragment.getNewEvent sets it. The sub event's own ticket code is
     * not stored, so the user's ticket code stands in for it.
     */
    private void readBackSubEvent(User user) {
        String eventString = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("Event", null);
        String communityEventID = "" + getResources().getInteger(R.integer.communityEventID);

        if (!Global.isSubEvent && eventString != null && user.eventID != null && !user.eventID.equals(communityEventID)) {
            Gson eventGson = new Gson();
            Global.event = eventGson.fromJson(eventString, Event.class);
            Global.isSubEvent = true;
            Global.subEventID = user.eventID;
            Global.subEventTicketCode = user.ticketCode;

            //Haal de event informatie van de sub event opnieuw op
            APIHelper.getEventInfo(this);
        }
    }

    /**
     * A tab starts a new stack: the screens opened from the previous tab are dropped.
     */
    private void openTab(@IdRes int tabId) {
        Fragment fragment;
        switch (tabId) {
            case R.id.tab_timeline:
                fragment = new TimelineFragment();
                break;
            case R.id.tab_networking:
                fragment = new NetworkingFragment();
                break;
            case R.id.tab_chats:
                fragment = new ChatsOverzichtFragment();
                break;
            case R.id.tab_events:
                if (Global.isSubEvent) {
                    // Leaves the sub event and lists the events again. It pops its own back-stack
                    // entry and puts the list above the home, so Back shows the home.
                    openTab(R.id.tab_home);
                    openFragment(new SubEventsFragment().setNavigateToSubEvents());
                    return;
                } else {
                    fragment = new SubEventsFragment();
                }
                break;
            default:
                MainMenuFragment mainMenuFragment = new MainMenuFragment();
                mainMenuFragment.RegisterCallback(this);
                fragment = mainMenuFragment;
                break;
        }

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        popTwoFragments = false;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainer, fragment);
        fragmentTransaction.commit();
    }

    private void openFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainer, fragment);
        // add it so you can reverse the action by tapping back
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Opens the screen of the tapped item of the menu that MainMenuFragment shows.
     */
    @Override
    public void openSubFragment(int position) {
        if (Global.isSubEvent) {
            openFragment(HoofdMenuGlobals.subEventMenu.get(position).fragment);
        } else {
            openFragment(HoofdMenuGlobals.mainMenuList.get(position).fragment);
        }
    }

    /**
     * Shows the home of the sub event that SubEventsFragment has just made the current event.
     */
    public void selectItemFromSubEventsFragment() {
        setActionbarColor();
        setupBottomBar();
        bottomBar.selectTabAtPosition(0);
    }

    public void setActionBarTitle(String title, boolean showBack) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(showBack);
    }

    public void setActionbarColor() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(Global.event.primaireColor)));
    }

    /**
     * Sets the badges of the bottom bar for the current event: new timeline entries on tab 1 and
     * unread chat messages on tab 3. Global.doneLoadingRefresh is false while a refresh is loading,
     * and then no new one starts.
     */
    public void setupBottomBar() {
        if (Global.doneLoadingRefresh) {
            Global.doneLoadingRefresh = false;
            getTimelineCount();
        }
    }

    private void getTimelineCount() {
        String lastLookedAtTimeline = getSharedPreferences("mysettings", Context.MODE_PRIVATE).getString("lastLookedAtTimeline", "");

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("eventcode", Helper.getCurrentEventID());
        builder.appendQueryParameter("datetime", lastLookedAtTimeline);
        String queryString = builder.build().getEncodedQuery();

        SbApiHandle sbApiHandler = new SbApiHandle();
        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onError(SbApiHandle.errorCode e) {
                System.out.println("timeline count error: " + e);
                Global.doneLoadingRefresh = true;
            }

            @Override
            public void onError(SbApiHandle.errorCode e, String ApiMessage) {
                System.out.println("timeline count error: " + ApiMessage);
                Global.doneLoadingRefresh = true;
            }

            @Override
            public void onResult(String result) {
                try {
                    int count = new JSONObject(result).getInt("result");
                    Helper.setBadgeBottomBar(count, 1, getWindow().getDecorView());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                getUnreadMessages();
            }
        });
        sbApiHandler.execute(Global.SBAPI_TimeLineCount, queryString);
    }

    private void getUnreadMessages() {
        String requestString = Global.ProcuriosAPI_GetUnreadMessages + Helper.getCurrentTicketCode() + Global.ProcuriosAPI_GetUnreadMessagesSecond;

        ProcuriosAPIHandle apiHandle = new ProcuriosAPIHandle();
        apiHandle.RegisterCallback(new ProcuriosAPIHandle.Callback() {
            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e) {
                System.out.println("unread messages error: " + e);
                Global.doneLoadingRefresh = true;
            }

            @Override
            public void onError(ProcuriosAPIHandle.procuriosErrorCode e, String ApiMessage) {
                System.out.println("unread messages error: " + ApiMessage);
                Global.doneLoadingRefresh = true;
            }

            @Override
            public void onResult(String result) {
                try {
                    int count = new JSONObject(result).getJSONArray("messages").length();
                    Helper.setBadgeBottomBar(count, 3, getWindow().getDecorView());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                Global.doneLoadingRefresh = true;
            }
        });
        apiHandle.execute(requestString);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The calendar item is left to ProgramItemFragment, which shows it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    onBackPressed();
                }
                return true;
            case R.id.action_edit:
                openFragment(new SettingsFragment());
                return true;
            case R.id.action_available_events:
                openFragment(new AvailableEventsFragment().cameFromMain());
                return true;
            case R.id.action_barcode:
                openFragment(new BarcodeFragment());
                return true;
            case R.id.action_polls:
                openFragment(new PollSurveyFragment());
                return true;
            case R.id.action_qr:
                openFragment(new QRFragment());
                return true;
            case R.id.action_members:
                openFragment(new VAZOAanhetWerkFragment());
                return true;
            case R.id.action_videos:
                openFragment(new VideoListFragment());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        if (popTwoFragments) {
            popTwoFragments = false;
            fragmentManager.popBackStack();
            fragmentManager.popBackStack();
        } else if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
