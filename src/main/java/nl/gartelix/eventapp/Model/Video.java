/*
 * Holds a video's title, URL and thumbnail URL. The constructor takes URL, thumbnail URL, then
 * title.
 */
package nl.gartelix.eventapp.Model;

public class Video {

    public String title;
    public String URL;
    public String thumbnailURL;

    public Video(String URL, String thumbnailURL, String title) {
        this.URL = URL;
        this.thumbnailURL = thumbnailURL;
        this.title = title;
    }
}
