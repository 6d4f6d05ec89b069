/*
 * Maps API JSON objects onto User and ChatMessage models. getUserByJSON reads most fields from the
 * user object but takes eventId, isVisible and a fallback ticketCode from the enclosing result
 * object. It also resolves alternate keys and strips backslashes from some text.
 * getChatMessageByJSON fills a message as received by the current user, whose ticket code the
 * caller passes in.
 */
package nl.gartelix.eventapp.Utils;

import nl.gartelix.eventapp.Model.ChatMessage;
import nl.gartelix.eventapp.Model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handige classe om alle verschillende API JSON calls netjes statisch op dezelfde plaats te onthouden.
 */
public class JSONHelper {

    /**
     * userJson carries the user fields. resultJson is the enclosing object that supplies eventId, a
     * fallback ticketCode and isVisible. Any missing getString field throws JSONException.
     */
    public static User getUserByJSON(JSONObject userJson, JSONObject resultJson) throws JSONException {
        User user = new User();

        // eventId is taken from the enclosing result object, not from the user object.
        user.eventID = resultJson.getString("eventId");
        user.initials = userJson.getString("initials");
        user.firstName = userJson.getString("firstName");
        user.insertion = userJson.getString("insertion");
        user.lastName = userJson.getString("lastName");
        user.gender = userJson.getString("gender");
        user.emailAddress = userJson.getString("emailAddress");
        user.mobilePhoneNumber = userJson.getString("mobilePhoneNumber");
        user.companyName = userJson.getString("companyName");
        user.jobTitle = userJson.getString("jobTitle");
        // The API may send either "branche" or "branch"; the second is read only when the first is
        // missing or empty.
        user.branche = userJson.optString("branche");
        if (user.branche.isEmpty())
            user.branche = userJson.optString("branch");
        user.pictureUrl = userJson.getString("pictureUrl");
        user.ticketCode = userJson.optString("ticketCode");
        // When the user object has no ticket code, the one in the result object is used, and "" if
        // neither has one.
        if (user.ticketCode.equals("")) {
            user.ticketCode = resultJson.optString("ticketCode");
        }
        user.isPresent = userJson.optBoolean("isPresent");
        // isVisible is true unless the result object says otherwise.
        user.isVisible = resultJson.optBoolean("isVisible", true);//standaard true
        user.group = userJson.optString("myGroup");
        user.isFavourite = userJson.optBoolean("isFavourite");
        user.city = userJson.optString("city");
        user.skype = userJson.optString("skype");
        user.expertise = userJson.optString("expertise");
        user.summary = userJson.optString("summary");
        user.country = userJson.optString("country");
        String vazoMember = userJson.optString("vazoMember");
        // Any non-empty value, including "false" or "0", makes the user a member; only a missing
        // or empty key gives false.
        if (vazoMember.equals("")) {
            user.isVazoMember = false;
        } else {
            System.out.println("vazomember output:" + vazoMember);
            user.isVazoMember = true;
        }

        // Strip alle backslashes
        user.expertise = user.expertise.replace("\\", "");
        user.branche = user.branche.replace("\\", "");

        return user;
    }


    public static ChatMessage getChatMessageByJSON(JSONObject data, String currentUserTicketCode) throws JSONException {
        ChatMessage chatbericht = new ChatMessage();
        // The id comes as a string and is parsed into a long; a non-numeric value throws
        // NumberFormatException, not JSONException.
        chatbericht.id = Long.parseLong(data.getString("id"));
        chatbericht.text = data.getString("text");
        chatbericht.setDatetime(data.getString("datetime"));
        // The receiver is always the current user, and together with ontvangen = true this marks
        // the message as incoming.
        chatbericht.receiverTicketCode = currentUserTicketCode;
        chatbericht.senderTicketCode = data.getString("senderTicketCode");
        chatbericht.senderEmailAddress = data.getString("senderEmailAddress");
        chatbericht.senderFirstName = data.getString("senderFirstName");
        chatbericht.senderLastName = data.getString("senderLastName");
        chatbericht.senderPictureUrl = data.getString("senderPictureUrl");
        chatbericht.ontvangen = true;
        // readDatetime is required, so a message without this key throws JSONException.
        chatbericht.readDatetime = data.getString("readDatetime");
        return chatbericht;
    }


}
