package co.evrato.mercury.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class GooglePlayTools {

    /**
     * Opens the app's page in the Play Store app, or in the browser when the store is missing.
     */
    public static void openInGooglePlay(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            UrlTools.openUrlExternally(activity, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }
}
