/*
 * Fetches config JSON over HTTP on a worker thread, parses it with Gson, keeps the result in a
 * static field and reports the outcome to a callback. The callback is invoked from inside the
 * worker task, on whatever thread runs it, not on the caller's thread.
 */
package co.evrato.mercury.config;

import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.GsonTools;
import co.evrato.mercury.tools.HttpTools;
import co.evrato.mercury.tools.ThreadTools;

public class ConfigLoader {

    public static final String TAG = "ConfigLoader";

    /**
     * Keeps the most recently loaded config
     */
    public static Config config;

    public static Config getConfig() {
        return config;
    }

    public static void loadConfig(final String url, final Callback callback) {
        loadConfig(url, null, callback);
    }

    /**
     * The locale is only logged here; it is not added to the request URL.
     */
    public static void loadConfig(final String url, final String locale, final Callback callback) {
        MLog.d(TAG, "loadConfig url=" + url + " locale=" + locale);

        ThreadTools.getWorker().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = HttpTools.httpGet(url);
                    Config config = GsonTools.getGson().fromJson(response, Config.class);
                    // The field is set before the callback, so getConfig called inside
                    // onConfigLoaded returns this result; a null response makes Gson return null.
                    ConfigLoader.config = config;

                    MLog.d(TAG, "loadConfig onSuccess=" + response);
                    // An exception thrown by onConfigLoaded is also caught below, which then calls
                    // onFailedToLoadConfig as well.
                    callback.onConfigLoaded(getConfig());
                } catch (Exception e) {
                    e.printStackTrace();
                    MLog.d(TAG, "loadConfig onError cause=" + e.getMessage());
                    callback.onFailedToLoadConfig(e.getMessage());
                }
            }
        });
    }

    public interface Callback {
        void onConfigLoaded(Config config);

        void onFailedToLoadConfig(String cause);
    }
}
