/*
 * Declares the package-specific C2D_MESSAGE permission name as a string constant.
 */
package nl.gartelix.eventapp;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "nl.sampleclient.event.community.permission.C2D_MESSAGE";
    }
}
