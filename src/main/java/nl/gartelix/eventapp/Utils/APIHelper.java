/*
 * Fetches the current event's details from the API and stores them as the app-wide event, and
 * registers a ticket for a sub-event timeline. Each method builds a query, registers a callback on
 * a new SbApiHandle and only then calls execute. getEventInfo's callback parses the "result"
 * object into an Event, sets Global.event, and in a community app also sets Global.mainEvent when
 * the current event is the community event. Errors are only printed or logged, so callers learn of
 * the outcome only through the Global fields.
 */
package nl.gartelix.eventapp.Utils;

import android.app.Activity;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import nl.gartelix.eventapp.API.SbApiHandle;
import nl.gartelix.eventapp.Global;
import nl.gartelix.eventapp.Model.Event;
import nl.gartelix.eventapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {

    public static void getEventInfo(final Activity activity) {
        System.out.println("GET EVENT INFO -----------------");

        // operation message voor api
        Uri.Builder builder = new Uri.Builder();
        // The event code comes from Helper.getCurrentEventID(), so it depends on Global.isSubEvent
        // and the isCommunityApp resource at the moment of the call.
        builder.appendQueryParameter("eventcode", Helper.getCurrentEventID());
        System.out.println("used eventcode:" + Helper.getCurrentEventID());
        // Uri.Builder encodes the value, giving a string such as "eventcode=12" with no leading
        // '?'.
        String queryString = builder.build().getEncodedQuery();

        SbApiHandle sbApiHandler = new SbApiHandle();
        // The callback is registered before execute is called, so a result can always reach it.
        sbApiHandler.RegisterCallback(new SbApiHandle.Callback() {
            @Override
            public void onResult(String output) {
                System.out.println("in result");

                try {
                    Event event = new Event();

                    // The response must be a JSON object with a "result" object inside it; any
                    // other shape throws JSONException and is caught below.
                    JSONObject jObj = new JSONObject(output);
                    JSONObject eventObj = jObj.getJSONObject("result");
                    // Every getString below is a required field: one missing key throws and skips
                    // the rest, so no partly filled event is stored.
                    event.name = eventObj.getString("eventnaam");
                    event.info = eventObj.getString("info");
                    event.locationName = eventObj.getString("locationName");
                    event.locationAdress = eventObj.getString("locationAdress");
                    event.postal_city = eventObj.getString("postal_city");
                    event.lat = eventObj.getString("lat");
                    event.lon = eventObj.getString("lon");
                    event.plattegrond = eventObj.getString("plattegrond");
                    event.primaireColor = eventObj.getString("primaireColor");
                    event.secundaireColor = eventObj.getString("secundaireColor");
                    event.tertiereColor = eventObj.getString("tertiereColor");
                    // optString gives "" when the key is absent, so the hashtag is the only
                    // optional field.
                    event.hasthtag = eventObj.optString("event_hashtag");

                    // Global.event is assigned only after every field has parsed, so on a parse
                    // error it keeps its earlier value.
                    Global.event = new Event();
                    Global.event = event;

                    boolean isCommunityApp = activity.getResources().getBoolean(R.bool.isCommunityApp);
                    if (isCommunityApp) {
                        int communityEventID = activity.getResources().getInteger(R.integer.communityEventID);
                        // The integer resource is turned into a string to match the string event
                        // ID; for example 7 becomes "7".
                        if (Helper.getCurrentEventID().equals("" + communityEventID))
                            Global.mainEvent = event;
                    }

                } catch (JSONException err) {
                    // Parse failures are reported to Crashlytics as well as printed; Global.event
                    // and Global.mainEvent stay unchanged.
                    err.printStackTrace();
                    Crashlytics.logException(err);
                }
            }

            @Override
            public void onError(SbApiHandle.errorCode code, String msg) {
                System.out.println("e:" + code + msg);
            }

            @Override
            public void onError(SbApiHandle.errorCode code) {
                System.out.println(" error bij APIIIII: " + code.toString());
            }

        });
        // The endpoint and the encoded query are passed as two separate arguments.
        sbApiHandler.execute("getInfoEvent/", queryString);
        System.out.println("querystring apihelper:" + queryString);
    }


    public static void RegisterUserToTimeline(String ticketcode, String eventCode) {
        // The query is concatenated by hand without Uri.Builder, so the codes go into the URL
        // unencoded.
        String requestString = "relation/register/?ticketCode=" + ticketcode + "&subevent=" + eventCode;

        SbApiHandle sbHandle = new SbApiHandle();
        // All three callbacks ignore their input, so the caller never sees whether registration
        // worked.
        sbHandle.RegisterCallback(new SbApiHandle.Callback() {

            @Override
            public void onResult(String output) {
                //Do nothing
            }

            @Override
            public void onError(SbApiHandle.errorCode e, String msg) {
                //Do nothing
            }

            @Override
            public void onError(SbApiHandle.errorCode e) {
                //Do nothing
            }
        });

        // Unlike getEventInfo, execute gets one argument that holds both the path and the query.
        sbHandle.execute(requestString);
    }

}
