/*
 * Checks two rules without any screen. The first is how UpdateChecker orders version strings and
 * picks an update status from the current, minimum and recommended versions. The second is how
 * AppSettings reads values and defaults from the "all" object.
 */
package co.evrato.fancompanion.ui;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.mercury.config.UpdateChecker;
import co.evrato.mercury.config.UpdateChecker.UpdateStatus;

@RunWith(RobolectricTestRunner.class)
public class SplashRulesTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    @Test
    public void versionsCompareByNumberAgainstThisBuild()
    {
        assertEquals(0, UpdateChecker.compareVersions("7.1.1880", "7.1.1880"));
        // Parts compare as numbers, not text: 1880 beats 999, and 1 loses to 10.
        assertEquals(1, UpdateChecker.compareVersions("7.1.1880", "7.1.999"));
        assertEquals(-1, UpdateChecker.compareVersions("7.1.1880", "7.10"));
        // With an equal prefix the version with more parts is newer, even when the extra part is
        // 0.
        assertEquals(-1, UpdateChecker.compareVersions("7.1.1880", "7.1.1880.0"));
        assertEquals(1, UpdateChecker.compareVersions("7.1.1880", "7.1"));

        assertEquals(UpdateStatus.UP_TO_DATE, UpdateChecker.checkForUpdate("7.1.1880", "7.0.0", "7.1.1000"));
        // An empty minimum and a null recommended version both set no requirement.
        assertEquals(UpdateStatus.UP_TO_DATE, UpdateChecker.checkForUpdate("7.1.1880", "", null));
        assertEquals(UpdateStatus.SHOULD_UPDATE, UpdateChecker.checkForUpdate("7.1.1880", "", "7.1.1881"));
        // Below the minimum gives MUST_UPDATE even though the recommended version is missed as
        // well.
        assertEquals(UpdateStatus.MUST_UPDATE, UpdateChecker.checkForUpdate("7.1.1880", "7.2", "7.3"));
    }

    @Test
    public void settingsAreReadUnderTheLocale()
    {
        // The settings are static, so they are saved here and restored in finally for later tests.
        JsonObject before = AppSettings.settings;
        try
        {
            AppSettings.init(JsonParser.parseString("{\"all\": {\"ga_id_android\": \"UA-1\", \"lvis_mobile_use_wss_protocol\": false,"
                    + " \"tabs\": [{\"icon\": \"a.png\", \"selected_icon\": \"b.png\"}]}}").getAsJsonObject());
            // init(null) keeps the settings already loaded, as the reads below still find them.
            AppSettings.init(null);
            assertEquals("UA-1", AppSettings.getString("ga_id_android"));
            // A missing string reads as empty, and a missing boolean as the default passed in.
            assertEquals("", AppSettings.getString("android_min_version"));
            assertFalse(AppSettings.getBoolean("lvis_mobile_use_wss_protocol", true));
            assertTrue(AppSettings.getBoolean("lvis_mobile_reload_events_history", true));
            assertEquals("b.png", AppSettings.getTabs().get(0).selected_icon);
        }
        finally
        {
            AppSettings.settings = before;
        }
    }
}
