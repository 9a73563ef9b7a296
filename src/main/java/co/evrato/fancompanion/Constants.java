/*
 * Holds five string key constants, each value being the lowercase form of its field name, for
 * flags and settings such as restart and config URL.
 */
package co.evrato.fancompanion;

public class Constants {

    public static final String KEY_NEED_TO_RESTART = "key_need_to_restart";

    public static final String KEY_PROJECT_CONFIG_URL = "key_project_config_url";

    public static final String KEY_MENU_SHOW_HIDDEN_ELEMENTS = "key_menu_show_hidden_elements";

    public static final String KEY_RESET_GRID = "key_reset_grid";

    public static final String KEY_ELEMENTS_WITH_POINTS = "key_elements_with_points";

}
