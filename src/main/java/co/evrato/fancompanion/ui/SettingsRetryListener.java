/*
 * Click handler for the retry button after a failed settings load: it calls
 * SplashActivity.loadSettings again with the project kept in the wrapped SettingsLoadListener.
 */
package co.evrato.fancompanion.ui;

import android.view.View;

public class SettingsRetryListener implements View.OnClickListener {
    public final SettingsLoadListener settingsLoadListener;

    public SettingsRetryListener(final SettingsLoadListener settingsLoadListener) {
        this.settingsLoadListener = settingsLoadListener;
    }

    @Override
    public void onClick(View view) {
        settingsLoadListener.activity.loadSettings(settingsLoadListener.project);
    }
}
