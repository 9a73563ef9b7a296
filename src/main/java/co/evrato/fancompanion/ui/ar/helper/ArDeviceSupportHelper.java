/*
 * Decides whether AR may run from two settings: a minimum Android release and a line-separated
 * list of supported device models.
 */
package co.evrato.fancompanion.ui.ar.helper;

import android.os.Build;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.DeviceTools;

public class ArDeviceSupportHelper {

  public static final String TAG = "ArDeviceSupportHelper";

  public static boolean isOSSupportedAR(String minimumOSVersion) {
    String osVersion = Build.VERSION.RELEASE;
    int osVersionCoded = stringArrayToCoded(osVersion.split("\\."));
    int minimumOSVersionCoded = stringArrayToCoded(minimumOSVersion.split("\\."));
    return osVersionCoded >= minimumOSVersionCoded;
  }

  /**
   * Weights the first part by 100 and the second by 10; any further part is multiplied by zero. So
   * "9" gives 900, "10.1" gives 1010 and "8.1.0" gives 810. A non-numeric part throws
   * NumberFormatException.
   */
  public static int stringArrayToCoded(String[] version) {
    int versionCoded = 0;
    for (int i = 0; i < version.length; i++) {
      int multiplier = 0;
      if (i == 0) {
        multiplier = 100;
      } else if (i == 1) {
        multiplier = 10;
      }
      versionCoded += Integer.valueOf(version[i]) * multiplier;
    }
    return versionCoded;
  }

  public static boolean isDeviceSupportedAR() {
    String deviceModel = DeviceTools.getDeviceModel();
    if (containsIgnoreCase(getSupportedDevices(), deviceModel)) {
      return true;
    }
    MLog.d(TAG, "Device Model " + deviceModel + " is not currently supported");
    return false;
  }

  public static boolean containsIgnoreCase(String[] list, String value) {
    for (String item: list) {
      // Items are trimmed, so stray spaces or a carriage return around a listed name still match;
      // the device model itself is not trimmed.
      if (item.trim().equalsIgnoreCase(value)) {
        return true;
      }
    }
    return false;
  }

  public static String[] getSupportedDevices() {
    String supportedDevices = AppSettings.getString("ar_android_supported_devices");
    MLog.d(TAG, "supportedDevices: " + supportedDevices);
    // The setting must hold one model per line, split on the platform line separator.
    return supportedDevices.split(System.getProperty("line.separator"));
  }

}
