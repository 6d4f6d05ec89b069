/*
 * Holds one selectable interest: an id, a title and a selected flag.
 */
package nl.gartelix.eventapp.Model;

public class AreaOfInterest {
    public int ID;
    public String title;
    public boolean selected;
}
