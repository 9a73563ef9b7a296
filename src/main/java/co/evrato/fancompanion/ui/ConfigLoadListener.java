/*
 * Receives the result of ConfigLoader.loadConfig for the splash screen. On success it passes the
 * loaded Config to SplashActivity.chooseProject. On failure it shows the generic error dialog,
 * whose retry button reloads the same url.
 */
package co.evrato.fancompanion.ui;

import co.evrato.mercury.MLog;
import co.evrato.mercury.config.Config;
import co.evrato.mercury.config.ConfigLoader;

public class ConfigLoadListener implements ConfigLoader.Callback {

    public final SplashActivity activity;
    public final String url;

    public ConfigLoadListener(final SplashActivity activity, final String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onConfigLoaded(final Config config) {
        MLog.d(SplashActivity.TAG, "loadConfig onSuccess config=" + config);
        activity.chooseProject(config);
    }

    @Override
    public void onFailedToLoadConfig(final String message) {
        MLog.d(SplashActivity.TAG, "loadConfig onError reason=" + message);
        // The failure message is only logged. The retry listener keeps this instance so that its
        // click can read back both the activity and the url.
        activity.showGenericErrorDialog(new ConfigRetryListener(this));
    }
}
