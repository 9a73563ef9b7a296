/*
 * Same action-and-data envelope as ActionCommon, but the data is a free-form Gson JsonObject, so
 * the payload can carry any keys the settings templates produce.
 */
package co.evrato.fancompanion.ui.ar.bridge.model;

import com.google.gson.JsonObject;

public class ActionConfig {

  public ActionConfig() {
  }

  public String action;

  public JsonObject data;

  public ActionConfig(String action, JsonObject data) {
    this.action = action;
    this.data = data;
  }

  public String getAction() {
    return action;
  }

  public JsonObject getData() {
    return data;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public void setData(JsonObject data) {
    this.data = data;
  }
}
