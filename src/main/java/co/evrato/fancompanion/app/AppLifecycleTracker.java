/*
 * Keeps a name-keyed record of which activities are currently started, and counts started
 * HomeActivity instances so that one moving from zero to one resets RepairPermissionManager's
 * state. onActivityStarted increments the count and adds the class's simple name;
 * onActivityStopped decrements it and removes the name. The count therefore reflects HomeActivity
 * instances between their start and stop callbacks. Every other lifecycle callback does nothing.
 */
package co.evrato.fancompanion.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.ar.repair.RepairPermissionManager;
import co.evrato.mercury.MLog;

import java.util.HashMap;

public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = AppLifecycleTracker.class.getSimpleName();
    /**
     * Number of HomeActivity instances that are started but not yet stopped, changed only in
     * onActivityStarted and onActivityStopped.
     */
    public int startedHomeCount = 0;

    // simple names of the activities that are currently started
    public HashMap<String, String> startedActivities = new HashMap<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // HomeActivity is recognised by simple class name, the same key used for
        // startedActivities.
        if (activity.getClass().getSimpleName().equals(HomeActivity.class.getSimpleName())) {
            // Only the step from zero to one resets the repair permission state; a second
            // HomeActivity starting while one is already started leaves it alone.
            if (startedHomeCount == 0) {
                MLog.d(TAG, "onActivityStarted | HomeActivity went to foreground");
                RepairPermissionManager.getInstance().resetStateAnotherUrlOpened();
            }
            startedHomeCount += 1;
        }
        // The map is used as a set: the value is always null, and two started instances of one
        // class share a single entry.
        startedActivities.put(activity.getClass().getSimpleName(), null);
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity.getClass().getSimpleName().equals(HomeActivity.class.getSimpleName())) {
            startedHomeCount -= 1;
            // Reaching zero here means no HomeActivity remains started.
            if (startedHomeCount == 0) {
                MLog.d(TAG, "onActivityStopped | HomeActivity went to background");
            }
        }
        startedActivities.remove(activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
