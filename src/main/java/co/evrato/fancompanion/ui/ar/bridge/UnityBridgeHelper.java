/*
 * Builds the JSON command strings sent to the Unity scene, each an object with an action name and
 * a data payload. Most builders fill a model object and serialize it with Gson. The config command
 * instead assembles its payload from settings templates held in AppSettings. The string constants
 * name the scenes, modes and actions that the messages carry.
 */
package co.evrato.fancompanion.ui.ar.bridge;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.ui.ar.bridge.model.ActionCommon;
import co.evrato.fancompanion.ui.ar.bridge.model.ActionConfig;
import co.evrato.fancompanion.ui.ar.bridge.model.ActionHideDebug;
import co.evrato.fancompanion.ui.ar.bridge.model.ActionOrientation;
import co.evrato.fancompanion.ui.ar.bridge.model.ActionShowDebug;
import co.evrato.fancompanion.ui.ar.bridge.model.DataCommon;
import co.evrato.fancompanion.util.GsonHelper;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.GsonTools;

import com.google.gson.JsonObject;

public class UnityBridgeHelper {

  public static final String TAG = "UnityBridgeHelper";

  public static final String SCENE_MENU = "menu";

  public static final String SCENE_SCREEN_DOS = "screen_dos";

  public static final String MODE_PRE = "pre";
  public static final String MODE_POST = "post";
  public static final String MODE_DOS = "dos";

  public static final String KEY_CTC = "ctc";

  public static final String ACTION_READY = "ready";

  public static final String ACTION_CONFIG = "config";

  public static final String ACTION_STATE = "state";

  public static final String ACTION_ORIENT_LANDSCAPE_LEFT = "orientlandscapeleft";

  public static final String ACTION_CLOSE = "close";

  public static final String ACTION_SLEEP = "sleep";

  public static final String ACTION_TRACK = "track";

  public static final String ACTION_ON_TILE_PUBLISH = "ontilepublish";

  public static final String ACTION_SHOW_DEBUG = "showdebug";

  public static final String ACTION_HIDE_DEBUG = "hidedebug";

  public static final String ACTION_ADD_TO_GALLERY = "addtogallery";

  /**
   * The action name comes from the caller, for example ACTION_ORIENT_LANDSCAPE_LEFT. This
   * serializer writes null fields as JSON null instead of dropping them.
   */
  public static String createOrientationAction(String action) {
    ActionOrientation actionOrientation = new ActionOrientation(action);
    return GsonHelper.getGsonSerializeNulls().toJson(actionOrientation);
  }

  /**
   * Creates the "config" action string
   *
   * @return - the generated action json string
   */
  public static String createConfigAction() {
    // The payload is the Android Unity template resolved through getConfigData. The ctc template
    // is then nested under the key ctc, so the result reads
    // {"action":"config","data":{...,"ctc":{...}}}.
    JsonObject configDataJsonObject = AppSettings.getConfigData(AppSettings.getUnityTemplateFieldsByKey("unity_config_template_android"));
    configDataJsonObject.add(KEY_CTC, AppSettings.getConfigData(AppSettings.getUnityTemplateFieldsByKey("ctc_config_template")));
    ActionConfig actionConfig = new ActionConfig(ACTION_CONFIG, configDataJsonObject);
    // Serialized with GsonTools.getGson rather than the null-serializing instance the other
    // builders use.
    return GsonTools.getGson().toJson(actionConfig);
  }

  /**
   * The three state builders differ only in the mode constant (pre, post or dos) paired with the
   * given trace id.
   */
  public static String createStatePreShowAction(String traceId) {
    DataCommon dataCommon = new DataCommon(traceId, MODE_PRE);
    ActionCommon actionCommon = new ActionCommon(ACTION_STATE, dataCommon);
    return GsonHelper.getGsonSerializeNulls().toJson(actionCommon);
  }

  public static String createStatePostShowAction(String traceId) {
    DataCommon dataCommon = new DataCommon(traceId, MODE_POST);
    ActionCommon actionCommon = new ActionCommon(ACTION_STATE, dataCommon);
    return GsonHelper.getGsonSerializeNulls().toJson(actionCommon);
  }

  public static String createStateDOSAction(String traceId) {
    DataCommon dataCommon = new DataCommon(traceId, MODE_DOS);
    ActionCommon actionCommon = new ActionCommon(ACTION_STATE, dataCommon);
    return GsonHelper.getGsonSerializeNulls().toJson(actionCommon);
  }

  /**
   * The mode is read from the settings key mode on every call, so a change to that setting shows
   * up in the next tile-publish message.
   */
  public static String getCurrentMode() {
    String mode = AppSettings.getString("mode");
    MLog.d(TAG, "mode = " + mode);
    return mode;
  }

  public static String createOnTilePublishAction(String publicationId) {
    // The publication id fills the first DataCommon slot, which the state builders fill with a
    // trace id. The mode is the currently stored one rather than a fixed constant.
    DataCommon dataCommon = new DataCommon(publicationId, getCurrentMode());
    ActionCommon actionCommon = new ActionCommon(ACTION_ON_TILE_PUBLISH, dataCommon);
    return GsonHelper.getGsonSerializeNulls().toJson(actionCommon);
  }

  public static String createShowDebugAction(String action) {
    ActionShowDebug actionShowDebug = new ActionShowDebug(action);
    return GsonHelper.getGsonSerializeNulls().toJson(actionShowDebug);
  }

  public static String createHideDebugAction(String action) {
    ActionHideDebug actionHideDebug = new ActionHideDebug(action);
    return GsonHelper.getGsonSerializeNulls().toJson(actionHideDebug);
  }

}
