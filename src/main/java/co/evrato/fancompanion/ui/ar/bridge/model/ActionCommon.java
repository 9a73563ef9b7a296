/*
 * Plain holder pairing an action name with a DataCommon payload; Gson writes its two public fields
 * as the keys action and data.
 */
package co.evrato.fancompanion.ui.ar.bridge.model;

public class ActionCommon {

  public ActionCommon() {
  }

  public String action;

  public DataCommon data;

  public ActionCommon(String action, DataCommon data) {
    this.action = action;
    this.data = data;
  }

  public String getAction() {
    return action;
  }

  public DataCommon getData() {
    return data;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public void setData(DataCommon data) {
    this.data = data;
  }
}
