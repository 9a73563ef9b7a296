/*
 * Holds a static JSON settings tree whose top-level keys are locale codes, and reads typed values
 * from the sub-object of the current locale. init stores the tree and setLocale picks the
 * sub-object; each getter then goes through getSettings, falling back to "", a default or an empty
 * list where it checks for a missing key. On top of this it parses more-menu entries from flat
 * "tab_N_*" keys, builds Unity config objects by mapping template fields to settings keys, and
 * returns an ad countdown only while its start time is still ahead of server time.
 */
package co.evrato.fancompanion.lvis;

import android.text.TextUtils;
import android.util.Pair;

import co.evrato.fancompanion.model.lobby.LobbyItem;
import co.evrato.mercury.MLog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.evrato.enmasse.core.Enmasse;

public class AppSettings {
    public static Locale getCurrentLocale() {
        return locale;
    }

    /**
     * String names of settings keys, read from the current locale's sub-object.
     */
    public static class KEY {
        public static final String MORE_MENU = "more_menu";
        public static final String SHARE_TEXT_TEMPLATE = "share_text";

        public static final String TEXT_ARTICLE = "text_article";
        public static final String TEXT_VIDEO = "text_video";
        public static final String TEXT_VIDEO_360 = "text_video_360";
        public static final String TEXT_GALLERY = "text_gallery";
        public static final String TEXT_AR_MOMENT = "text_ar_moment";
        public static final String TEXT_QUIZ = "text_quiz";
        public static final String TEXT_POLL = "text_poll";
        public static final String TEXT_SWING = "text_swing";
        public static final String TEXT_PROFILE = "text_profile";

        public static final String GA_ID = "ga_id_android";

        public static final String UNITY_CTC_CONFIG_TEMPLATE = "ctc_config_template";
        public static final String LVIS_MOBILE_USE_WSS_PROTOCOL = "lvis_mobile_use_wss_protocol";
        public static final String LVIS_MOBILE_RELOAD_EVENTS_HISTORY = "lvis_mobile_reload_events_history";

        public static final String AD_STICKY_URL = "ad_sticky_url";
        public static final String AD_STICKY_IMAGE = "ad_sticky_image";
        public static final String AD_STICKY_TARGET = "ad_sticky_target";

        public static final String AR_SAFETY_WARNING_TITLE = "ar_safety_warning_title";
        public static final String AR_SAFETY_WARNING_DESCRIPTION = "ar_safety_warning_description";
        public static final String AR_ANDROID_UNSUPPORTED_DEVICE_BEHAVIOUR = "ar_android_unsupported_device_behaviour";
        public static final String AR_ANDROID_SUPPORTED_DEVICES = "ar_android_supported_devices";
        public static final String AR_ANDROID_SUPPORTED_VERSION = "ar_android_supported_version";
        public static final String AR_ANDROID_UNSUPPORTED_VERSION_TITLE = "ar_android_unsupported_version_title";
        public static final String AR_ANDROID_UNSUPPORTED_VERSION_TEXT = "ar_android_unsupported_version_text";
        public static final String AR_ANDROID_UNSUPPORTED_DEVICE_RELAXED_TITLE = "ar_android_unsupported_device_relaxed_title";
        public static final String AR_ANDROID_UNSUPPORTED_DEVICE_RELAXED_TEXT = "ar_android_unsupported_device_relaxed_text";
        public static final String AR_ANDROID_UNSUPPORTED_DEVICE_STRICT_TITLE = "ar_android_unsupported_device_strict_title";
        public static final String AR_ANDROID_UNSUPPORTED_DEVICE_STRICT_TEXT = "ar_android_unsupported_device_strict_text";
        /**
         * These two are values of the ar_android_unsupported_device_behaviour setting rather than
         * key names.
         */
        public static final String AR_ANDROID_UNSUPPORTED_DEVICE_BEHAVIOUR_STRICT = "strict";
        public static final String AR_ANDROID_UNSUPPORTED_DEVICE_BEHAVIOUR_RELAXED = "relaxed";
        public static final String AR_BUTTON_ACTIVE = "ar_button_active";
        public static final String AR_BUTTON_NON_ACTIVE = "ar_button_non_active";

        public static final String LOBBY_ELEMENTS = "lobby_elements";

        public static final String TABS = "tabs";
        public static final String SHOW_MODE = "mode";

        /**
         * getCountdown parses this value as a number of seconds and multiplies it by 1000 before
         * comparing it with server time.
         */
        public static final String AD_COUNTDOWN_START_TIME = "starttime";
        public static final String AD_COUNTDOWN_IMAGE = "image";

        public static final String GRID_BACKGROUND_IMAGE = "grid_background_image";
        public static final String GRID_TABLET_BACKGROUND_IMAGE = "tablet_grid_right_columt_background_image";

        public static final String UNITY_CONFIG_TEMPLATE = "unity_config_template_android";

        public static final String USER_AGENT_FOR_WEB_VIEWS = "webview_ua";

        public static final String ERROR_NOT_SUPPORTED_OS_VERSION = "error_not_supported_os_version";

        // APP UPGRADE
        public static final String MIN_VERSION_UPGRADE_CTA = "min_version_upgrade_cta";
        public static final String RECOMMENDED_VERSION_UPGRADE_CTA = "recommended_version_upgrade_cta";
        public static final String ANDROID_MIN_VERSION = "android_min_version";
        public static final String ANDROID_RECOMMENDED_VERSION = "android_recommended_version";
    }

    /**
     * Null until init receives a non-null tree; isEmpty reports exactly that state.
     */
    public static JsonObject settings;
    /**
     * Default locale whose code "all" selects the "all" entry of the tree.
     */
    public static Locale locale = new Locale("all", "all", null, null);

    /**
     * A null argument is ignored, so a tree loaded earlier stays in place.
     */
    public static void init(JsonObject settings) {
        if (settings != null) {
            AppSettings.settings = settings;
        }
    }

    public static boolean isEmpty() {
        return settings == null;
    }

    /**
     * Requires the tree to hold a JSON object under the current locale code; with no tree loaded
     * it returns a fresh empty object, so lookups find no keys.
     */
    public static JsonObject getSettings() {
        return settings != null ? settings.get(locale.code).getAsJsonObject() : new JsonObject();
    }

    /**
     * A missing key gives ""; a value that isn't a primitive makes getAsString throw.
     */
    public static String getString(String key) {
        return getSettings().has(key) ? getSettings().get(key).getAsString() : "";
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getSettings().has(key) ? getSettings().get(key).getAsBoolean() : defValue;
    }

    /**
     * Reads the interaction count for a star from a numbered key; with nStarsFilled = 3 the key is
     * "stars_number_of_interactions_3_star".
     */
    public static int getNumberOfInteractionsToGetStars(int nStarsFilled) {
        String key = "stars_number_of_interactions_#_star".replace("#", String.valueOf(nStarsFilled));
        try {
            return getSettings().get(key).getAsInt();
        } catch (Exception e) {
            e.printStackTrace();
            // When the key is missing or unreadable, the fallback is linear: 1 star gives 5, 2
            // gives 15, 3 gives 25.
            return (nStarsFilled - 1) * 10 + 5;
        }

    }

    /**
     * Unlike the other list getters, this one doesn't check that the key exists first.
     */
    public static List<Tab> getTabs() {
        return Enmasse.getGson().fromJson(getSettings().get(KEY.TABS), (new TypeToken<List<Tab>>() {
        }).getType());
    }


    public static List<LobbyItem> getLobbyElements() {
        return getSettings().has(KEY.LOBBY_ELEMENTS) ?
                Enmasse.getGson().fromJson(getSettings().get(KEY.LOBBY_ELEMENTS).getAsJsonArray(), (new TypeToken<ArrayList<LobbyItem>>() {
                }).getType())
                : new ArrayList<>();
    }

    /**
     * Gson fills each item's own fields, then each item's tabs are rebuilt from the flat "tab_N_*"
     * keys of the JSON object at the same index, so both lists must keep the array's order.
     */
    public static List<MenuItem> getMoreMenu() {
        if (getSettings().has(KEY.MORE_MENU)) {
            JsonArray jsonArray = getSettings().get(KEY.MORE_MENU).getAsJsonArray();
            List<MenuItem> moreMenu = Enmasse.getGson().fromJson(jsonArray, (new TypeToken<ArrayList<MenuItem>>() {
            }).getType());
            for (int i = 0; i < moreMenu.size(); i++)
                moreMenu.get(i).tabs = parseMenuItems(jsonArray.get(i).getAsJsonObject());

            return moreMenu;
        }

        return new ArrayList<>();
    }

    public static void setLocale(Locale locale) {
        AppSettings.locale = locale;
    }

    // helper method
    public static List<MenuItem> parseMenuItems(JsonObject element) {
        // count is the highest N of the "tab_N_" keys; "tab_3_caption" splits to 3. A key such
        // as "tab_x" throws NumberFormatException.
        int count = 0;
        for (Map.Entry<String, JsonElement> entry : element.entrySet()) {
            if (entry.getKey().startsWith("tab_")) {
                count = Math.max(count, Integer.valueOf(entry.getKey().split("_")[1]));
            }
        }
        // With no "tab_" keys the loop never runs and the method returns null, not an empty list.
        List<MenuItem> list = null;
        for (int i = 1; i <= count; i++) {
            if (list == null) {
                list = new ArrayList<>();
            }
            // Every number from 1 to count yields an item even if its keys are absent; keys
            // tab_1_* and tab_3_* give three items, the second with all fields null.
            list.add(parseMenuItem(element, i));
        }
        return list;
    }

    // helper method
    public static MenuItem parseMenuItem(JsonObject element, int tabNumber) {
        // type and caption are required and uri and url are optional; a missing type throws before
        // the others are read, and the exception is only logged, so a partly filled item is still
        // returned.
        MenuItem tab = new MenuItem();
        try {
            tab.type = element.get(String.format("tab_%d_type", tabNumber)).getAsString();
            String keyUri = String.format("tab_%d_uri", tabNumber);
            if (element.has(keyUri)) {
                tab.uri = element.get(keyUri).getAsString();
            }
            tab.caption = element.get(String.format("tab_%d_caption", tabNumber)).getAsString();
            if (element.has(String.format("tab_%d_url", tabNumber))) {
                tab.webviewUrl = element.get(String.format("tab_%d_url", tabNumber)).getAsString();
            }

        } catch (Exception e) {
            MLog.d("getMenuItemTab", "exception: " + e.toString());
        }
        return tab;
    }

    /**
     * Top-level more-menu entry as filled by Gson; tabs is set afterwards by parseMenuItems, and
     * webviewUrl accepts both camelCase and snake_case names.
     */
    public static class MenuItem {
        public String type;
        public String uri;
        public String caption;
        @SerializedName(value = "webviewUrl", alternate = {"webview_url"})
        public String webviewUrl;
        public List<MenuItem> tabs;
        public boolean secret;
        public String target;
        public String css_inject;
        public String title;
    }

    /**
     * Bottom tab as read by getTabs; webviewKey and userAgent also accept snake_case names.
     */
    public static class Tab {
        public String type;
        public String uri;
        public String baseUrl;
        public String caption;
        public String icon;
        public String selected_icon;
        @SerializedName(value = "webviewKey", alternate = {"webview_key"})
        public String webviewKey;
        public String webviewUrl;
        @SerializedName(value = "userAgent", alternate = {"webview_ua"})
        public String userAgent;
    }

    public static class Countdown {
        public String startTime;
        public String image;
    }

    /**
     * code selects the settings sub-object; the other fields travel with it.
     */
    public static class Locale {
        public String code;
        public String name;
        public String pa_id;
        public String av_id;

        public Locale(String code, String name, String pa_id, String av_id) {
            this.code = code;
            this.name = name;
            this.pa_id = pa_id;
            this.av_id = av_id;
        }

        @Override
        public boolean equals(Object obj) {
            // Two locales are equal when their codes match, whatever their names or ids.
            return code.equals(((Locale) obj).code);
        }
    }

    /**
     * Returns null unless both values are set and the start lies in the future; with starttime
     * "1000" the start is 1,000,000 and it must exceed server time.
     */
    public static Countdown getCountdown() {
        String startTimeLong = getString(KEY.AD_COUNTDOWN_START_TIME);
        String image = getString(KEY.AD_COUNTDOWN_IMAGE);
        // A non-numeric start time makes Long.valueOf throw NumberFormatException.
        if (TextUtils.isEmpty(startTimeLong) || TextUtils.isEmpty(image) || (Long.valueOf(startTimeLong) * 1000 - Enmasse.getInstance().getServerTime() <= 0)) {
            return null;
        }

        Countdown countdown = new Countdown();
        countdown.startTime = startTimeLong;
        countdown.image = image;

        return countdown;
    }

    /**
     * Each pair maps an output name (first) to a settings key (second); with the pair ("a", "b"),
     * the value stored under b is copied into the result under a. Keys missing from settings are
     * skipped.
     */
    static public JsonObject getConfigData(List<Pair<String, String>> unityTemplateFields) {
        JsonObject data = AppSettings.getSettings();
        JsonObject configData = new JsonObject();
        for (Pair<String, String> entry : unityTemplateFields) {
            if (data.has(entry.second)) {
                JsonElement jsonElement = data.get(entry.second);
                // The element is added as-is whatever its kind, so arrays and objects keep their
                // nesting.
                if (jsonElement.isJsonArray()) {
                    configData.add(entry.first, jsonElement.getAsJsonArray());
                } else if (jsonElement.isJsonObject()) {
                    configData.add(entry.first, jsonElement.getAsJsonObject());
                } else {
                    configData.add(entry.first, jsonElement.getAsJsonPrimitive());
                }
            }
        }
        return configData;
    }

    /**
     * The setting holds JSON text in a string; each of its keys and string values becomes one
     * (output name, settings key) pair for getConfigData.
     */
    public static List<Pair<String, String>> getUnityTemplateFieldsByKey(String key) {
        if (getSettings().has(key)) {
            try {
                JSONObject jsonObject = new JSONObject(getSettings().get(key).getAsString());

                List<Pair<String, String>> unityTemplateFields = new ArrayList<>();
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    unityTemplateFields.add(new Pair(next, jsonObject.getString(next)));
                }
                return unityTemplateFields;
            } catch (JSONException e) {
                return new ArrayList<>();
            }

        } else {
            return new ArrayList<>();
        }
    }

}
