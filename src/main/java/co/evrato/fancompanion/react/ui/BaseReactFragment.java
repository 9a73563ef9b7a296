package co.evrato.fancompanion.react.ui;

import android.os.Bundle;
import android.os.Handler;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.react.core.ReactFragment;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.GsonTools;
import co.evrato.mercury.tools.PrefsTools;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

/**
 * Base react native fragment to manage some common stuffs like callbacks.
 * Each react fragment should extend this base fragment.
 */
public abstract class BaseReactFragment extends ReactFragment {

  /**
   * A Handler built with no arguments binds to the looper of the thread that first loads this
   * class, and every fragment shares it.
   */
  public static Handler handler = new Handler();

  public Event event;

  public Element element;
  public boolean isVote;

  /**
   * Check is live event.
   * @return true if live. Otherwise false
   */
  public boolean isLive() {
    return isLive;
  }

  public boolean isLive;

  public boolean isTablet;

  public boolean isPoints;

  public abstract JsonObject getSpecificLaunchOptions();

  /**
   * Get launch options for current {@link ReactFragment}. The React root view is able to pass bundle
   * into js, which in the options are going to be given to React component where is it mounted.
   * Set payload with JSON object which is going to be passed to all React fragments.
   * <pre>Payload
   * payload = {
   * "event_id: "xxx",
   * "element_id: "xxx",
   * ...
   * }
   * </pre>
   * @return bundle object that will be passed to React Context
   */
  @Override
  public Bundle getLaunchOptions() {
    // Later writes replace earlier keys. Specific options are overwritten by the common keys, and
    // app-specific options override both.
    Bundle options = new Bundle();
    JsonObject payload = getSpecificLaunchOptions();
    if (payload == null) payload = new JsonObject();
    // Keys are added in order, so an exception stops the rest. A null element or event leaves
    // out only its own keys.
    try {
      payload.addProperty("is_old", DeviceTools.isOldDevice());
      payload.addProperty("is_live", isLive);
      payload.addProperty("is_vote", isVote);
      payload.addProperty("is_points", isPoints);
      payload.addProperty("is_tablet", isTablet);
      if (getElement() != null) payload.addProperty("posted_date", getElement().getPublishedAt());

      if (getEvent() != null) payload.addProperty("event_id", getEvent().getId());
      if (getEvent() != null && getEvent().getCustomFields() != null) payload.add("event_settings", getEvent().getCustomFields());
      payload.add("app_setup", AppSettings.getSettings());
      payload.add("shown_tips", GsonTools.getJsonParser().parse(PrefsTools.readSet("key_shown_tips").toString()));
      if (getElement() != null) payload.addProperty("element_id", getElement().getId());

      JsonObject appSpecificOptions = getAppSpecificOptions();
      for (Map.Entry<String, JsonElement> property : appSpecificOptions.entrySet()) {
        payload.add(property.getKey(), property.getValue());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // JS receives the whole payload as one JSON string under "payload", not as separate bundle
    // entries.
    options.putString("payload", payload.toString());
    return options;
  }

  /**
   * Get current event.
   * @return the current event
   */
  public Event getEvent() {
    return event;
  }

  /**
   * Get current element.
   * @return the current element
   */
  public Element getElement() {
    return element;
  }

  /**
   * Send data to react native across the device events module.
   * @param tag Log tag
   * @param event Name of the emitted event
   * @param data Data to be sent
   */
  public void send(final String tag, final String event, final String data) {
    // Posting defers the emit to the handler's thread. The context is checked at run time because
    // the fragment may have been detached by then.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (getReactNativeContext() == null) {
          return;
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("is_live", isLive);
        jsonObject.addProperty("is_vote", isVote);
        // The data must be valid JSON text. Null becomes a JSON null payload.
        jsonObject.add("payload", (data != null) ? GsonTools.getJsonParser().parse(data) : null);

        MLog.d(tag, "send event=" + event + " data=" + jsonObject);
        getReactNativeContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(event, jsonObject.toString());
      }
    });
  }

  /**
   * Called when react js is rendered and the fragment is able to send data.
   */
  public void onJsRendered() {
    /* default implementation does nothing */
  }

  /**
   * Set {@link #isVote} for the current element.
   * @param isVote whether the current element is a vote
   */
  public void setIsVote(boolean isVote) {
    this.isVote = isVote;
  }

  /**
   * Set current fragment data.
   * @param loadedEvent loaded event
   * @param loadedElement loaded element
   */
  public void setData(Event loadedEvent, Element loadedElement) {
    // Resets live, tablet and points to false. isVote is left as it was.
    this.setData(loadedEvent, loadedElement, false, false, false);
  }

  /**
   * Set current fragment data.
   * @param loadedEvent loaded event
   * @param loadedElement loaded element
   */
  public void setData (Event loadedEvent, Element loadedElement, boolean isLive, boolean isTablet, boolean isPoints){
    // isVote is not touched here and is set only by setIsVote.
    this.event = loadedEvent;
    this.element = loadedElement;
    this.isLive = isLive;
    this.isTablet = isTablet;
    this.isPoints = isPoints;
  }
}
