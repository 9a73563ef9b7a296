/*
 * Exposes a native module that React Native screens call to report user actions (votes, shares,
 * navigation, analytics, sounds, stored values) and that the app uses to push screen events back
 * to JavaScript. Each bridge method reads the JS argument map: an "is_live" flag, an optional
 * "is_vote" flag that defaults to false, and a "payload" array whose positions carry the
 * arguments. It then forwards the result to the Delegate along with the current Activity. The
 * Delegate chooses the detail fragment for the live/vote flags, and votes, stored values and
 * replies go through that fragment or its element. The two send methods go the other way, emitting
 * device events with a JSON string payload once the React context has an active instance.
 */
package co.evrato.fancompanion.react;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import co.evrato.fancompanion.react.ui.BaseReactFragment;
import co.evrato.fancompanion.react.ui.elements.PollFragment;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.HttpTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.UrlTools;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONObject;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Prediction;
import uk.co.evrato.lvis.model.elements.RegularPoll;
import uk.co.evrato.lvis.model.elements.Trivia;
import uk.co.evrato.lvis.model.elements.base.Element;

public class ReactBridge extends ReactContextBaseJavaModule {

    public static final String TAG = "ReactBridge";

    /**
     * Receives every forwarded call; it is assigned once in the constructor and is read on each
     * bridge call without a null check, so it must be set before JS invokes any method.
     */
    public Delegate delegate;

    /**
     * Event names passed to the device event emitter or to PollFragment.sendData; in this class
     * only GET_BY_KEY, ORIENTATION_CHANGED and ACTIVE_SCREEN_CHANGED are sent.
     */
    public static class Events {
        public static final String RESULTS = "results";
        public static final String VOTED = "voted";
        public static final String DURATION = "duration";
        public static final String STOPPED = "stopped";
        public static final String REVEALED = "revealed";
        public static final String RESULTS_PER_SOURCE = "results-per-source";
        public static final String ORIENTATION_CHANGED = "orientation-changed";
        public static final String ACTIVE_SCREEN_CHANGED = "active-screen-changed";
        public static final String GET_BY_KEY = "get-by-key";
    }

    public ReactBridge(ReactApplicationContext reactContext, Delegate delegate) {
        super(reactContext);
        this.delegate = delegate;
    }

    /**
     * Subclasses must supply getDetailFragment; every other hook has an empty default, so a
     * subclass overrides only the actions it handles and other JS calls are dropped.
     */
    public static abstract class Delegate {
        public abstract BaseReactFragment getDetailFragment(Activity activity, boolean isLive, boolean isVote);

        /**
         * Looks up the fragment again for the same flags on each call and returns its element, so
         * the result follows whichever fragment is current at call time.
         */
        public Element getElement(Activity activity, boolean isLive, boolean isVote) {
            BaseReactFragment detailFragment = getDetailFragment(activity, isLive, isVote);
            return detailFragment.getElement();
        }

        public Event getEvent(Activity activity, boolean isLive, boolean isVote) {
            BaseReactFragment detailFragment = getDetailFragment(activity, isLive, isVote);
            return detailFragment.getEvent();
        }

        public void onShowElement(Activity activity, String eventId, String elementId, boolean executeAction) {}
        public void onShowARExperience(Activity activity, String experienceId) {}
        public void onShare(Activity activity, boolean isLive, boolean isVote) {}
        public void onReactAction(Activity activity, boolean isLive, boolean isVote, String action, String additionalData) {}
        public void onBaseJsRendered(Activity activity, boolean isLive, boolean isVote) {}
        public void onOpenUrl(Activity activity, String url, boolean isInApp) {}
        public void onOpenUri(Activity activity, String uri) {}
        public void onOpenVideoByUrl(Activity activity, String url) {}
        public void onAnalyticOmnitureState(String state, Map<String, Object> contextData) {}
        public void onAnalyticAction(Activity activity, String category, String action, String label, int value) {}
        public void onInteractionIncrease(Activity activity) {}
        public void onScoreIncrease(Activity activity, boolean isLive, boolean isVote, int score) {}
    }

    @Override
    public String getName() {
        // JS reaches this module by this name, as NativeModules.ReactBridge.
        return "ReactBridge";
    }

    @ReactMethod
    public void onReactAction(ReadableMap params) {
        // "is_live" is read without a hasKey check, unlike "is_vote", so callers are expected to
        // always send it.
        boolean isLive = params.getBoolean("is_live");
        boolean isVote = false;
        if (params.hasKey("is_vote")) {
            isVote = params.getBoolean("is_vote");
        }
        ReadableArray payload = params.getArray("payload");
        // The action name is payload[0] and the optional payload[1] is extra data; for example
        // ["share", "x"] forwards action "share" with additionalData "x", and ["share"] forwards
        // null.
        String action = payload.getString(0);
        String additionalData = null;

        if (payload.size() > 1) {
            additionalData = payload.getString(1);
        }

        MLog.d(TAG, "onReactAction action=" + action);
        MLog.d(TAG, "onReactAction additionalData=" + additionalData);

        this.delegate.onReactAction(getCurrentActivity(), isLive, isVote, action, additionalData);
    }

    @ReactMethod
    public void onShowElement(ReadableMap params) {
        ReadableArray payload = params.getArray("payload");
        // Payload layout is [eventId, elementId?, flag?]; missing trailing entries leave elementId
        // null and the flag false.
        String eventId = payload.getString(0);

        String elementId = null;
        if (payload.size() > 1) {
            try {
                // A null entry at position 1 is caught and logged, so elementId stays null instead
                // of aborting the call.
                elementId = payload.getString(1);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        boolean isInitialState = false;
        if (payload.size() > 2) {
            // The third entry is passed as the delegate's executeAction argument.
            isInitialState = payload.getBoolean(2);
        }

        MLog.d(TAG, "onShowElement eventId=" + eventId);
        MLog.d(TAG, "onShowElement elementId=" + elementId);
        MLog.d(TAG, "onShowElement isInitial=" + isInitialState);
        this.delegate.onShowElement(getCurrentActivity(), eventId, elementId, isInitialState);
    }

    @ReactMethod
    public void onShowARExperience(ReadableMap params) {
        String experience = params.getArray("payload").getString(0);
        MLog.d(TAG, "onShowARExperience experience=" + experience);

        this.delegate.onShowARExperience(getCurrentActivity(), experience);
    }

    @ReactMethod
    public void onShare(ReadableMap params) {
        boolean isLive = params.getBoolean("is_live");
        boolean isVote = false;
        if (params.hasKey("is_vote")) {
            isVote = params.getBoolean("is_vote");
        }
        MLog.d(TAG, "onShare isLive=" + isLive);

        this.delegate.onShare(getCurrentActivity(), isLive, isVote);
    }

    @ReactMethod
    public void onJsRendered(ReadableMap params) {
        boolean isLive = params.getBoolean("is_live");
        boolean isVote = false;
        if (params.hasKey("is_vote")) {
            isVote = params.getBoolean("is_vote");
        }
        Activity currentActivity = getCurrentActivity();
        MLog.d(TAG, "onJsRendered isLive=" + isLive);

        // The fragment must exist before the delegate is told; after notifying it, the fragment is
        // fetched again and gets onJsRendered only if it is still attached to its activity.
        if (this.delegate.getDetailFragment(currentActivity, isLive, isVote) != null) {
            this.delegate.onBaseJsRendered(currentActivity, isLive, isVote);

            BaseReactFragment detailFragment = this.delegate.getDetailFragment(currentActivity, isLive, isVote);

            if (detailFragment.isAdded()) {
                detailFragment.onJsRendered();
            }
        }
    }

    @ReactMethod
    public void onOpenUrl(ReadableMap params) {
        MLog.d(TAG, "onOpenUrl params: " + params);

        // The cast assumes the bridge passes a native-backed map, which is how React Native
        // delivers ReadableMap arguments.
        ReadableNativeMap readableNativeMap = (ReadableNativeMap) params;

        String type = readableNativeMap.getArray("payload").getMap(0).getString("type");
        String url = readableNativeMap.getArray("payload").getMap(0).getString("url");

        // isInApp is true only when type is exactly "internal"; a missing or other type such as
        // "external" gives false, and a null type also gives false because equals is called on the
        // literal.
        this.delegate.onOpenUrl(getCurrentActivity(), url, "internal".equals(type));
    }

    @ReactMethod
    public void onOpenUri(ReadableMap params) {
        MLog.d(TAG, "onOpenUri params: " + params);

        // The URI is the first payload entry, passed as a raw string with no parsing.
        String uri = ((ReadableNativeMap) params).getArray("payload").getString(0);
        this.delegate.onOpenUri(getCurrentActivity(), uri);
    }

    @ReactMethod
    public void onOpenVideoByUrl(ReadableMap params) {
        // The video URL is payload[0] and is handed to the delegate unchanged.
        String url = params.getArray("payload").getString(0);
        MLog.d(TAG, "onOpenVideoByUrl url=" + url);

        this.delegate.onOpenVideoByUrl(getCurrentActivity(), url);
    }

    @ReactMethod
    public void onPlaySound(ReadableMap params) {
        String url = params.getArray("payload").getString(0);
        final Activity activity = getCurrentActivity();
        MLog.d(TAG, "onPlaySound url=" + url);

        // Nothing is downloaded when the URL is empty or no activity is in the foreground.
        if(!TextUtils.isEmpty(url) && activity != null) {
            // The URL is normalised by UrlTools.fixUrl and cached with an ".mp3" suffix; the
            // observer receives the local file path, or null when there is no file, in which case
            // nothing is played.
            HttpTools.downloadAndCache(getCurrentActivity(), UrlTools.fixUrl(url), ".mp3", new Observer() {
                @Override
                public void update(Observable o, final Object arg) {
                    if (arg != null) {
                        final String tmpPath = (String) arg;

                        // A new player is made for each sound, so overlapping calls play at the
                        // same time, each one releasing only itself.
                        final MediaPlayer mediaPlayer = new MediaPlayer();
                        try {
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setDataSource(tmpPath);
                            // The player is released when playback finishes or fails. prepare()
                            // blocks until the file is ready.
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mediaPlayer.release();
                                }
                            });
                            mediaPlayer.prepare();
                            mediaPlayer.start();

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Releasing here frees the player when setup or prepare throws,
                            // because the completion listener never fires in that case.
                            mediaPlayer.release();
                        }
                    }
                }
            });
        }

    }

    @ReactMethod
    public void onVote(ReadableMap params) {
        Activity currentActivity = getCurrentActivity();
        boolean isLive = params.getBoolean("is_live");
        boolean isVote = false;
        if (params.hasKey("is_vote")) {
            isVote = params.getBoolean("is_vote");
        }
        // Payload is [optionIndex, count?]; the count defaults to 1, so [2] votes once for option
        // 2 and [2, 3] passes vote([2], [3]).
        int optionIndex = params.getArray("payload").getInt(0);
        int optionVote = 1;
        if (params.getArray("payload").size() > 1) {
            optionVote = params.getArray("payload").getInt(1);
        }
        MLog.d(TAG, "onVote optionIndex=" + optionIndex + " optionVote=" + optionVote + " isLive=" + isLive);

        // Only polls, predictions and trivia accept a vote; any other element type, or no element,
        // ignores the call.
        if (this.delegate.getElement(currentActivity, isLive, isVote) != null) {
            Element element = this.delegate.getElement(currentActivity, isLive, isVote);
            if (element instanceof RegularPoll) {
                ((RegularPoll) element).vote(new int[]{optionIndex}, new int[]{optionVote});
            } else if (element instanceof Prediction) {
                ((Prediction) element).vote(new int[]{optionIndex}, new int[]{optionVote});
            } else if (element instanceof Trivia) {
                ((Trivia) element).vote(new int[]{optionIndex}, new int[]{optionVote});
            }
        }
    }

    @ReactMethod
    public void onMultivote(ReadableMap params) {
        Activity currentActivity = getCurrentActivity();
        boolean isLive = params.getBoolean("is_live");
        boolean isVote = false;
        if (params.hasKey("is_vote")) {
            isVote = params.getBoolean("is_vote");
        }
        // Payload is [[indexes], [counts]], and the two arrays are copied separately, so their
        // lengths are not checked against each other; for example [[0, 2], [1, 4]] becomes
        // vote({0, 2}, {1, 4}).
        ReadableArray optionIndexes = params.getArray("payload").getArray(0);
        ReadableArray optionVotes = params.getArray("payload").getArray(1);
        MLog.d(TAG, "onMultivote optionIndexes=" + optionIndexes + " optionVotes=" + optionVotes + " isLive=" + isLive);

        int[] indexes = new int[optionIndexes.size()];
        int[] votes = new int[optionVotes.size()];
        for (int i = 0; i < optionIndexes.size(); i++) {
            indexes[i] = optionIndexes.getInt(i);
        }
        for (int i = 0; i < optionVotes.size(); i++) {
            votes[i] = optionVotes.getInt(i);
        }
        if (this.delegate.getElement(currentActivity, isLive, isVote) != null) {
            Element element = this.delegate.getElement(currentActivity, isLive, isVote);
            // Unlike onVote, only RegularPoll takes multiple votes; predictions and trivia ignore
            // this call.
            if (element instanceof RegularPoll) {
                 ((RegularPoll) element).vote(indexes, votes);
            }
        }
    }

    @ReactMethod
    public void onAnalyticAction(ReadableMap params) {
        MLog.d(TAG, "onAnalyticAction params: " + params);

        ReadableNativeMap readableNativeMap = (ReadableNativeMap) params;

        // All four fields come from the single map at payload[0]; "value" is read as an int.
        String category = readableNativeMap.getArray("payload").getMap(0).getString("category");
        String action = readableNativeMap.getArray("payload").getMap(0).getString("action");
        String label = readableNativeMap.getArray("payload").getMap(0).getString("label");
        int value = readableNativeMap.getArray("payload").getMap(0).getInt("value");

        this.delegate.onAnalyticAction(getCurrentActivity(), category, action, label, value);
    }

    @ReactMethod
    public void onAnalyticOmnitureState(ReadableMap params) {
        MLog.d(TAG, "onAnalyticOmnitureState params: " + params);

        ReadableArray payload = ((ReadableNativeMap) params).getArray("payload");
        String state = null;
        HashMap<String, Object> contextData = null;

        // With no payload the delegate is not called at all; otherwise payload[0] supplies "state"
        // and the "context_data" map, converted to a HashMap for the delegate.
        if (payload != null) {
            state = payload.getMap(0).getString("state");
            contextData = payload.getMap(0).getMap("context_data").toHashMap();

            this.delegate.onAnalyticOmnitureState(state, contextData);
        }
    }

    @ReactMethod
    public void getByKey(ReadableMap params) {
        MLog.d(TAG, "getByKey params: " + params);
        Activity currentActivity = getCurrentActivity();

        boolean isLive = params.getBoolean("is_live");
        boolean isVote = false;
        if (params.hasKey("is_vote")) {
            isVote = params.getBoolean("is_vote");
        }
        // Values are only read while an element is showing for these flags, and nothing is sent
        // back when there is none.
        if (this.delegate.getElement(currentActivity, isLive, isVote) == null) return;

        String key = params.getArray("payload").getString(0);
        // A missing or empty stored value returns without a reply, so JS gets no GET_BY_KEY event
        // for unknown keys.
        String resultJson = PrefsTools.readString(key);
        if (TextUtils.isEmpty(resultJson)) return;

        JSONObject result = new JSONObject();

        try {
            // The stored text goes in as a string value, not parsed; key "k" holding {"a":1} is
            // sent with "json" set to the string {"a":1} and "key" set to "k".
            result.put("json", resultJson);
            result.put("key", key);
        } catch (Exception e) {
            MLog.d(TAG, "getByKey Exception: " + e.toString());
        }

        BaseReactFragment detailFragment = this.delegate.getDetailFragment(getCurrentActivity(), isLive, isVote);

        // The reply is sent only to a PollFragment, through its sendData; other fragment types get
        // nothing back.
        if (detailFragment instanceof PollFragment) {
            ((PollFragment) detailFragment).sendData(ReactBridge.Events.GET_BY_KEY, result.toString());
        }
    }

    @ReactMethod
    public void saveByKey(ReadableMap params) {
        MLog.d(TAG, "saveByKey params: " + params);
        Activity currentActivity = getCurrentActivity();

        boolean isLive = params.getBoolean("is_live");
        boolean isVote = false;
        if (params.hasKey("is_vote")) {
            isVote = params.getBoolean("is_vote");
        }

        // Writes are skipped unless an element is showing for these flags; after that, payload[0]
        // supplies "key" and "json", and the value is stored under that key as given.
        if (this.delegate.getElement(currentActivity, isLive, isVote) == null) return;

        String json = params.getArray("payload").getMap(0).getString("json");
        String key = params.getArray("payload").getMap(0).getString("key");

        PrefsTools.writeString(key, json);
    }

    /**
     * This variant skips the element check and resolves with an empty map once the value is
     * written. It is not a bridge method: React Native registers one method per name, and JS
     * calls the single-argument saveByKey.
     */
    public void saveByKey(ReadableMap params, Promise p) {
        MLog.d(TAG, "saveByKey params: " + params);

        String json = params.getArray("payload").getMap(0).getString("json");
        String key = params.getArray("payload").getMap(0).getString("key");

        PrefsTools.writeString(key, json);

        // Resolving with an empty map signals that the write happened; it carries no data.
        p.resolve(Arguments.createMap());
    }

    @ReactMethod
    public void onShowTip(ReadableMap params) {
        MLog.d(TAG, "onShowTip params: " + params);
        // The tip id from payload[0] is added to the stored set and the whole set is written back,
        // so a tip that was already recorded leaves the set unchanged.
        String tip = params.getArray("payload").getString(0);
        Set<String> tips = PrefsTools.readSet("key_shown_tips");
        tips.add(tip);
        PrefsTools.writeSet("key_shown_tips", tips);
        MLog.d(TAG, "onShowTip tip: " + tip);
    }

    @ReactMethod
    public void onInteractionIncrease(ReadableMap params) {
        boolean isLive = params.getBoolean("is_live");
        MLog.d(TAG, "onInteractionIncrease isLive=" + isLive);

        // Interactions count only in live mode; calls with "is_live" false are logged and dropped.
        if (isLive) {
            this.delegate.onInteractionIncrease(getCurrentActivity());
        }
    }

    @ReactMethod
    public void onScoreIncrease(ReadableMap params) {
        boolean isLive = params.getBoolean("is_live");
        boolean isVote = false;
        if (params.hasKey("is_vote")) {
            isVote = params.getBoolean("is_vote");
        }
        int score = 0;

        try {
            // A missing payload, an empty one or a value that cannot be read as an int leaves the
            // score at 0, and the delegate is still called with that 0.
            score = params.getArray("payload").getInt(0);
        } catch (Exception e) {
            MLog.d(TAG, "onScoreIncrease score is empty -> 0");
        }

        MLog.d(TAG, "onScoreIncrease score=" + score + " isLive=" + isLive);

        this.delegate.onScoreIncrease(getCurrentActivity(), isLive, isVote, score);
    }

    public void sendOrientationChanged(String mode) {
        // Emitting needs an active instance; without one the change is dropped and is not queued
        // for later.
        if (getReactApplicationContext() == null || !getReactApplicationContext().hasActiveCatalystInstance()) return;

        final JsonObject params = new JsonObject();
        // The mode is wrapped as {"payload": mode} and emitted as a JSON string, so "landscape"
        // reaches JS as the text {"payload":"landscape"}, which the listener must parse.
        params.addProperty("payload", mode);

        MLog.d(TAG, "sendOrientationChanged screen=" + mode);

        getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(Events.ORIENTATION_CHANGED, params.toString());
    }

    public void sendActiveScreenChanged(String screen) {
        // The null check comes first, but the active-instance check is made only at emit time, so
        // the payload is built and logged even when it is not sent.
        if (getReactApplicationContext() == null) return;

        final JsonObject params = new JsonObject();
        params.addProperty("payload", screen);

        MLog.d(TAG, "sendActiveScreenChanged screen=" + screen);

        final ReactContext reactContext = getReactApplicationContext();
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            // Uses the same {"payload": screen} JSON string format as the orientation event.
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(Events.ACTIVE_SCREEN_CHANGED, params.toString());
        }
    }

}
