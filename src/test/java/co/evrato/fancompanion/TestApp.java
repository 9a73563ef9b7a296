package co.evrato.fancompanion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adobe.mobile.Config;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.microsoft.appcenter.AppCenter;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.SplashActivity;
import co.evrato.fancompanion.ui.ar.helper.overlay.AROverlayHelper;
import co.evrato.fancompanion.util.VideoHelper;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.server.LViSStubServer;

/**
 * Test side of the app's hosts: the LViS stub server on a local port (config.url points at it),
 * GA and AppCenter kept quiet, media info for MediaPlayer, and the statics the app keeps between
 * Robolectric's per-test applications reset (Picasso's in TestRMApplication).
 */
public final class TestApp
{
    public static final LViSStubServer server;

    static
    {
        try
        {
            server = LViSStubServer.start(0);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        System.setProperty("config.url", server.url + "/config.json");
    }

    private TestApp()
    {
    }

    /** Every app test's @Rule: setUp before the test (and its @Before), tearDown after. */
    public static TestRule rule()
    {
        return new ExternalResource()
        {
            @Override
            protected void before()
            {
                setUp();
            }

            @Override
            protected void after()
            {
                tearDown();
            }
        };
    }

    /** Quiets outside services; Adobe logs what it tracks; media plays as a 1 s clip. */
    public static void setUp()
    {
        Config.setDebugLogging(true);
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
        AppCenter.setLogUrl("http://127.0.0.1:9");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Statics that outlive Robolectric's per-test application. */
    public static void tearDown()
    {
        LViS.getInstance().close();
        AROverlayHelper.mAlertDialog = null;
        AROverlayHelper.mCurrentElementId = null;
        VideoHelper.gridVideoPlayer = null;
    }

    /** Idles the main looper until the condition holds (LViS and config answer on worker threads). */
    public static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    public static void idleFor(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the app as the launcher does and follows the splash to HomeActivity. */
    public static ActivityController<HomeActivity> startHome()
    {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        return followToHome(splash.get());
    }

    public static ActivityController<HomeActivity> followToHome(Activity splash)
    {
        waitFor(() -> {
            idleFor(500);
            Intent next = shadowOf(splash).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(HomeActivity.class.getName());
        });
        Intent home = shadowOf(splash).getNextStartedActivity();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
