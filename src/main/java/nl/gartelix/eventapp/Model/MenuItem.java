/*
 * Pairs a Fragment with int image and title string ids. All three are set through the constructor
 * and are publicly accessible.
 */
package nl.gartelix.eventapp.Model;

import android.app.Fragment;

public class MenuItem {

    public Fragment fragment;
    public int imageID;
    public int titleStringID;

    public MenuItem(Fragment fragment, int imageID, int titleStringID) {
        this.fragment = fragment;
        this.imageID = imageID;
        this.titleStringID = titleStringID;
    }
}
