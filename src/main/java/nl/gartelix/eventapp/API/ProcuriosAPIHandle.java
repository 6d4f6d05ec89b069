/*
 * Sends an authenticated POST to the Procurios API on a background thread and reports the outcome
 * to a registered callback on the main thread. The caller registers a Callback, then executes the
 * task with a path and an optional request body; the path is appended to a base URL read from
 * string resources. doInBackground records any URL or connection failure in failure and returns
 * the reply. onPostExecute reports that failure first, or else parses the reply as JSON and picks
 * onResult or one of the onError overloads.
 */
package nl.gartelix.eventapp.API;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcuriosAPIHandle extends AsyncTask<String, String, String> {

    /**
     * Must be set through RegisterCallback before execute, since every branch of onPostExecute
     * calls it.
     */
    private Callback callback;

    /** Set when the request fails in the background; onPostExecute reports it on the main thread. */
    private procuriosErrorCode failure;

    public interface Callback {
        public void onResult(String result);

        public void onError(procuriosErrorCode error);

        public void onError(procuriosErrorCode error, String errorMessage);
    }

    public void RegisterCallback(Callback _callback) {
        callback = _callback;
    }

    /**
     * OTHER is raised only when onPostExecute catches a NullPointerException, for a request that
     * did not fail but gave no body.
     */
    public enum procuriosErrorCode {
        API_ERROR,
        JSON_FAIL,
        UNKNOWN_URL,
        HTTP_FAIL,
        OTHER,
    }

    @Override
    protected String doInBackground(String... args) {
        // Starts null; a failed request is reported through failure alone.
        String Response = null;
        URL url;
        try {
            // args[0] is joined to the base URL with no separator added, so any slash between them
            // must already be in one of the two strings.
            url = new URL(MainApplication.getContext().getString(R.string.ProcuriosAPI_BaseURL) + args[0]);
            Log.w("Procurious API", "" + url);
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                String loginDetails = MainApplication.getContext().getString(R.string.ProcuriosAPI_Credentials);
                // Sends the credentials resource as HTTP Basic authentication; NO_WRAP keeps the
                // Base64 text on one line, because a header value cannot contain a line break.
                conn.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(loginDetails.getBytes(), Base64.NO_WRAP)));
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body is written only when a second argument is given; the request is a POST
                // either way.
                if (args.length >= 2) {
                    System.out.println("Write buffer called with: " + args[1]);
                    writer.write(args[1]);
                    writer.flush();
                }
                BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String temp;
                do {
                    temp = r.readLine();
                    if (temp != null) {
                        // Each line replaces the previous one, so for a multi-line reply only the
                        // last line reaches onPostExecute.
                        Response = temp;
                    }
                } while (temp != null);
                if (args.length >= 2)
                    writer.close();
                r.close();
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
                failure = procuriosErrorCode.HTTP_FAIL;
            }
        } catch (MalformedURLException ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
            failure = procuriosErrorCode.UNKNOWN_URL;
        }
        return Response;
    }

    protected void onPostExecute(String result) {
        System.out.println("result PRO API" + result);
        if (failure != null) {
            callback.onError(failure);
            return;
        }
        try {
            JSONObject APIResult = new JSONObject(result);
            // getString throws JSONException when the reply has no "error" key, which ends in
            // JSON_FAIL rather than onResult.
            if (APIResult.getString("error").contains(""))
                callback.onResult(result);
            else
                callback.onError(procuriosErrorCode.API_ERROR, APIResult.getString("error"));
        } catch (JSONException ex) {
            Crashlytics.logException(ex);
            callback.onError(procuriosErrorCode.JSON_FAIL);
        } catch (NullPointerException ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
            System.out.println(ex.getMessage() + ex.getCause());
            callback.onError(procuriosErrorCode.OTHER);
        }
    }
}
