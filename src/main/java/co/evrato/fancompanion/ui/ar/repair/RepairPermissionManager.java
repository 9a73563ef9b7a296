/*
 * Tracks whether a Unity screen or another URL has been opened, and detects one device class: a
 * phone (not a tablet) made by Samsung running exactly API level N. Callers set the flags with the
 * mark methods, read them with the isMarked methods and clear them with the reset methods. All of
 * these work on the one instance returned by getInstance. isUnityInForeground scans running
 * processes for a foreground process named after the package plus ":unityplayer". shotDownApp ends
 * the process only on that device class.
 */
package co.evrato.fancompanion.ui.ar.repair;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import co.evrato.fancompanion.RMApplication;
import co.evrato.mercury.MLog;

import java.util.List;

public class RepairPermissionManager {

    public static final String TAG = "RepairPermissionManager";

    // Singleton
    public static RepairPermissionManager mInstance = null;

    /**
     * Creates the instance on the first call. It is synchronized so that concurrent first calls
     * get the same object.
     */
    public static synchronized RepairPermissionManager getInstance() {
        if (null == mInstance) {
            mInstance = new RepairPermissionManager();
        }

        return mInstance;
    }

    /**
     * Both flags stay set until the matching reset method clears them.
     */
    public boolean mIsOpenedUnity = false;
    public boolean mIsOpenedUrl = false;

    private boolean isSamsung() {

        final String selectManufacturer = "Samsung";
        final String deviceManufacturer = Build.MANUFACTURER;

        MLog.d(TAG, "isSamsung | selectManufacturer = " + selectManufacturer + " | deviceManufacturer = " + deviceManufacturer);

        // The match ignores case, so "SAMSUNG" also counts. A null manufacturer gives false.
        return selectManufacturer.equalsIgnoreCase(deviceManufacturer);
    }

    private boolean isOSAndroid7() {

        final int selectApiOS = Build.VERSION_CODES.N;
        final int deviceApiOS = Build.VERSION.SDK_INT;

        MLog.d(TAG, "isOSAndroid7 | selectApiOS = " + selectApiOS + " | deviceApiOS = " + deviceApiOS);

        // Only exact equality counts, so API 24 matches and API 25 or later does not.
        return selectApiOS == deviceApiOS;
    }

    public boolean isProblematicSamsung() {
        return !RMApplication.isTablet && isOSAndroid7() && isSamsung();
    }

    public void markStateAnotherUrlOpened() {
        MLog.d(TAG, "markStateAnotherUrlOpened");

        mIsOpenedUrl = true;
    }

    public void markStateUnityOpened() {
        MLog.d(TAG, "markStateUnityOpened");

        mIsOpenedUnity = true;
    }

    public boolean isMarkedStateOpenedAnotherUrl() {
        return mIsOpenedUrl;
    }

    public boolean isMarkedStateOpenedUnity() {
        return mIsOpenedUnity;
    }

    public void resetStateAnotherUrlOpened() {
        MLog.d(TAG, "resetStateAnotherUrlOpened");

        mIsOpenedUrl = false;
    }

    public void resetStateUnityOpened() {
        MLog.d(TAG, "resetStateUnityOpened");

        mIsOpenedUnity = false;
    }

    public boolean isUnityInForeground(Context context) {
        final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        final List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        // A null process list is treated as Unity not being in the foreground.
        if (null == processes) {
            return false;
        }

        final String UNITY_SUFFIX = ":unityplayer";
        // For example, package "com.example.app" gives "com.example.app:unityplayer".
        final String unityPackageName = context.getPackageName() + UNITY_SUFFIX;

        for (final ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    processInfo.processName.equals(unityPackageName)) {
                return true;
            }
        }
        return false;
    }

    public void shotDownApp() {
        if (isProblematicSamsung()) {
            MLog.d(TAG, "shotDownApp | it is \"Smartphone\", \"Samsung\" & \"Android 7.0\"");

            // Exits the whole process with status 0. On other devices the method does nothing.
            System.exit(0);

        }
    }

}
