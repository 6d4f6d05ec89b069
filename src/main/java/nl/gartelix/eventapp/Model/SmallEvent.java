/*
 * Plain holder for an event id, name, expiry flag and ticket code.
 */
package nl.gartelix.eventapp.Model;

public class SmallEvent {
    public String eventId;

    public String eventName;

    public boolean isExpired;

    public String ticketCode;
}
