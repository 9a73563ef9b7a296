package co.evrato.fancompanion.ui.ar.bridge.model;

/**
 * The showdebug action: the {action, data} envelope with no data.
 */
public class ActionShowDebug extends ActionCommon {

  public ActionShowDebug(String action) {
    super(action, null);
  }
}
