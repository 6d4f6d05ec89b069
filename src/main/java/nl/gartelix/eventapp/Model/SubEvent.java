/*
 * Plain holder for a sub-event's id, name and barcode string.
 */
package nl.gartelix.eventapp.Model;

public class SubEvent {

    public String eventId;
    public String eventName;
    public String barcode;
}
