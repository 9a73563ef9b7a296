package co.evrato.fancompanion;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.screensup";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appIdProd";
  public static final int VERSION_CODE = 711880;
  public static final String VERSION_NAME = "7.1.1880";

  public static final String configUrl = System.getProperty("config.url", "https://config.example/static/config-prod.json");
  public static final String appCenterAppID = "YOUR_APP_CENTER_APP_ID";

  public static final String appName = "FanApp+";

}
