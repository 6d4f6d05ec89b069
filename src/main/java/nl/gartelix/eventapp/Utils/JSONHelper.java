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
     * jSon carries the user fields. jObj is the enclosing object that supplies eventId, a fallback
     * ticketCode and isVisible. Any missing getString field throws JSONException.
     */
    public static User getUserByJSON(JSONObject jSon, JSONObject jObj) throws JSONException {
        User user = new User();

        user.eventID = jObj.getString("eventId");
        user.initials = jSon.getString("initials");
        user.firstName = jSon.getString("firstName");
        user.insertion = jSon.getString("insertion");
        user.lastName = jSon.getString("lastName");
        user.gender = jSon.getString("gender");
        user.emailAddress = jSon.getString("emailAddress");
        user.mobilePhoneNumber = jSon.getString("mobilePhoneNumber");
        user.companyName = jSon.getString("companyName");
        user.jobTitle = jSon.getString("jobTitle");
        user.branche = jSon.optString("branche");
        // When "branche" is absent or empty, "branch" is used instead, and both missing leaves "".
        if (user.branche.isEmpty())
            user.branche = jSon.optString("branch");
        user.pictureUrl = jSon.getString("pictureUrl");
        user.ticketCode = jSon.optString("ticketCode");
        // The ticket code falls back to the outer object, and it is "" when neither object has
        // one.
        if (user.ticketCode.equals("")) {
            user.ticketCode = jObj.optString("ticketCode");
        }
        user.isPresent = jSon.optBoolean("isPresent");
        // Visibility defaults to true when absent, while the other optional booleans default to
        // false.
        user.isVisible = jObj.optBoolean("isVisible", true);//standaard true
        user.group = jSon.optString("myGroup");
        user.isFavourite = jSon.optBoolean("isFavourite");
        user.city = jSon.optString("city");
        user.skype = jSon.optString("skype");
        user.expertise = jSon.optString("expertise");
        user.summary = jSon.optString("summary");
        user.country = jSon.optString("country");
        String vazoMember = jSon.optString("vazoMember");
        // Any non-empty value counts as membership, even "0" or "false".
        if (vazoMember.equals("")) {
            user.isVazoMember = false;
        } else {
            System.out.println("vazomember output:" + vazoMember);
            user.isVazoMember = true;
        }

        // Strip alle backslashes
        user.expertise = user.expertise.replace("\\", "");
        // Only expertise and branche are stripped of backslashes, so "a\/b" becomes "a/b".
        user.branche = user.branche.replace("\\", "");

        return user;
    }


    public static ChatMessage getChatMessageByJSON(JSONObject data, String currentUserTicketCode) throws JSONException {
        ChatMessage chatbericht = new ChatMessage();
        // The id arrives as a string. A non-numeric id throws NumberFormatException, not
        // JSONException.
        chatbericht.id = Long.parseLong(data.getString("id"));
        chatbericht.text = data.getString("text");
        chatbericht.setDatetime(data.getString("datetime"));
        // Every message parsed here is treated as received by the current user.
        chatbericht.receiverTicketCode = currentUserTicketCode;
        chatbericht.senderTicketCode = data.getString("senderTicketCode");
        chatbericht.senderEmailAddress = data.getString("senderEmailAddress");
        chatbericht.senderFirstName = data.getString("senderFirstName");
        chatbericht.senderLastName = data.getString("senderLastName");
        chatbericht.senderPictureUrl = data.getString("senderPictureUrl");
        chatbericht.ontvangen = true;
        chatbericht.readDatetime = data.getString("readDatetime");
        return chatbericht;
    }


}
