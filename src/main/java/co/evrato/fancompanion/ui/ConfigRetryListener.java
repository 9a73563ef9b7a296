/*
 * Click handler for the retry button after a failed config load: it calls
 * SplashActivity.loadConfig again with the url kept in the wrapped ConfigLoadListener.
 */
package co.evrato.fancompanion.ui;

import android.view.View;

public class ConfigRetryListener implements View.OnClickListener {
    public final ConfigLoadListener configLoadListener;

    public ConfigRetryListener(final ConfigLoadListener configLoadListener) {
        this.configLoadListener = configLoadListener;
    }

    @Override
    public void onClick(View view) {
        configLoadListener.activity.loadConfig(configLoadListener.url);
    }
}
