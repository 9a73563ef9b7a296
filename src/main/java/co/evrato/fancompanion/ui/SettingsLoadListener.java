/*
 * Handles the result of the LViS settings load that SplashActivity.loadSettings starts. On success
 * it fills AppSettings, builds the global GATracker from the id stored there, sets two LViS
 * connection flags and sends an Analytics state event tagged with the current mode. It then calls
 * checkForUpdate to continue the splash flow. On failure it shows the generic error dialog, whose
 * retry loads settings again for the same project.
 */
package co.evrato.fancompanion.ui;

import co.evrato.fancompanion.AdobeTracker;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ga.GATracker;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.ui.ar.bridge.UnityBridgeHelper;
import co.evrato.mercury.MLog;
import co.evrato.mercury.config.Config;

import com.adobe.mobile.Analytics;
import com.google.gson.JsonObject;

import java.util.HashMap;

import uk.co.evrato.enmasse.util.ResultCallback;
import uk.co.evrato.lvis.core.LViS;

public class SettingsLoadListener implements ResultCallback {
    public final SplashActivity activity;
    public final Config.LViS.Project project;

    public SettingsLoadListener(final SplashActivity activity, final Config.LViS.Project project) {
        this.activity = activity;
        this.project = project;
    }

    @Override
    public void onSuccess(final Object result) {
        MLog.d(SplashActivity.TAG, "loadSettings onSuccess result" + result);
        // The result is cast to JsonObject and stored first, because every AppSettings lookup
        // below reads from it.
        AppSettings.init((JsonObject) result);
        RMApplication.globalTracker = new GATracker(activity.getApplicationContext(), AppSettings.getString("ga_id_android"));
        RMApplication.globalTracker.trackEvent(GATracker.Category.SPLASH, GATracker.Action.VIEW);
        LViS.getInstance().setWssSupport(AppSettings.getBoolean("lvis_mobile_use_wss_protocol", true));

        LViS.getInstance().setReloadEventsHistorySupport(AppSettings.getBoolean("lvis_mobile_reload_events_history", true));

        // Maps the mode string to an app status. Any mode other than dos, pre or post keeps the
        // PRE_SHOW default, so an unrecognised value is reported as pre-show.
        String appStatus = AdobeTracker.ContextValue.PRE_SHOW;
        final String mode = UnityBridgeHelper.getCurrentMode();
        switch (mode) {
            case "dos":
                appStatus = AdobeTracker.ContextValue.DOS;
                break;
            case "pre":
                appStatus = AdobeTracker.ContextValue.PRE_SHOW;
                break;
            case "post":
                appStatus = AdobeTracker.ContextValue.POST_SHOW;
                break;
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put(AdobeTracker.ContextKey.PAGE_FRANCHISE, AdobeTracker.ContextValue.LOUD_HOUSE_NY_MARATHON);
        // The layout type reports tablet or phone from the same isTablet flag that the activity
        // uses for orientation.
        map.put(AdobeTracker.ContextKey.LAYOUT_TYPE, RMApplication.isTablet ? AdobeTracker.ContextValue.TABLET : AdobeTracker.ContextValue.MOBILE_PHONE);
        map.put(AdobeTracker.ContextKey.APP_STATUS, appStatus);
        Analytics.trackState(AdobeTracker.PageName.KIDS_CHOICE_SPORTS_SITE, map);

        // The chain continues here: the update check either shows an update dialog or moves on to
        // the home screen.
        activity.checkForUpdate();
    }

    @Override
    public void onFailure(String error) {
        // The error text is ignored. The retry wraps this listener so that a click can reach its
        // activity and project.
        activity.showGenericErrorDialog(new SettingsRetryListener(this));
    }
}
