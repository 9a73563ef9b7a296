package co.evrato.fancompanion.ui.ar.bridge.model;

/**
 * The hidedebug action: the {action, data} envelope with no data.
 */
public class ActionHideDebug extends ActionCommon {

  public ActionHideDebug(String action) {
    super(action, null);
  }
}
