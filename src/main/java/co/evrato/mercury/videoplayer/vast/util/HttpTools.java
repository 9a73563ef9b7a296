package co.evrato.mercury.videoplayer.vast.util;

import android.text.TextUtils;

import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.ThreadTools;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTools {

    public static final String TAG = "VASTHttpTools";
    public static final int TIMEOUT_MILLIS = 15000;

    /**
     * Fires a GET at a tracking URL on a worker thread, so it may be called from the main thread;
     * the body is read and dropped, and failures are only logged.
     */
    public static void httpGetURL(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ThreadTools.getWorker().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url.trim()).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    if (in != null) {
                        byte[] buffer = new byte[4096];
                        while (in.read(buffer) != -1) {
                        }
                        in.close();
                    }
                    MLog.d(TAG, "httpGetURL url=" + url + " code=" + code);
                } catch (Exception e) {
                    MLog.e(TAG, "httpGetURL url=" + url + " cause=" + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
