/*
 * Holds one Gson and one JsonParser made at class load; both getters hand every caller those same
 * instances.
 */
package co.evrato.mercury.tools;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

/**
 * Shared Gson and JsonParser instances; both are thread-safe.
 */
public class GsonTools {

    public static final Gson gson = new Gson();
    public static final JsonParser jsonParser = new JsonParser();

    public static Gson getGson() {
        return gson;
    }

    public static JsonParser getJsonParser() {
        return jsonParser;
    }
}
