/*
 * Holds an event's display data as strings, including coordinates and three colours. The message
 * board parses primaireColor as a colour.
 */
package nl.gartelix.eventapp.Model;

public class Event {

    public String name;
    public String info;
    public String lon;
    public String lat;
    public String hasthtag;
    public String primaireColor;
    public String secundaireColor;
    public String tertiereColor;
    public String locationName;
    public String locationInfo;
    public String locationAdress;
    public String postal_city;
    public String plattegrond;
}
