/*
 * Checks how three AR entry points on the home screen lead to UnityActivity or to a device-check
 * dialog: the AR button, the /unity link, and a local broadcast carrying a deeplink. Under the
 * relaxed behaviour an untested device gets a dialog whose OK starts Unity. Under strict, an old
 * Android or an unlisted model only gets a dialog that informs. answerDialog reads the title of
 * the showing dialog, presses the given button and checks that the dialog closed.
 */
package co.evrato.fancompanion.ui.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.ui.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class ArStartTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    HomeActivity home;

    /** Starts home and waits for the live AR overlay element of the sample to reach the AR button. */
    void startHome()
    {
        home = TestApp.startHome().get();
        TestApp.waitFor(() -> home.arElementPresent);
    }

    /** Title of the AR dialog now showing, after pressing its button with the given id. */
    String answerDialog(int button)
    {
        // Lets the posted dialog appear before it is read.
        TestApp.idleFor(100);
        assertTrue(home.dialog.isShowing());
        String title = ((TextView) home.dialog.findViewById(R.id.title)).getText().toString();
        home.dialog.findViewById(button).performClick();
        assertFalse(home.dialog.isShowing());
        return title;
    }

    @Test
    public void arButtonLinkAndBroadcastStartUnity()
    {
        startHome();
        // The sample leaves Robolectric's device out of the supported list: the relaxed dialog lets the user go on.
        home.arButton.performClick();
        assertEquals("Device not tested", answerDialog(R.id.ok));
        Intent unity = shadowOf(home).getNextStartedActivity();
        // Accepting starts UnityActivity, with the action and config JSON passed as extras.
        assertEquals(UnityActivity.class.getName(), unity.getComponent().getClassName());
        // The live overlay element navigates to its custom experience.
        assertEquals("{\"action\":\"state\",\"data\":{\"trace_id\":\"stage-live\",\"mode\":\"pre\"}}", unity.getStringExtra(UnityActivity.EXTRA_JSON_ACTION));
        String config = unity.getStringExtra(UnityActivity.EXTRA_JSON_ACTION_CONFIG);
        // The config message is checked by prefix and fragments, with its full text as the failure
        // message.
        assertTrue(config, config.startsWith("{\"action\":\"config\",\"data\":{\"packs\":[{\"id\":\"stage\""));
        assertTrue(config, config.contains("\"video_capturing_fps\":30,\"stickers_download_threshold\":5,\"ctc\":{\"title\":\"Capture the moment\""));

        home.openAnyURI("/unity");
        assertEquals("Device not tested", answerDialog(R.id.cancel));
        // Cancel starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());

        // The broadcast's deeplink ar/dance becomes trace_id dance in the Unity action.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("open_ar_experience_broadcast_action").putExtra("param_deeplink", "ar/dance"));
        answerDialog(R.id.ok);
        assertEquals("{\"action\":\"state\",\"data\":{\"trace_id\":\"dance\",\"mode\":\"pre\"}}",
            shadowOf(home).getNextStartedActivity().getStringExtra(UnityActivity.EXTRA_JSON_ACTION));
    }

    @Test
    public void oldOsOrStrictDeviceOnlyInformsAndListedDeviceGoesStraightOn()
    {
        TestApp.server.call("/admin/settings", "{\"all\":{\"ar_android_unsupported_device_behaviour\":\"strict\"}}");
        try
        {
            startHome();
            // 6.0.1 gets the too-old dialog; 7.0 passes that check but is not in the supported
            // list. Both dialogs only inform, with a single button.
            ShadowBuild.setVersionRelease("6.0.1");
            home.arButton.performClick();
            assertEquals("Android too old", answerDialog(R.id.button));
            ShadowBuild.setVersionRelease("7.0");
            home.arButton.performClick();
            assertEquals("Device not supported", answerDialog(R.id.button));
            // A missing behaviour setting gets the strict dialog too.
            AppSettings.getSettings().remove("ar_android_unsupported_device_behaviour");
            home.arButton.performClick();
            assertEquals("Device not supported", answerDialog(R.id.button));
            // None of the strict dialogs started an activity.
            assertNull(shadowOf(home).getNextStartedActivity());

            // One model a line, compared without case.
            ShadowBuild.setModel("sm-g991b");
            home.arButton.performClick();
            // A listed model skips the dialogs and starts Unity straight away.
            assertEquals(UnityActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        finally
        {
            // Restores relaxed in finally, the behaviour the first test relies on.
            TestApp.server.call("/admin/settings", "{\"all\":{\"ar_android_unsupported_device_behaviour\":\"relaxed\"}}");
        }
    }
}
