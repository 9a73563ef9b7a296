/*
 * Fetches images for Picasso through an OkHttp client whose responses are cached on disk, capped
 * at 50 MiB, in a subfolder of the app's cache directory. For each request, Picasso's
 * network-policy bits are mapped onto OkHttp cache-control. Unsuccessful HTTP statuses become a
 * ResponseException, and shutdown closes the cache.
 */
package co.evrato.mercury.util;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * Picasso's Downloader over OkHttp3, with an HTTP disk cache in the app's cache dir that follows
 * Picasso's network policy.
 */
public class DiskCacheOkHttp3Downloader implements Downloader {

    public static final String CACHE_DIR = "picasso-cache";
    public static final long CACHE_SIZE_BYTES = 50L * 1024 * 1024;

    public final Cache cache;
    public final OkHttpClient client;

    public DiskCacheOkHttp3Downloader(Context context) {
        cache = new Cache(new File(context.getCacheDir(), CACHE_DIR), CACHE_SIZE_BYTES);
        client = new OkHttpClient.Builder().cache(cache).build();
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        Request.Builder request = new Request.Builder().url(uri.toString());
        // A policy of 0 sets no cache-control, so OkHttp's normal HTTP caching rules decide.
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                // Offline-only wins over the other bits: FORCE_CACHE makes OkHttp answer from the
                // cache alone, which gives a 504 when nothing is cached, and that 504 then ends in
                // the exception below.
                request.cacheControl(CacheControl.FORCE_CACHE);
            } else {
                CacheControl.Builder cacheControl = new CacheControl.Builder();
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    cacheControl.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    cacheControl.noStore();
                }
                request.cacheControl(cacheControl.build());
            }
        }
        okhttp3.Response response = client.newCall(request.build()).execute();
        ResponseBody body = response.body();
        if (!response.isSuccessful()) {
            // The body is closed before throwing so the connection is released, because Picasso
            // never receives an unsuccessful body.
            body.close();
            throw new ResponseException(response.code() + " " + response.message(), networkPolicy, response.code());
        }
        // A non-null cacheResponse marks the result as served from the disk cache, and
        // contentLength is -1 when the length is unknown.
        return new Response(body.byteStream(), response.cacheResponse() != null, body.contentLength());
    }

    @Override
    public void shutdown() {
        try {
            // A failure to close is ignored, because shutdown declares no exception.
            cache.close();
        } catch (IOException ignored) {
        }
    }
}
