/*
 * Robolectric tests of the Android side of the Unity bridge, reading every message sent to Unity
 * back from the log entries tagged UnityPlayer. The first test walks one UnityActivity session in
 * order: a message dropped before any delegate exists, the launch with state and config extras,
 * Unity's ready, an analytics track, gallery saves that succeed and fail, a tile publish
 * broadcast, and the sleep and close pair that ends the session. The second test swaps the static
 * AppSettings.settings for a hand-made JSON object and checks how the config, tile publish and
 * state actions are built from its Unity templates.
 */
package co.evrato.fancompanion.ui.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.ui.ar.bridge.UnityBridge;
import co.evrato.fancompanion.ui.ar.bridge.UnityBridgeHelper;
import co.evrato.fancompanion.ui.ar.bridge.model.DataConfig;
import co.evrato.fancompanion.ui.ar.bridge.receiver.UnityAppBridgeReceiver;

@RunWith(RobolectricTestRunner.class)
public class UnitySessionTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    /** What Unity received so far, without the "NativeBridge.OnNativeMessage " prefix. */
    static List<String> toUnity()
    {
        // Each call rebuilds the list from the whole log, so it holds every message sent since the
        // test began, in log order; callers index into it or take its last entry, and the same
        // message sent twice appears twice.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
        {
            messages.add(item.msg.replace("NativeBridge.OnNativeMessage ", ""));
        }
        return messages;
    }

    /**
     * Runs with the sw600dp resource qualifier, a screen at least 600 dp wide; under it the
     * session is expected to ask Unity for orientlandscapeleft once ready.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp")
    public void readyTrackGalleryTilePublishAndClose() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // A message before any delegate is set is dropped.
        UnityBridge.mInstance = null;
        UnityBridge.onUnityMessage("{\"action\":\"ready\"}");
        Intent intent = new Intent(app, UnityActivity.class)
            .putExtra(UnityActivity.EXTRA_JSON_ACTION, "{\"action\":\"state\"}")
            .putExtra(UnityActivity.EXTRA_JSON_ACTION_CONFIG, "{\"action\":\"config\"}");
        // setup() drives the activity to resumed; by then only hidedebug has reached Unity, and
        // the config and state given in the extras have not been sent.
        UnityActivity unity = Robolectric.buildActivity(UnityActivity.class, intent).setup().get();
        // Three children before ready and one after, so the ready message below removes two of
        // them from the container.
        assertEquals(3, unity.mContainer.getChildCount());
        assertEquals(Arrays.asList("{\"action\":\"hidedebug\",\"data\":null}"), toUnity());

        UnityBridge.onUnityMessage("{\"action\":\"ready\"}");
        TestApp.idleFor(100);
        assertEquals(1, unity.mContainer.getChildCount());
        // Index 0 is the hidedebug sent at launch, so subList(1, 5) checks the four messages that
        // follow ready: the orientation, hidedebug again, then the extras' config before their
        // state, each forwarded exactly as given.
        assertEquals(Arrays.asList("{\"action\":\"orientlandscapeleft\",\"data\":null}", "{\"action\":\"hidedebug\",\"data\":null}",
            "{\"action\":\"config\"}", "{\"action\":\"state\"}"), toUnity().subList(1, 5));

        // The track data is a two-item array, a page name and a JSON string of context; the
        // ADBMobile log line is expected with the space in the page name encoded as %20 and the
        // context entry as a shot=photo query pair.
        UnityBridge.onUnityMessage("{\"action\":\"track\",\"data\":[\"AR Scene\",\"{\\\"shot\\\":\\\"photo\\\"}\"]}");
        TestApp.waitFor(() -> ShadowLog.getLogsForTag("ADBMobile").stream()
            .anyMatch(item -> item.msg.contains("&shot=photo&") && item.msg.contains("&pageName=AR%20Scene&")));

        File shot = new File(app.getCacheDir(), "shot.jpg");
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        // A saved shot is expected to be moved: one file in the Screens Up folder named IMG_ plus
        // eight digits, an underscore and six digits, the same three bytes, the cache file gone,
        // and a media scanner broadcast whose data path is the new file.
        UnityBridge.onUnityMessage("{\"action\":\"addtogallery\",\"data\":[\"" + shot + "\"]}");
        TestApp.idleFor(100);
        File[] gallery = new File(Environment.getExternalStorageDirectory(), "Screens Up").listFiles();
        assertEquals(1, gallery.length);
        assertTrue(gallery[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(gallery[0].toPath()));
        assertFalse(shot.exists());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())
            && gallery[0].getAbsolutePath().equals(sent.getData().getPath())));

        // No copy without the folder: the source is kept; a missing source is skipped.
        File folder = new File(Environment.getExternalStorageDirectory(), "Screens Up");
        gallery[0].delete();
        folder.delete();
        // Writing an empty file where the folder was leaves a plain file under that name, so the
        // copy has nowhere to go.
        Files.write(folder.toPath(), new byte[0]);
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        UnityBridge.onUnityMessage("{\"action\":\"addtogallery\",\"data\":[\"" + shot + "\"]}");
        UnityBridge.onUnityMessage("{\"action\":\"addtogallery\",\"data\":[\"" + new File(app.getCacheDir(), "gone.jpg") + "\"]}");
        TestApp.idleFor(100);
        assertTrue(shot.exists());

        // The receiver's broadcast goes on to Unity unchanged, so it becomes the last logged
        // message.
        UnityAppBridgeReceiver.getInstance().sendUnityAppBridgeBroadcast(app, "{\"action\":\"ontilepublish\"}");
        TestApp.idleFor(100);
        assertEquals("{\"action\":\"ontilepublish\"}", toUnity().get(toUnity().size() - 1));

        // A sleep without a close before it keeps the session.
        UnityBridge.onUnityMessage("{\"action\":\"sleep\"}");
        TestApp.idleFor(100);
        assertFalse(unity.isFinishing());
        // Close must come before sleep for the session to end: the same sleep that was ignored
        // above now finishes the activity.
        UnityBridge.onUnityMessage("{\"action\":\"close\"}");
        UnityBridge.onUnityMessage("{\"action\":\"sleep\"}");
        TestApp.idleFor(100);
        assertTrue(unity.isFinishing());
    }

    @Test
    public void configActionFollowsTheUnityTemplates()
    {
        // AppSettings.settings is static and shared by every test, so it is saved here and put
        // back in the finally block even when an assertion fails.
        JsonObject saved = AppSettings.settings;
        // Each template maps a Unity config field to a key of the all object: packs takes
        // packs_key's array, video_capturing_fps takes fps_key's 30, and video_capturing_quality
        // names a key that is absent and so stays null; the ctc template maps title to mode,
        // giving post.
        AppSettings.settings = JsonParser.parseString("{\"all\":{\"mode\":\"post\",\"packs_key\":[{\"id\":\"stage\"}],\"fps_key\":30,"
            + "\"unity_config_template_android\":\"{\\\"packs\\\":\\\"packs_key\\\",\\\"video_capturing_fps\\\":\\\"fps_key\\\",\\\"video_capturing_quality\\\":\\\"absent\\\"}\","
            + "\"ctc_config_template\":\"{\\\"title\\\":\\\"mode\\\"}\"}}").getAsJsonObject();
        try
        {
            JsonObject config = JsonParser.parseString(UnityBridgeHelper.createConfigAction()).getAsJsonObject();
            assertEquals("config", config.get("action").getAsString());
            DataConfig data = new Gson().fromJson(config.get("data"), DataConfig.class);
            assertEquals("stage", data.packs.get(0).get("id").getAsString());
            assertEquals(30, data.video_capturing_fps.intValue());
            assertNull(data.video_capturing_quality);
            assertEquals("post", config.getAsJsonObject("data").getAsJsonObject("ctc").get("title").getAsString());

            // A template that is not JSON gives no fields.
            AppSettings.getSettings().addProperty("ctc_config_template", "title=mode");
            assertEquals(new ArrayList<Pair<String, String>>(), AppSettings.getUnityTemplateFieldsByKey("ctc_config_template"));
            // With no fields the ctc object is still present in the config action, only empty.
            assertEquals(0, JsonParser.parseString(UnityBridgeHelper.createConfigAction()).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonObject("ctc").size());

            // The tile publish action carries mode post and the state action mode dos, each with
            // the trace id passed in.
            assertEquals("{\"action\":\"ontilepublish\",\"data\":{\"trace_id\":\"p1\",\"mode\":\"post\"}}", UnityBridgeHelper.createOnTilePublishAction("p1"));
            assertEquals("{\"action\":\"state\",\"data\":{\"trace_id\":\"x\",\"mode\":\"dos\"}}", UnityBridgeHelper.createStateDOSAction("x"));
        }
        finally
        {
            AppSettings.settings = saved;
        }
    }
}
