/*
 * Identifiers for the AR tab: its route path, type key and caption.
 */
package co.evrato.fancompanion.ui.ar;

public class Constants {

    public static final String TAB_AR_URI = "/ar";

    public static final String TAB_AR_TYPE = "ar";

    public static final String TAB_AR_CAPTION = "AR";
}
