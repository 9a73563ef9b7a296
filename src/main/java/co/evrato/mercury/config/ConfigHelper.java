/*
 * Remembers which config project was used last by storing its uuid in preferences, and reports
 * whether a given project differs from it.
 */
package co.evrato.mercury.config;

import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.PrefsTools;

public class ConfigHelper {

    public static final String TAG = "ConfigHelper";

    public static boolean isChangedProjectFromLastTime(Config.LViS.Project project) {
        MLog.d(TAG, "isChangedProjectFromLastTime");

        String currentConfigProjectUuid = PrefsTools.readString("key_config_project_uuid");

        // With no stored uuid or a null project, the result is "changed"; for example, stored "a"
        // and project uuid "a" give false.
        if(currentConfigProjectUuid == null || project == null) {
            return true;
        }

        return !currentConfigProjectUuid.equals(project.uuid);
    }

    public static void saveConfigProjectUuid(Config.LViS.Project project) {
        MLog.d(TAG, "saveConfigProjectUuid");
        // A null project writes nothing, so the previously stored uuid stays.
        if(project != null) {
            PrefsTools.writeString("key_config_project_uuid", project.uuid);
        }
    }
}
