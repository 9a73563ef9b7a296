/*
 * Drives the splash screen's startup chain (config load, project choice, settings load, version
 * check, then scheduling home) and checks its dialogs, retries and timing. setUp starts an HTTP
 * server on a free local port. It answers /config.json with configBody, returns 404 for any path
 * starting with failing, and forwards every other path to TestApp.server. The splash works
 * asynchronously, so tests poll with TestApp.waitFor and count finished chains through a filter on
 * MLog.logger. setUp also clears the static config, tracker and LViS project, so each test begins
 * with nothing loaded.
 */
package co.evrato.fancompanion.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import co.evrato.fancompanion.BuildConfig;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.util.BeCarefulHelper;
import co.evrato.mercury.MLog;
import co.evrato.mercury.config.ConfigLoader;
import co.evrato.mercury.tools.PrefsTools;
import uk.co.evrato.lvis.core.LViS;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    /**
     * Uuid of the first project in TestApp.server's config; the handler rewrites project paths to
     * it, so a project served under another uuid still gets real data.
     */
    private static final String UUID = config().getAsJsonArray("projects").get(0).getAsJsonObject().get("uuid").getAsString();
    private HttpServer host;
    private String hostUrl;
    /** Requests whose path starts with this get a 404; the others go to the stub server's project. */
    private volatile String failing = "-";
    /**
     * Written on the test thread and read on the server's handler thread; tests that load this
     * server's /config.json call serveProjects first.
     */
    private volatile String configBody;
    /**
     * Counts /config.json requests, so a test can tell whether a retry fetched the config again or
     * only the settings.
     */
    private final AtomicInteger configLoads = new AtomicInteger();
    /**
     * Bumped by the logger filter on whichever thread logs and polled by waitForHomeScheduled;
     * within a test it only grows.
     */
    private volatile int homeScheduled;

    @Before
    public void setUp() throws Exception
    {
        ConfigLoader.config = null;
        RMApplication.globalTracker = null;
        LViS.getInstance().setProject(null, null);
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hostUrl = "http://127.0.0.1:" + host.getAddress().getPort();
        host.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            configLoads.addAndGet(path.equals("/config.json") ? 1 : 0);
            boolean fail = path.startsWith(failing);
            // Picks the body: the error JSON when failing, configBody for the config, otherwise
            // TestApp.server's answer. For example /projects/second-uuid/settings is forwarded
            // with second-uuid replaced by UUID, since the regex replaces only the segment after
            // /projects/.
            byte[] answer = (fail ? "{\"error\":\"missing\"}" : path.equals("/config.json") ? configBody
                    : TestApp.server.call(path.replaceAll("^/projects/[^/]+", "/projects/" + UUID), null)).getBytes(StandardCharsets.UTF_8);
            // The exact byte count goes out as the length, so the client knows where the body
            // ends; a 404 still carries the error body.
            exchange.sendResponseHeaders(fail ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        host.start();
        // The splash logs "showHomeScreen" at the end of its chain.
        MLog.logger = Logger.getAnonymousLogger();
        // The filter is only a hook: it counts records whose message contains " showHomeScreen ".
        // Since the count starts at 0 and only grows, the comparison is false and the record is
        // dropped.
        MLog.logger.setFilter(record -> (homeScheduled += record.getMessage().contains(" showHomeScreen ") ? 1 : 0) < 0);
    }

    @After
    public void tearDown() throws Exception
    {
        host.stop(0);
        // MLog.logger is static, so it is reset to keep the counting filter out of later tests.
        MLog.logger = null;
    }

    private static JsonObject config()
    {
        // Parses a fresh object on each call, so serveProjects can change the result without
        // touching TestApp.server's data.
        return JsonParser.parseString(TestApp.server.call("/config.json", null)).getAsJsonObject().getAsJsonObject("lvis");
    }

    /** Serves the stub server's config with this host, plus projects of the given uuids. */
    private void serveProjects(String... otherUuids)
    {
        JsonObject lvis = config();
        JsonObject own = lvis.getAsJsonArray("projects").get(0).getAsJsonObject();
        // Points the project at this server, so its later requests pass through the handler above
        // and can be failed or rewritten.
        own.addProperty("host", hostUrl);
        for (String uuid : otherUuids)
        {
            // A deep copy, so renaming it leaves the first project intact;
            // serveProjects("second-uuid") yields two projects, the original and "Other
            // second-uuid", both on hostUrl.
            JsonObject other = own.deepCopy();
            other.addProperty("name", "Other " + uuid);
            other.addProperty("uuid", uuid);
            lvis.getAsJsonArray("projects").add(other);
        }
        configBody = "{\"lvis\":" + lvis + "}";
    }

    private static AlertDialog dialogAfter(Dialog previous)
    {
        // With null, any showing dialog matches; passing the last dialog keeps a stale one that is
        // still latest from matching.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }

    private static String string(int id)
    {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Waits for the end of a splash chain: the home screen is scheduled (as the splash logs it). */
    private void waitForHomeScheduled(int times)
    {
        // Counts add up within a test, so callers pass the total number of chains expected so far.
        TestApp.waitFor(() -> homeScheduled >= times);
    }

    @Test
    public void splashPlaysVideoAndLoadsConfigOnEveryResume()
    {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        MediaPlayer player = ReflectionHelpers.getField(splash.videoView, "mMediaPlayer");
        TestApp.waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        TestApp.waitFor(() -> splash.handler.hasMessages(0));
        assertEquals(BuildConfig.configUrl, PrefsTools.readString("key_project_config_url"));
        assertEquals(UUID, ConfigLoader.config.lvis.projects.get(0).uuid);

        // Pausing before the wait ends: after 3000 ms of looper time no activity has started, so
        // the pending launch does not survive the pause.
        controller.pause();
        TestApp.idleFor(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Clearing the config shows that the resume loads it again.
        ConfigLoader.config = null;
        controller.resume();
        TestApp.waitFor(() -> ConfigLoader.config != null);
        TestApp.followToHome(splash);
    }

    @Test
    public void oneProjectGoesOnSeveralAreChosen()
    {
        // Stops short of resume, which would start a load on its own, so the test can point
        // loadConfig at this server.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().start().get();
        serveProjects();
        splash.loadConfig(hostUrl + "/config.json");
        waitForHomeScheduled(1);
        // A single project is taken without asking, so no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());

        serveProjects("second-uuid");
        splash.loadConfig(hostUrl + "/config.json");
        AlertDialog chooser = dialogAfter(null);
        // Row 0 is the original project and row 1 the copy added by serveProjects; each row shows
        // name, uuid and host.
        ListAdapter rows = chooser.getListView().getAdapter();
        assertEquals(2, rows.getCount());
        View view = rows.getView(1, null, chooser.getListView());
        assertEquals("Other second-uuid", text(view.findViewById(R.id.text1)));
        assertEquals("second-uuid", text(view.findViewById(R.id.text2)));
        assertEquals(hostUrl, text(view.findViewById(R.id.text3)));
        // Clicking a row closes the chooser, sets that project's uuid and host on LViS and lets
        // the chain finish, giving this test's second home scheduling.
        view.performClick();
        assertFalse(chooser.isShowing());
        assertEquals("second-uuid", LViS.getInstance().getProjectUuid());
        assertEquals(hostUrl, LViS.getInstance().getProject());
        waitForHomeScheduled(2);
    }

    @Test
    public void offlineShowsNetworkErrorWhoseRetryLoadsAgain()
    {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With Wi-Fi disconnected the splash reports no connection and the config stays unloaded.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = dialogAfter(null);
        assertEquals(string(R.string.network_error), text(dialog.findViewById(R.id.title)));
        assertEquals(string(R.string.error_no_internet_connection), text(dialog.findViewById(R.id.text)));
        assertNull(ConfigLoader.config);

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The network is back before retry is pressed, so the retried load succeeds and the chain
        // runs to home.
        dialog.findViewById(R.id.button).performClick();
        assertFalse(dialog.isShowing());
        TestApp.followToHome(splash);
    }

    @Test
    public void failedConfigAndSettingsLoadsShowRetryDialogs()
    {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().start().get();
        serveProjects();
        // Only the config request fails at first; serveProjects already ran, so the later retry
        // has a body to serve.
        failing = "/config.json";
        splash.loadConfig(hostUrl + "/config.json");
        AlertDialog configError = dialogAfter(null);
        assertEquals(string(R.string.error), text(configError.findViewById(R.id.title)));
        assertEquals(string(R.string.generic_error), text(configError.findViewById(R.id.text)));

        // Now the config succeeds but project requests fail: the retry fetches the config again (2
        // loads), then a settings error dialog appears and no tracker is made.
        failing = "/projects";
        configError.findViewById(R.id.button).performClick();
        AlertDialog settingsError = dialogAfter(configError);
        assertEquals(2, configLoads.get());
        assertEquals(string(R.string.generic_error), text(settingsError.findViewById(R.id.text)));
        assertNull(RMApplication.globalTracker);

        // With nothing failing, the settings retry reaches home without a third config load, and
        // the tracker takes its id from the loaded settings.
        failing = "-";
        settingsError.findViewById(R.id.button).performClick();
        waitForHomeScheduled(1);
        assertEquals(2, configLoads.get());
        assertEquals("UA-00000000-1", RMApplication.globalTracker.tracker.get("&tid"));
    }

    @Test
    public void settingsLoadedGoHomeNoSoonerThanThreeSeconds()
    {
        long start = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestApp.waitFor(() -> splash.handler.hasMessages(0));
        // the splash counts real time until it schedules home, the looper's clock after that
        long loading = System.currentTimeMillis() - start;
        TestApp.idleFor(Math.max(0, 2999 - loading));
        assertNull(shadowOf(splash).getNextStartedActivity());
        TestApp.idleFor(Math.min(3000, loading + 1));
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals("UA-00000000-1", RMApplication.globalTracker.tracker.get("&tid"));
        assertEquals(UUID, LViS.getInstance().getProjectUuid());
    }

    @Test
    public void oldVersionsShowUpdateDialogs()
    {
        try
        {
            // A minimum version of 7.2 makes the splash demand an update.
            TestApp.server.call("/admin/settings", "{\"all\":{\"android_min_version\":\"7.2\"}}");
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            AlertDialog must = dialogAfter(null);
            assertEquals("This version is no longer supported. Please update the app.", text(must.findViewById(android.R.id.message)));
            assertEquals(string(R.string.update), text(must.getButton(DialogInterface.BUTTON_POSITIVE)));
            assertEquals(string(R.string.close), text(must.getButton(DialogInterface.BUTTON_NEGATIVE)));
            // Update opens the store page for this package and keeps the splash open; idling the
            // main looper runs the work the click posts.
            must.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("market://details?id=" + splash.getPackageName(), shadowOf(splash).getNextStartedActivity().getDataString());
            assertFalse(splash.isFinishing());
            SplashActivity closed = Robolectric.buildActivity(SplashActivity.class).setup().get();
            AlertDialog close = dialogAfter(must);
            close.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(closed.isFinishing());

            // Minimum 7.0.0 is met but recommended 7.1.1881 is not, so the dialog only suggests
            // updating and Continue goes on to home.
            TestApp.server.call("/admin/settings", "{\"all\":{\"android_min_version\":\"7.0.0\",\"android_recommended_version\":\"7.1.1881\"}}");
            SplashActivity continued = Robolectric.buildActivity(SplashActivity.class).setup().get();
            AlertDialog should = dialogAfter(close);
            assertEquals("A new version of the app is available.", text(should.findViewById(android.R.id.message)));
            assertEquals(string(R.string._continue), text(should.getButton(DialogInterface.BUTTON_NEGATIVE)));
            should.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(should.isShowing());
            TestApp.followToHome(continued);
        }
        finally
        {
            // Restored in finally, so a failed assertion does not leave TestApp.server demanding
            // an update from later tests.
            TestApp.server.call("/admin/settings", "{\"all\":{\"android_min_version\":\"7.0.0\",\"android_recommended_version\":\"7.1.1000\"}}");
        }
    }

    @Test
    public void safetyWarningShowsOnceAfterTheSplash()
    {
        // Cleared so the wait below sees the dialog this home screen shows, not one kept from an
        // earlier test.
        BeCarefulHelper.currentDialog = null;
        ActivityController<HomeActivity> home = TestApp.startHome();
        TestApp.waitFor(BeCarefulHelper::isShowingDialog);
        AlertDialog warning = BeCarefulHelper.currentDialog;
        assertEquals("Be careful", text(warning.findViewById(R.id.title)));
        assertEquals("Look around you before you start AR.", text(warning.findViewById(R.id.text)));
        warning.findViewById(R.id.button).performClick();
        assertFalse(warning.isShowing());
        // The same dialog object remains after pause and resume, so the warning was not shown a
        // second time.
        home.pause().resume();
        TestApp.idleFor(100);
        assertSame(warning, BeCarefulHelper.currentDialog);
    }
}
