/*
 * Holds one message-board post. The adapter reads name, content, date and pictureUrl, which must
 * not be null.
 */
package nl.gartelix.eventapp.Model;

public class ShoutMessage {

    public String id;

    public String ticketcode;
    public String name;
    public String emailAddress;
    public String pictureUrl;
    public String date;
    public String content;
}
