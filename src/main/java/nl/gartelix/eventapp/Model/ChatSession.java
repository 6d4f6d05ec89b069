/*
 * Groups one conversation: its ChatMessage list plus a summary of the sender, the receiver ticket
 * and the last text and time. The no-argument constructor starts with an empty message list. The
 * Parcel constructor instead fills everything through readFromParcel. The parcel holds
 * lastDateTime as a Serializable, then seven strings, then the message list. readFromParcel must
 * read them in that exact sequence. Any exception while reading is printed and logged to
 * Crashlytics, and the remaining fields stay unset.
 */
package nl.gartelix.eventapp.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Date;

public class ChatSession implements Parcelable {

    /**
     * Non-null after the no-argument constructor. After parcel reading it is whatever
     * readArrayList returns, and it stays null if reading fails before that step.
     */
    public ArrayList<ChatMessage> chatberichten;

    public Date lastDateTime;
    public String senderEmailAddress;
    public String senderTicketCode;
    public String senderFirstName;
    public String receiverTicketCode;
    public String senderLastName;
    public String lastSentText;
    public String senderPictureUrl;

    public ChatSession() {
        chatberichten = new ArrayList<>();
    }

    public ChatSession(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // lastDateTime is written as a Date, which may be null: a session started from the
        // networking list has no message yet. The write order must match readFromParcel field for
        // field.
        dest.writeSerializable(lastDateTime);
        dest.writeString(senderEmailAddress);
        dest.writeString(senderFirstName);
        // senderTicketCode is written before receiverTicketCode, which differs from the field
        // declaration order. readFromParcel follows the write order, not the declaration order.
        dest.writeString(senderTicketCode);
        dest.writeString(receiverTicketCode);
        dest.writeString(senderLastName);
        dest.writeString(lastSentText);
        dest.writeString(senderPictureUrl);
        // writeList writes each ChatMessage through Parcel.writeValue, which records it as a
        // Parcelable together with its class name.
        dest.writeList(chatberichten);
    }

    public void readFromParcel(Parcel in) {
        try {
            // readSerializable returns null when null was written, and the cast to Date accepts
            // null.
            lastDateTime = (Date) in.readSerializable();
            senderEmailAddress = in.readString();
            senderFirstName = in.readString();
            senderTicketCode = in.readString();
            receiverTicketCode = in.readString();
            senderLastName = in.readString();
            lastSentText = in.readString();
            senderPictureUrl = in.readString();

            // Passing ChatMessage's class loader lets Parcel find ChatMessage.CREATOR when it
            // rebuilds each list element.
            chatberichten = in.readArrayList(ChatMessage.class.getClassLoader());
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);

        }
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ChatSession createFromParcel(Parcel in) {
            return new ChatSession(in);
        }

        @Override
        public Object[] newArray(int i) {
            return new ChatSession[i];
        }
    };

    @Override
    public String toString() {
        // Prints the whole message list as well. ChatMessage does not override toString, so each
        // element appears as its class name and hash code.
        return "ChatSession{" +
                "chatberichten=" + chatberichten +
                ", lastDateTime=" + lastDateTime +
                ", senderEmailAddress='" + senderEmailAddress + '\'' +
                ", senderTicketCode='" + senderTicketCode + '\'' +
                ", senderFirstName='" + senderFirstName + '\'' +
                ", receiverTicketCode='" + receiverTicketCode + '\'' +
                ", senderLastName='" + senderLastName + '\'' +
                ", lastSentText='" + lastSentText + '\'' +
                ", senderPictureUrl='" + senderPictureUrl + '\'' +
                '}';
    }
}
