package co.evrato.mercury.tools;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceTools {

    /**
     * Uses the system density, so it works without a context (e.g. in static initialisers).
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The real size of the default display, system bars included.
     */
    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Devices before Android 6.0 (Marshmallow) count as old.
     */
    public static boolean isOldDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * The API level of Android 4.4 (KitKat).
     */
    public static int API19() {
        return Build.VERSION_CODES.KITKAT;
    }
}
