/*
 * Records that a piece of content was viewed: view queues work on one background thread that adds
 * the id to a persisted set of viewed ids and then POSTs to a URL built from the LViS
 * "content-tracker" asset. The request body holds the Enmasse session id as userId. isViewed reads
 * the same persisted set. Because the executor has a single thread, the read-add-write updates to
 * the set from separate view calls never overlap.
 */
package co.evrato.fancompanion.lvis;

import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.HttpTools;
import co.evrato.mercury.tools.PrefsTools;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.lvis.core.LViS;

public class ContentTracker {
    public static final String LOG_TAG = "ContentTracker";
    public static final String KEY_VIEWED_ELEMENTS = "key_viewed_elements";
    /**
     * A single thread runs queued view tasks one at a time in submission order.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static String getLogTag() {
        return LOG_TAG;
    }

    public static JSONObject getPayload() throws Exception {
        return buildUserPayload();
    }

    public static JSONObject buildUserPayload() throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("userId", Enmasse.getInstance().getSessionId());
        return payload;
    }

    public static String getBaseUrl() {
        try {
            // The base URL is the "data" string of the first entry in the "content-tracker" asset
            // array.
            JsonArray contentTrackerArray = LViS.getInstance().getAssets().getAsJsonArray("content-tracker");
            JsonObject object = contentTrackerArray.get(0).getAsJsonObject();
            return object.get("data").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the base is "", so view posts to a path such as "/video/42/view".
            return "";
        }
    }

    /**
     * Reports only ids already written by a finished view task; a view still waiting in the queue
     * isn't counted yet.
     */
    public static boolean isViewed(String id){
        Set<String> viewed = PrefsTools.readSet(KEY_VIEWED_ELEMENTS);
        return viewed.contains(id);
    }

    public static void view(final String contentType, final String contentId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The id is saved before the network call, so it stays marked as viewed even
                    // if the POST fails.
                    Set<String> last = PrefsTools.readSet(KEY_VIEWED_ELEMENTS);
                    last.add(contentId);
                    PrefsTools.writeSet(KEY_VIEWED_ELEMENTS, last);

                    // For base "B", type "video" and id "42" the URL is "B/video/42/view".
                    String url = getBaseUrl() + "/" + contentType + "/" + contentId + "/view";
                    String params = getPayload().toString();
                    String result = HttpTools.httpPost(url, params);

                    MLog.d(getLogTag(), "view method=POST URL=" + url + " params=" + params + "\nresult=" + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
