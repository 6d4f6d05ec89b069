/*
 * Holds application-wide mutable state as public static fields and holds the relative paths of the
 * SB and Procurios API calls as constants. The paths carry no base URL; SbApiHandle and
 * ProcuriosAPIHandle each join their first argument to a base URL taken from string resources.
 * Multi-part Procurios paths are split into a prefix ending in a slash and a suffix starting with
 * one, and the variable part, such as a ticket code, goes between them.
 */
package nl.gartelix.eventapp;

import java.util.ArrayList;

import nl.gartelix.eventapp.Model.Event;

/**
 * Global state and API paths shared across the application.
 *
 */
@SuppressWarnings("ALL")
public class Global {

    /* BUILD NUMBER */
    public static int buildNumber = 15;

    /* EVENT */
    public static Event event = null;
    public static Event mainEvent = null;
    public static String communityEventTicketCode = "";
    /**
     * isSubEvent, subEventID and subEventTicketCode are separate fields, so any code that changes
     * the selected sub-event has to keep all three in step.
     */
    public static boolean isSubEvent = false;

    public static String subEventID = "";

    public static String subEventTicketCode = "";

    public static boolean navigateBackToCommunity = false;


    /* REFRESH */
    public static boolean doneLoadingRefresh = true;
    public static boolean setRefreshTimer = true;

    /* MULTIEVENT */
    public static boolean multiEvent_alreadyAdded = false;

    /* INTRODUCE */
    public static boolean loggingInAsIntroducee = false;

    public static boolean firstTimeAppRegisterUser = false;

    /* ADMIN */
    public static ArrayList<String> adminEmails = new ArrayList<String>() {
        {
            // The list is filled by an instance initializer in an anonymous ArrayList subclass.
            // The entries begin with "@", so they are domain endings, not full addresses.
            add("@firstagency.example");
            add("@secondagency.example");
        }
    };

    /* SB API */
    public static final String SBAPI_GetEvents = "getEvents/";
    public static final String SBAPI_GetEventHeader = "getEventHeader/";
    public static final String SBAPI_getInfoEvent = "getInfoEvent/";
    public static final String SBAPI_getInfoLocation = "getInfoLocation/";
    public static final String SBAPI_getLocationMap = "getLocationMap/";
    public static final String SBAPI_getClientInformation = "getClientInformation/";
    public static final String SBAPI_GetTotalProgram = "getProgramma/";
    /**
     * Names and values need not match, because the value is the path: SBAPI_GetMembers addresses
     * getVazoAanHetWerk/ and SBAPI_GetCompanies addresses getVazoLeden/.
     */
    public static final String SBAPI_GetMembers = "getVazoAanHetWerk/";
    public static final String SBAPI_InsertShout = "insertshout/";
    public static final String SBAPI_GetAllShouts = "getshouts/";
    public static final String SBAPI_DeleteShout = "deleteshout/";
    public static final String SBAPI_getPushMessages = "getPushMessages/";
    public static final String SBAPI_getPolls = "getPolls/";
    public static final String SBAPI_RegisterVote = "registerVote/";
    public static final String SBAPI_getNieuwsbrief = "getNieuwsbrief/";
    public static final String SBAPI_UpdateTimeline = "addfotototimeline/";
    public static final String SBAPI_GetTimeline = "getTimeline/";
    public static final String SBAPI_TimeLineCount = "getTimelineCount/";
    public static final String SBAPI_RegisterUser = "registerUser/";
    public static final String SBAPI_ResetUser = "resetPassword/";
    public static final String SBAPI_GetQA = "getQA/";
    public static final String SBAPI_GetPartners = "getPartners/";
    public static final String SBAPI_GetBelangen = "getBelangen/";
    public static final String SBAPI_AddUserUpdateToTimeline = "addUserUpdateToTimeline/";
    public static final String SBAPI_GetVideos = "getMedia/";
    public static final String SBAPI_GetMultiProgram = "getMultiProgram/";
    public static final String SBAPI_GetBreakouts = "getBreakouts/";
    public static final String SBAPI_GetCompanies = "getVazoLeden/";
    /**
     * Unlike every other SB path this one has no trailing slash, so whatever is appended follows
     * loginUser directly.
     */
    public static final String SBAPI_LoginUser = "loginUser";
    public static final String SBAPI_SendChatPushMessage = "sendChatPushMessage/";

    public static final String SBAPI_RegisterUserAddToTimeline = "userRegistered/";
    public static final String SBAPI_InviteAFriend = "inviteIntroducee/";


    /* PROCURIOS PEOPLE API */
    public static final String ProcuriosAPI_GetGuestList = "guest_list/ticket_code/";
    /**
     * This is the same string as ProcuriosAPI_GetRegisteredSubEvents. A value M after this prefix
     * and a value E after ProcuriosAPI_GetRegisteredSubEventsSecond give
     * sub_events/main_event_id/M/email/E.
     */
    public static final String ProcuriosAPI_GetSubEvents = "sub_events/main_event_id/";
    public static final String ProcuriosAPI_ResendTicketCode = "sub_events/main_event_id/" + R.integer.mainEventID + "/email/";
    public static final String ProcuriosAPI_GetRegisteredSubEvents = "sub_events/main_event_id/";
    public static final String ProcuriosAPI_GetRegisteredSubEventsSecond = "/email/";

    /**
     * LoginTicketCode, UpdateRelation and InviteFriend hold the same prefix and differ only in
     * their suffixes. A ticket code T gives relation/ticket_code/T/update with
     * UpdateRelationSecond and relation/ticket_code/T/invite with InviteFriendSecond.
     */
    public static final String ProcuriosAPI_LoginTicketCode = "relation/ticket_code/";
    public static final String ProcuriosAPI_GetUserByEmail = "relation/email/";
    public static final String ProcuriosAPI_RegisterUser = "relation/register/";
    public static final String ProcuriosAPI_UpdateRelation = "relation/ticket_code/";
    public static final String ProcuriosAPI_UpdateRelationSecond = "/update";

    public static final String ProcuriosAPI_InviteFriend = "relation/ticket_code/";
    public static final String ProcuriosAPI_InviteFriendSecond = "/invite";

    /**
     * Four message constants share this prefix. GetSentMessagesTwo leads to a further value, so a
     * full path has the form message/ticket_code/T/sent_to/X.
     */
    public static final String ProcuriosAPI_GetSentMessages = "message/ticket_code/";
    public static final String ProcuriosAPI_GetSentMessagesTwo = "/sent_to/";

    public static final String ProcuriosAPI_SentMessage = "message/ticket_code/";
    public static final String ProcuriosAPI_SentMessageSecond = "/send";

    public static final String ProcuriosAPI_GetReceivedMessages = "message/ticket_code/";
    public static final String ProcuriosAPI_GetUnreadMessages = "message/ticket_code/";
    public static final String ProcuriosAPI_GetUnreadMessagesSecond = "/unread";

    public static final String ProcuriosAPI_GetBarCode = "barcode/ticket_code/";

    public static final String ProcuriosAPI_GetPhotoGallery = "photo_gallery/ticket_code/";
    public static final String ProcuriosAPI_AddPhoto = "photo_gallery/ticket_code/";
    /**
     * AddPhotoSecond and ChangeFavouriteAdd are both "/add"; they differ only in the prefix placed
     * before the ticket code.
     */
    public static final String ProcuriosAPI_AddPhotoSecond = "/add";

    public static final String ProcuriosAPI_ChangeFavourite = "favourite/ticket_code/";
    public static final String ProcuriosAPI_ChangeFavouriteAdd = "/add";
    public static final String ProcuriosAPI_ChangeFavouriteRemove = "/remove";

}
