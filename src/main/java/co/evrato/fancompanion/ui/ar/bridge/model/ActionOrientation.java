package co.evrato.fancompanion.ui.ar.bridge.model;

/**
 * The orientation action, e.g. orientlandscapeleft: the {action, data} envelope with no data.
 */
public class ActionOrientation extends ActionCommon {

  public ActionOrientation(String action) {
    super(action, null);
  }
}
