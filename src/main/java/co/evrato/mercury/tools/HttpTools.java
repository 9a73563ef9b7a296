/*
 * httpGet and httpPost go through request, which like downloadAndCache builds its connection with
 * open, throws through checkResponse on a non-2xx status and reads the body with copy. Calls are
 * blocking and throw IOException to the caller, except downloadAndCache, which runs on the
 * ThreadTools worker pool and reports through its observer instead.
 */
package co.evrato.mercury.tools;

import android.content.Context;

import co.evrato.mercury.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observer;
import java.util.UUID;

/**
 * Blocking HTTP calls over HttpURLConnection, plus a file download cached in the app's cache dir.
 */
public class HttpTools {

    public static final String TAG = "HttpTools";
    /**
     * Used by open as both the connect and the read timeout, 15 seconds each.
     */
    public static final int TIMEOUT_MILLIS = 15000;

    public static String httpGet(String url) throws IOException {
        return request(url, "GET", null);
    }

    /**
     * Posts the JSON text as the body and returns the response body.
     */
    public static String httpPost(String url, String json) throws IOException {
        return request(url, "POST", json);
    }

    /**
     * Fetches on a worker thread into a cache file named after the url, reusing it once present.
     * The observer gets, on that thread, a null Observable and the file path, or null on failure.
     */
    public static void downloadAndCache(final Context context, final String url, final String suffix, final Observer observer) {
        ThreadTools.getWorker().execute(new Runnable() {
            @Override
            public void run() {
                String path = null;
                try {
                    // nameUUIDFromBytes gives the same UUID for the same url every time, so a url
                    // always maps to one file, e.g. "<uuid>.png" for suffix ".png"; the same url
                    // with another suffix gets a separate file.
                    File file = new File(context.getCacheDir(), UUID.nameUUIDFromBytes(url.getBytes("UTF-8")) + suffix);
                    if (!file.exists()) {
                        // Downloading into a .tmp file and renaming it only when complete means a
                        // failed download never leaves a partial file under the cache name, so the
                        // next call fetches again.
                        File tmp = new File(file.getPath() + ".tmp");
                        HttpURLConnection connection = open(url, "GET");
                        try {
                            checkResponse(connection);
                            OutputStream out = new FileOutputStream(tmp);
                            try {
                                copy(connection.getInputStream(), out);
                            } finally {
                                out.close();
                            }
                        } finally {
                            connection.disconnect();
                        }
                        // A failed rename is treated like a failed download: the exception is
                        // caught below and path stays null.
                        if (!tmp.renameTo(file)) {
                            throw new IOException("cannot write " + file);
                        }
                    }
                    path = file.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                    MLog.e(TAG, "downloadAndCache url=" + url + " cause=" + e.getMessage());
                }
                // Runs exactly once per call, on the worker thread, whether or not the download
                // worked.
                observer.update(null, path);
            }
        });
    }

    public static String request(String url, String method, String body) throws IOException {
        MLog.d(TAG, method + " " + url);
        HttpURLConnection connection = open(url, method);
        try {
            // A null body sends no request body; otherwise the body must be written before
            // checkResponse, because asking for the response code sends the request.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            // A non-2xx reply throws here, e.g. "HTTP 404 <url>", and its body is not read.
            checkResponse(connection);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(connection.getInputStream(), out);
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on any exception, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Only configures the connection; nothing is sent until the caller writes a body or reads the
     * response.
     */
    public static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    /**
     * Any status outside 2xx throws, with the status in the message.
     */
    public static void checkResponse(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // Accepts 200 to 299 inclusive: 204 passes, 301 or 500 throws.
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code + " " + connection.getURL());
        }
    }

    /**
     * Closes the input stream but leaves the output open; callers close it themselves, as
     * downloadAndCache does in its finally block.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }
}
