/*
 * Lazily creates, then reuses, one Gson that writes null fields as JSON null instead of omitting
 * them.
 */
package co.evrato.fancompanion.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHelper {
    public static Gson serializingGson;

    public static Gson getGsonSerializeNulls() {
        if(serializingGson == null) {
            serializingGson = new GsonBuilder()
                    .serializeNulls()
                    .create();
        }

        return serializingGson;
    }
}
