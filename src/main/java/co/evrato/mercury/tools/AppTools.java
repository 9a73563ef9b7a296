package co.evrato.mercury.tools;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppTools {

    /**
     * The versionName of the app's package, or "" if the package manager does not know it.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
