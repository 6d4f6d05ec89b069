package nl.gartelix.eventapp.API;

import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs a GET request on the given URL and passes the JSON result to the callback.
 *
 */
public class GoogleMapsApiHandle extends AsyncTask<String, String, String> {
    /**
     * Set through RegisterCallback before execute; every result and error path calls it without a
     * null check.
     */
    private Callback callback;

    /** Set when the request fails in the background; onPostExecute reports it on the main thread. */
    private errorCode failure;

    @Override
    protected String doInBackground(String... args) {

        // Starts empty; a failed request is reported through failure alone.
        String Response = "";
        URL url;
        try {
            // args[0] must be a complete URL; no base URL is prefixed here, unlike the other
            // handles.
            url = new URL(args[0]);
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String temp;
                // Lines are joined without separators, so line breaks in the body are dropped.
                do {
                    temp = r.readLine();
                    if (temp != null) {
                        Response += temp;
                    }
                } while (temp != null);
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
        if (failure != null) {
            callback.onError(failure);
            return;
        }
        try {
            JSONObject APIResult = new JSONObject(result);
            // As in SbApiHandle: no "error" or "error": null is a result, an error text an error.
            if (APIResult.optString("error", "null").contains("null")) {
                Log.w("SBAPI", "Result:" + result);

                callback.onResult(result);
            } else
                callback.onError(errorCode.API_ERROR, APIResult.getString("error"));
        } catch (JSONException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            callback.onError(errorCode.JSON_FAIL);

        }
    }

    public void RegisterCallback(Callback _callback) {

        callback = _callback;
    }

    public interface Callback {
        public void onResult(String result);

        public void onError(errorCode error, String errorMessage);

        public void onError(errorCode error);

    }

    /**
     * UNKNOWN_URL for a malformed URL, HTTP_FAIL for I/O errors, JSON_FAIL for an unparsable body,
     * API_ERROR for an error reported by the server.
     */
    public enum errorCode {
        API_ERROR,
        JSON_FAIL,
        UNKNOWN_URL,
        HTTP_FAIL
    }


}
