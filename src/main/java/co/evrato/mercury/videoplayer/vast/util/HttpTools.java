package co.evrato.mercury.videoplayer.vast.util;

import android.text.TextUtils;

import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.ThreadTools;

public class HttpTools {

    public static final String TAG = "VASTHttpTools";

    /**
     * Fires a GET at a tracking URL on a worker thread, so it may be called from the main thread;
     * the body is dropped, and failures are only logged.
     */
    public static void httpGetURL(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ThreadTools.getWorker().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    co.evrato.mercury.tools.HttpTools.httpGet(url.trim());
                } catch (Exception e) {
                    MLog.e(TAG, "httpGetURL url=" + url + " cause=" + e.getMessage());
                }
            }
        });
    }
}
