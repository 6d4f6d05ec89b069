/*
 * Holds one timeline entry, with every field kept as a string.
 */
package nl.gartelix.eventapp.Model;

public class Timeline {

    public String content;
    public String what;
    public String username;
    public String avatar;
    public String mediaUrl;
    public String timestamp;
    public String niceTime;

    @Override
    public String toString() {
        // Every field is quoted, so a null field prints as content='null'. Changing a field here
        // does not affect any other code shown.
        return "Timeline{" +
                "content='" + content + '\'' +
                ", what='" + what + '\'' +
                ", username='" + username + '\'' +
                ", avatar='" + avatar + '\'' +
                ", mediaUrl='" + mediaUrl + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", niceTime='" + niceTime + '\'' +
                '}';
    }
}
