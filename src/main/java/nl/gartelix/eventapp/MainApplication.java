package nl.gartelix.eventapp;

import android.content.Context;

import com.orm.SugarApp;

/**
 * The application. Sugar needs it to be a SugarApp; getContext gives the application context to
 * classes that have no Activity at hand.
 */
public class MainApplication extends SugarApp {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
