/*
 * Stores a scanned message and its time string as a Sugar ORM record.
 */
package nl.gartelix.eventapp.Model;

import com.orm.SugarRecord;

public class QRScan extends SugarRecord<QRScan> {

    public String message;
    public String time;
}
