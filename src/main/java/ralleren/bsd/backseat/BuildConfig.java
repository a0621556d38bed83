package ralleren.bsd.backseat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ralleren.backseat.diamondtaxi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "diamondtaxi";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "7.3.7";
  public static final Boolean Allow_USB_Support = false;
  public static final String SERVER_URL = "http://api.fleet-service.example/api";
}
