/*
 * Represents one chat message with sender and receiver details, a received flag and a read time.
 * It orders messages by their datetime, so a list of them sorts chronologically. setDatetime fills
 * datetime from a "yyyy-MM-dd HH:mm:ss" string. writeToParcel stores datetime as epoch
 * milliseconds and the boolean as a byte. readFromParcel reads the same sequence back, and both
 * the Parcel constructor and CREATOR go through it. If reading fails partway, the exception is
 * printed and logged to Crashlytics. The fields not yet read keep their defaults.
 */
package nl.gartelix.eventapp.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatMessage implements Comparable<ChatMessage>, Parcelable {

    public long id;
    public String text;
    public String receiverTicketCode;
    public String senderTicketCode;
    public Date datetime;
    public String receiverEmail;

    public String senderEmailAddress;
    public String senderFirstName;
    public String senderLastName;
    public String senderPictureUrl;

    /**
     * Defaults to false and travels through a Parcel as a byte, 1 for true and 0 for false.
     */
    public boolean ontvangen = false;
    public String readDatetime;


    public ChatMessage() {
    }

    /**
     * HH is the 24-hour clock, and parsing uses the device's default time zone and locale. If the
     * string does not match, the stack trace is printed and datetime is set to null.
     */
    public void setDatetime(String datetime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parsedDatetime = null;
        try {
            parsedDatetime = sdf.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.datetime = parsedDatetime;

    }

    public Date getDatetime() {
        return datetime;
    }

    @Override
    public int compareTo(ChatMessage o) {
        // Sorts ascending by time, so the older message comes first. Both messages need a non-null
        // datetime.
        return getDatetime().compareTo(o.getDatetime());
    }

    // PARCELABLE

    @Override
    public int describeContents() {
        return 0;
    }

    public ChatMessage(Parcel in) {
        // Fields are filled only through readFromParcel, which keeps the read order in one place.
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeString(text);
        parcel.writeString(receiverTicketCode);
        parcel.writeString(senderTicketCode);
        // Stores the time as milliseconds since the epoch, so datetime must be set before the
        // message is parcelled.
        parcel.writeLong(datetime.getTime());

        parcel.writeString(senderEmailAddress);
        parcel.writeString(senderFirstName);
        parcel.writeString(senderLastName);
        parcel.writeString(senderPictureUrl);

        parcel.writeByte((byte) (ontvangen ? 1 : 0));

        parcel.writeString(receiverEmail);
        parcel.writeString(readDatetime);
    }

    /**
     * The read order must match writeToParcel exactly: long, three strings, long, four strings,
     * byte, two strings.
     */
    public void readFromParcel(Parcel in) {
        try {
            id = in.readLong();
            text = in.readString();
            receiverTicketCode = in.readString();
            senderTicketCode = in.readString();
            datetime = new Date(in.readLong());

            senderEmailAddress = in.readString();
            senderFirstName = in.readString();
            senderLastName = in.readString();
            senderPictureUrl = in.readString();

            ontvangen = in.readByte() != 0;

            receiverEmail = in.readString();

            readDatetime = in.readString();
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);

        }
    }

    /**
     * The Creator is declared without a type argument, so newArray returns a ChatMessage array
     * typed as Object[].
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public Object[] newArray(int i) {
            return new ChatMessage[i];
        }
    };
}
