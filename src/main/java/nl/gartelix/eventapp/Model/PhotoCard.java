/*
 * Plain holder for a photo's time, URL, caption text and creator, as strings.
 */
package nl.gartelix.eventapp.Model;

public class PhotoCard {

    public String photoDatetime;
    public String url;
    public String photoText;
    public String createdBy;
}
