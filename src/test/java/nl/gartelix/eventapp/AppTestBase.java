package nl.gartelix.eventapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.karumi.dexter.Dexter;

import androidx.test.platform.app.InstrumentationRegistry;

import nl.gartelix.eventapp.Login.LoginActivity;
import nl.gartelix.eventapp.Model.MenuItem;
import standin.StandInBackend;

/**
 * Starts the stand-in backend on the port of the app's settings for every test, and drives the app as its
 * users do: launcher, login, EventAppActivity, screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInBackend backend;

    @Before
    public void startBackend() throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(R.string.SBAPI_BaseURL);
        backend = StandInBackend.start(new URL(base).getPort());
        Global.event = null;
        Global.mainEvent = null;
        Global.communityEventTicketCode = "";
        Global.isSubEvent = false;
        Global.subEventID = "";
        Global.subEventTicketCode = "";
        Global.navigateBackToCommunity = false;
        Global.doneLoadingRefresh = true;
        Global.setRefreshTimer = true;
        Global.loggingInAsIntroducee = false;
        EventAppActivity.popTwoFragments = false;
        // Dexter waits for its permission screen, which Robolectric never runs, so every test starts it anew
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
    }

    @After
    public void stopBackend() {
        waitForRequests();
        backend.stop();
        releaseMenuScreens();
    }

    /**
     * HoofdMenuGlobals keeps one fragment per menu item for the whole process; the activity of this test still
     * holds them, so it is ended here as the system ends it before a new one opens them, and what was typed in
     * them is not brought back.
     */
    private static void releaseMenuScreens() {
        List<MenuItem> items = new ArrayList<>(HoofdMenuGlobals.mainMenuList);
        items.addAll(HoofdMenuGlobals.subEventMenu);
        for (MenuItem item : items) {
            if (item.fragment.getActivity() != null) {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(item.fragment.getActivity());
            }
            ReflectionHelpers.setField(item.fragment, "mSavedViewState", null);
        }
    }

    /** A request to the stand-in as a second client sends it: the path after its host, e.g. "pro/guest_list/...". */
    protected static String post(String path, String body) {
        try {
            String base = RuntimeEnvironment.getApplication().getString(R.string.SBAPI_BaseURL).replace("sb/", "");
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits until the requests under way (they run one after another) have been handled, and then the ones
     * their answers start (the app chains up to two).
     */
    protected static void waitForRequests() {
        for (int round = 0; round < 3; round++) {
            final boolean[] done = {false};
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    done[0] = true;
                }
            }.execute();
            waitFor("the requests under way", () -> done[0] && Global.doneLoadingRefresh);
        }
    }

    /** The user goes back at once, before the requests under way have answered. */
    protected static void leaveBeforeTheAnswer(Activity app) {
        app.getFragmentManager().executePendingTransactions();
        app.onBackPressed();
        app.getFragmentManager().executePendingTransactions();
    }

    /** Requests run one after another: those started after this wait until the latch is counted down. */
    protected static CountDownLatch holdRequests() {
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                latch.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return latch;
    }

    /** Runs the main looper until the condition holds; the app's requests run on real threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static LoginActivity startLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the ticket code on the login screen and taps login. */
    protected static void typeTicketCode(LoginActivity login, String ticketCode) {
        ((TextView) login.findViewById(R.id.loginTicketCode)).setText(ticketCode);
        login.findViewById(R.id.loginBtn).performClick();
    }

    /** The activity that the login (or an earlier start) asked for, started for real. */
    protected static EventAppActivity followToEventApp(LoginActivity login) {
        waitFor("login to finish", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        EventAppActivity app = Robolectric.buildActivity(EventAppActivity.class, intent).setup().get();
        waitFor("the event to load", () -> Global.event != null && currentFragment(app) != null);
        return app;
    }

    /** Logs in with the ticket code from the launcher and returns the main screen. */
    protected static EventAppActivity login(String ticketCode) {
        LoginActivity login = startLogin();
        typeTicketCode(login, ticketCode);
        return followToEventApp(login);
    }

    protected static Fragment currentFragment(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Waits until a fragment of the given class is on screen and returns it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T waitForFragment(Activity activity, Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(currentFragment(activity))
                && currentFragment(activity).getView() != null);
        return (T) currentFragment(activity);
    }

    /** The text of the Snackbar on screen, or null. */
    protected static String snackbar(Activity activity) {
        TextView text = (TextView) find(activity.getWindow().getDecorView(), R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    protected static void waitForSnackbar(Activity activity, String expected) {
        waitFor("snackbar '" + expected + "'", () -> expected.equals(snackbar(activity)));
    }

    private static View find(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
