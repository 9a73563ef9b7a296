/*
 * Keeps HTTP cookies across launches by wrapping the JDK's in-memory CookieStore and mirroring it
 * as a JSON array in private SharedPreferences. The constructor rebuilds cookies from that array,
 * turns each saved absolute expiry back into a max-age and skips those already past. add records
 * each cookie's JSON in the saved map, and every change calls save, which rewrites the whole array
 * from the cookies the inner store still returns. Reads go straight to the inner store, and the
 * overridden store methods are synchronized on this instance.
 */
package co.evrato.mercury.videoplayer.vast.util.cookies;

import android.content.Context;
import android.content.SharedPreferences;

import co.evrato.mercury.MLog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore kept across launches: an in-memory store whose cookies are also written, with
 * their URI and expiry time, as JSON to SharedPreferences after each change and read back on
 * creation. Expired cookies are dropped.
 */
public class PersistentCookieStore implements CookieStore {

    public static final String TAG = "PersistentCookieStore";
    public static final String PREFS_NAME = "mercury_cookies";
    public static final String KEY_COOKIES = "cookies";

    public final CookieStore store = new CookieManager().getCookieStore();
    /**
     * The saved form of each cookie; HttpCookie equality is by name, domain and path.
     */
    public final Map<HttpCookie, JsonObject> saved = new HashMap<>();
    public final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            // On first launch the default "[]" gives an empty list. A malformed entry throws out
            // of the whole loop into the catch, so entries after it are not loaded while earlier
            // ones stay.
            for (JsonElement element : JsonParser.parseString(prefs.getString(KEY_COOKIES, "[]")).getAsJsonArray()) {
                JsonObject json = element.getAsJsonObject();
                HttpCookie cookie = new HttpCookie(json.get("name").getAsString(), json.get("value").getAsString());
                if (json.has("domain")) cookie.setDomain(json.get("domain").getAsString());
                if (json.has("path")) cookie.setPath(json.get("path").getAsString());
                // These fields are read without a has check because add always writes them, and an
                // entry missing one ends loading.
                cookie.setSecure(json.get("secure").getAsBoolean());
                cookie.setHttpOnly(json.get("httpOnly").getAsBoolean());
                cookie.setVersion(json.get("version").getAsInt());
                long expires = json.get("expires").getAsLong();
                // A stored -1 marks a cookie with no max-age, which is loaded with the default
                // max-age.
                if (expires >= 0) {
                    // The expiry is epoch milliseconds: 90 500 ms left gives a max-age of 90 s,
                    // while less than 1000 ms left rounds to 0 and the cookie is skipped.
                    long maxAge = (expires - System.currentTimeMillis()) / 1000;
                    if (maxAge <= 0) {
                        continue;
                    }
                    cookie.setMaxAge(maxAge);
                }
                URI uri = json.has("uri") ? new URI(json.get("uri").getAsString()) : null;
                store.add(uri, cookie);
                // The stored JSON is kept unchanged, so the saved expiry stays the absolute time
                // first written.
                saved.put(cookie, json);
            }
        } catch (Exception e) {
            MLog.e(TAG, "cannot read stored cookies: " + e.getMessage());
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        JsonObject json = new JsonObject();
        if (uri != null) json.addProperty("uri", uri.toString());
        json.addProperty("name", cookie.getName());
        json.addProperty("value", cookie.getValue());
        if (cookie.getDomain() != null) json.addProperty("domain", cookie.getDomain());
        if (cookie.getPath() != null) json.addProperty("path", cookie.getPath());
        json.addProperty("secure", cookie.getSecure());
        json.addProperty("httpOnly", cookie.isHttpOnly());
        json.addProperty("version", cookie.getVersion());
        // Max-age becomes an absolute time so it still holds after a restart: a max-age of 3600
        // added at time T is saved as T + 3 600 000.
        json.addProperty("expires", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
        // An equal cookie's earlier JSON is replaced by this one.
        saved.put(cookie, json);
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // The saved map entry is left here; save drops it once the inner store stops listing the
        // cookie.
        boolean removed = store.remove(uri, cookie);
        save();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = store.removeAll();
        save();
        return removed;
    }

    /**
     * Writes the cookies the in-memory store still holds (it drops expired ones).
     */
    public void save() {
        List<HttpCookie> cookies = store.getCookies();
        // Pruning the map to what the store returns removes deleted and expired cookies from both
        // the map and the array written below.
        saved.keySet().retainAll(cookies);
        JsonArray array = new JsonArray();
        for (HttpCookie cookie : cookies) {
            // A cookie in the store with no saved JSON is not written.
            if (saved.containsKey(cookie)) {
                array.add(saved.get(cookie));
            }
        }
        // apply writes in the background, and the new array replaces the whole previous value.
        prefs.edit().putString(KEY_COOKIES, array.toString()).apply();
    }
}
