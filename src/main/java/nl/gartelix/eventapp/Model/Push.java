/*
 * Plain holder for a push message text and its creation time string.
 */
package nl.gartelix.eventapp.Model;

public class Push {
    public String message;
    public String dateCreated;
}
