/*
 * Wraps a single Google Analytics Tracker: the constructor sets dispatch, session timeout and
 * automatic activity tracking, then sends one screen view. The trackEvent overloads all funnel
 * into the four-argument form, which drops empty labels and non-positive values before sending.
 */
package co.evrato.fancompanion.ga;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsTracker {
    public Tracker tracker;

    /**
     * gaCode is the tracking code handed to newTracker; the Tracker created here is the only one
     * events go through.
     */
    public GoogleAnalyticsTracker(Context context, String gaCode) {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
        // dispatch queued hits every 2 seconds
        ga.setLocalDispatchPeriod(2);

        tracker = ga.newTracker(gaCode);
        // A gap of more than 300 seconds between hits starts a new session.
        tracker.setSessionTimeout(300); // 5 min (300 sec)

        tracker.enableAutoActivityTracking(true); // automatic screen view tracking of activities

        // send a screen view with custom dimension 1 cleared
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, null)
                .build());
    }

    public void trackEvent(String category, String action) {
        trackEvent(category, action, null);
    }

    /**
     * -1 is the "no value" marker; since only positive values are sent, the hit carries no value.
     */
    public void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, -1);
    }

    /**
     * Builds one event hit per call and sends it immediately through the shared tracker.
     */
    public void trackEvent(String category, String action, String label, long value) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category).setAction(action);
        // Null and "" labels are both left off the hit.
        if (!TextUtils.isEmpty(label)) eventBuilder.setLabel(label);
        // Zero and negative values are dropped too, so a value of 0 can't be recorded.
        if (value > 0) eventBuilder.setValue(value);
        tracker.send(eventBuilder.build());
    }
}
