package nl.gartelix.eventapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nl.sampleclient.event.community";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sampleclient";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "2.0";
}
