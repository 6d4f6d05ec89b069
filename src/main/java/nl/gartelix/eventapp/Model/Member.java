/*
 * Plain holder for a member's name, logo and description strings.
 */
package nl.gartelix.eventapp.Model;

public class Member {

    public String naam;
    public String logo;
    public String description;
}
