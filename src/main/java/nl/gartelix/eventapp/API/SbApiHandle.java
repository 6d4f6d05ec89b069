/*
 * Posts to the SB REST services on a background thread and hands the reply to a registered
 * callback on the main thread. doInBackground sets failure on a bad URL or an I/O error.
 * onPostExecute checks, in order, failure, a missing body and the JSON "error" field, and uses
 * them to choose between onResult and the onError overloads. RegisterCallback must run before
 * execute.
 */
package nl.gartelix.eventapp.API;

import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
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

/**
 * Posts to the SB REST services and passes the JSON result to the callback.
 * The first argument is the path appended to the base URL, the optional second
 * argument is the request body.
 *
 */
public class SbApiHandle extends AsyncTask<String, String, String> {

    private Callback callback;

    /** Set when the request fails in the background; onPostExecute reports it on the main thread. */
    private errorCode failure;

    /**
     * Adds nothing to the default pre-execute step.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... args) {
        String Response = null;
        URL url;
        try {
            url = new URL(MainApplication.getContext().getString(R.string.SBAPI_BaseURL) + args[0]);
            System.out.println("SB API URL:" + url);
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Opening the output stream makes this a POST with a body even when no second
                // argument is given; in that case the body is empty.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                if (args.length > 1) {
                    writer.write(args[1]);
                    writer.flush();
                }
                BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String temp;
                do {
                    temp = r.readLine();
                    if (temp != null) {
                        // Only the last line of the reply is kept, because each line overwrites
                        // Response.
                        Response = temp;
                    }
                } while (temp != null);
                writer.close();
                r.close();
            } catch (IOException ex) {
                Crashlytics.logException(ex);
                failure = errorCode.HTTP_FAIL;
            }
        } catch (MalformedURLException ex) {
            Crashlytics.logException(ex);
            failure = errorCode.UNKNOWN_URL;
        }
        return Response;
    }

    protected void onPostExecute(String result) {
        System.out.println("SB RESULT ONPOST:" + result);
        if (failure != null) {
            callback.onError(failure);
            return;
        }
        // A reply without a body is no JSON either.
        if (result == null) {
            callback.onError(errorCode.JSON_FAIL);
            return;
        }
        try {
            JSONObject APIResult = new JSONObject(result);

            // For {"error":"Unknown event"} this gives onError(API_ERROR, "Unknown event"). A
            // missing key goes to onResult, and so does "error": null, because getString returns
            // it as the text "null".
            if (APIResult.has("error") && !APIResult.getString("error").contains("null")) {
                callback.onError(errorCode.API_ERROR, APIResult.getString("error"));
            } else {
                Log.w("SBAPI", "Result:" + result);
                callback.onResult(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            callback.onError(errorCode.JSON_FAIL);

        }
    }

    /**
     * The onError form with a message is used only for API_ERROR; the other codes use the
     * single-argument form.
     */
    public interface Callback {
        public void onResult(String result);

        public void onError(errorCode error, String errorMessage);

        public void onError(errorCode error);
    }

    public void RegisterCallback(Callback _callback) {

        callback = _callback;
    }

    public enum errorCode {
        API_ERROR,
        JSON_FAIL,
        UNKNOWN_URL,
        HTTP_FAIL
    }
}
