/*
 * Robolectric tests of application start. The first checks that startup has wired the React
 * bridge, Picasso's disk-cache downloader, the prefs context, LViS's cache directory and a
 * persistent default cookie store. The second checks that the splash flow reaches a live
 * HomeActivity. The third checks that the uncaught-exception handler is installed for the set
 * manufacturer and SDK only on a phone-sized screen. Private fields are read through
 * ReflectionHelpers, so renaming dispatcher, downloader or cacheDir breaks these checks.
 */
package co.evrato.fancompanion;

import static org.junit.Assert.*;

import android.os.Build;

import com.squareup.picasso.Picasso;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.net.CookieHandler;
import java.net.CookieManager;

import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.ar.repair.RepairPermissionManager;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.util.DiskCacheOkHttp3Downloader;
import co.evrato.mercury.videoplayer.vast.util.cookies.PersistentCookieStore;
import uk.co.evrato.lvis.core.LViS;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    @Test
    public void startSetsUpPicassoPrefsLViSCookiesAndReact()
    {
        RMApplication app = (RMApplication) RuntimeEnvironment.getApplication();
        assertNotNull(RMApplication.reactBridge);
        assertTrue(app.reactNativeHost.hasInstance());
        // Picasso keeps its downloader inside the private dispatcher field, which is reached by
        // reflection.
        Object dispatcher = ReflectionHelpers.getField(Picasso.with(app), "dispatcher");
        assertTrue(ReflectionHelpers.getField(dispatcher, "downloader") instanceof DiskCacheOkHttp3Downloader);
        assertSame(app, PrefsTools.appContext);
        assertEquals(app.getCacheDir().getPath(), ReflectionHelpers.getField(LViS.getInstance(), "cacheDir"));
        assertTrue(((CookieManager) CookieHandler.getDefault()).getCookieStore() instanceof PersistentCookieStore);
    }

    @Test
    public void splashGoesHome()
    {
        // The state is marked first, so the assertion below passes only if reaching HomeActivity
        // cleared it.
        RepairPermissionManager.getInstance().markStateAnotherUrlOpened();
        HomeActivity home = TestApp.startHome().get();
        assertFalse(home.isFinishing());
        // the lifecycle tracker saw HomeActivity come to the foreground
        assertFalse(RepairPermissionManager.getInstance().isMarkedStateOpenedAnotherUrl());
    }

    @Test
    public void crashHandlerOnlyOnTheProblematicPhone() throws Exception
    {
        // handleUncaughtException ends in System.exit, so only where the handler is installed is checked
        RMApplication app = (RMApplication) RuntimeEnvironment.getApplication();
        // The handler and the SDK level are saved so the finally block can restore them for later
        // tests, since onCreate may replace the handler and SDK_INT is changed as a static field.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        int sdk = Build.VERSION.SDK_INT;
        try
        {
            // Before this test calls onCreate itself, no handler belonging to RMApplication may be
            // installed.
            assertFalse(system != null && system.getClass().getName().startsWith(RMApplication.class.getName()));
            ShadowBuild.setManufacturer("samsung");
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
            // sw720dp makes the device a tablet, so onCreate must leave the handler unchanged even
            // with the manufacturer and SDK set.
            RuntimeEnvironment.setQualifiers("sw720dp");
                app.onCreate();
            assertTrue(RMApplication.isTablet);
            assertSame(system, Thread.getDefaultUncaughtExceptionHandler());

            // With the same manufacturer and SDK on an sw360dp phone screen, the handler must now
            // be a nested class of RMApplication.
            RuntimeEnvironment.setQualifiers("sw360dp");
                app.onCreate();
            assertTrue(RepairPermissionManager.getInstance().isProblematicSamsung());
            assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(RMApplication.class.getName() + "$"));
        }
        finally
        {
            // Restoring the handler keeps the one installed by onCreate, which ends in
            // System.exit, from reaching other tests.
            Thread.setDefaultUncaughtExceptionHandler(system);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
