package co.evrato.fancompanion.ui.ar.bridge.model;

/**
 * Data of the state and tile-publish actions. The snake_case field names are the JSON keys.
 */
public class DataCommon {

  public DataCommon() {
  }

  public String trace_id;

  public String mode;

  public DataCommon(String trace_id, String mode) {
    this.trace_id = trace_id;
    this.mode = mode;
  }
}
