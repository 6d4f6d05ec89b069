/*
 * Plain holder for one program entry: start and end times, title, date, content and image URL.
 */
package nl.gartelix.eventapp.Model;

public class Program  {

    public String startTijd;
    public String eindTijd;
    public String title;
    public String date;
    public String content;
    public String imageUrl;
}
