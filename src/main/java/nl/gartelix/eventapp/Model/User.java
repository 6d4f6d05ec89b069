/*
 * Stores a visitor's profile and ticket details as a Sugar ORM record. The three @Ignore fields
 * stay out of the table and live only in memory. getFullName and compareTo both read boolean
 * resources through MainApplication.getContext(), so the application context must exist before
 * either is called. Those resources decide whether the name includes the insertion and whether
 * sorting uses the last name or the first name. A resource change therefore changes display and
 * ordering without any code change.
 */
package nl.gartelix.eventapp.Model;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import nl.gartelix.eventapp.MainApplication;
import nl.gartelix.eventapp.R;

/**
 * Model voor een gedeelte van data van een bezoeker.
 */
public class User extends SugarRecord<User> implements Comparable<User> {
    public String lastName;
    public String ticketCode;
    public String eventID;
    public String emailAddress;
    public String pictureSource;
    public String companyName;
    public String city;
    public String country;
    public String jobTitle;
    public boolean isPresent;
    public boolean isVisible;

    public boolean isFavourite;
    public String summary;
    public String firstName;
    public String insertion;
    public String pictureUrl;
    public String mobilePhoneNumber;
    public String skype;
    public String gender;
    public String expertise;
    public String initials;
    public String branche;
    public String barCode;
    public boolean isVazoMember;

    @Ignore
    public ArrayList<String> allTicketCodes;

    @Ignore
    public String group;

    @Ignore
    public SimpleDateFormat lastTimeCheckTimeLine;

    /**
     * Fullname.
     * @return string
     */
    public String getFullName() {
        String fullName;
        boolean useNameInsertion;
        // The flag is read on every call, so the format follows the resources. With the flag on,
        // "Jan", "de", "Vries" gives "Jan de Vries"; with it off, "Jan Vries".
        useNameInsertion = MainApplication.getContext().getResources().getBoolean(R.bool.useNameInsertion);
        if (useNameInsertion) {
             fullName =  firstName + " " + insertion + " " + lastName;
        }
        else {
            fullName =  firstName + " " + lastName;

        }

        return fullName;
    }

    @Override
    public int compareTo(@NonNull User user) {
        // This value is returned unchanged when neither sorting flag is set.
        int comp = 1;
        Context appCtx = MainApplication.getContext();
        Resources resources = appCtx.getResources();

//Sorteren op achternaam
        if (resources.getBoolean(R.bool.sortOnLastNameAlphabet)) {
            // Only the last word of the upper-cased last name counts. For example, "van Dijk"
            // becomes "DIJK" and is compared against "BERG" from "Berg", giving a positive result,
            // so van Dijk sorts after Berg.
            String[] otherNameParts = user.lastName.toUpperCase().split(" ");
            String[] ownNameParts = lastName.toUpperCase().split(" ");
            String otherLastName = otherNameParts[otherNameParts.length-1];
            String ownLastName = ownNameParts[ownNameParts.length-1];
            comp = ownLastName.compareTo(otherLastName);
        } else {
//        Sorteren op voornaam
            if (resources.getBoolean(R.bool.sortOnFirstNameAlphabet)) {
                // This comparison does not upper-case the names, so it is case-sensitive: "anna"
                // sorts after "Bob" because lowercase letters have higher character values.
                comp = firstName.compareTo(user.firstName);
            }
        }

        return comp;
    }
}
