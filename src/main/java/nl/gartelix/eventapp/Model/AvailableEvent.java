/*
 * Carries an available event (name, date, content, event code and guest counts) as a Parcelable,
 * so it can travel between Android components. writeToParcel writes five strings followed by one
 * int. The protected constructor reads them back in that same order, and CREATOR hands Parcel that
 * constructor. Both sides must change together. Adding or reordering a field on one side only
 * shifts every later value into the wrong field.
 */
package nl.gartelix.eventapp.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class AvailableEvent implements Parcelable {
    public String naam;
    public String datum;

    public String content;

    /**
     * Eventcode within-app.
     */
    public String eventcode;

    /**
     * Aantal introducees.
     */
    public String aantalintroducees;

    /**
     * Aantal uitgenodigd.
     */
    public int aantalUitgenodigd = 0;

    /**
     * Leaves every string null and aantalUitgenodigd at 0, so callers fill the public fields
     * directly.
     */
    public AvailableEvent() {
    }

    @Override
    public String toString() {
        return "AvailableEvent{" +
                "naam='" + naam + '\'' +
                ", datum='" + datum + '\'' +
                ", content='" + content + '\'' +
                ", eventcode='" + eventcode + '\'' +
                ", aantalintroducees='" + aantalintroducees + '\'' +
                ", aantalUitgenodigd=" + aantalUitgenodigd +
                '}';
    }

    /**
     * Mirrors writeToParcel line for line. Since the first five values are all strings, a swapped
     * read would silently put a value into the wrong field rather than fail.
     */
    protected AvailableEvent(Parcel in) {
        naam = in.readString();
        datum = in.readString();
        content = in.readString();
        eventcode = in.readString();
        aantalintroducees = in.readString();
        aantalUitgenodigd = in.readInt();
    }

    /**
     * Android looks up a static field with exactly this name to rebuild AvailableEvent instances
     * and arrays from a Parcel.
     */
    public static final Creator<AvailableEvent> CREATOR = new Creator<AvailableEvent>() {
        @Override
        public AvailableEvent createFromParcel(Parcel in) {
            return new AvailableEvent(in);
        }

        @Override
        public AvailableEvent[] newArray(int size) {
            return new AvailableEvent[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(naam);
        parcel.writeString(datum);
        parcel.writeString(content);
        parcel.writeString(eventcode);
        parcel.writeString(aantalintroducees);
        parcel.writeInt(aantalUitgenodigd);
    }
}
