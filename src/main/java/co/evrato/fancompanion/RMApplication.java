/*
 * Sets up process-wide services at startup and hosts React Native for the app. onCreate records
 * the tablet flag and, on devices that RepairPermissionManager flags, installs a crash handler. It
 * then configures Picasso, PrefsTools, LViS and a persistent cookie manager, starts building the
 * React context in the background, and registers a lifecycle tracker. The ReactNativeHost lists
 * the inner ReactBridgePackage, whose module factory publishes its ReactBridge through a static
 * field, so reactBridge stays null until React has built its native modules.
 */
package co.evrato.fancompanion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import co.evrato.fancompanion.app.AppLifecycleTracker;
import co.evrato.fancompanion.ga.GATracker;
import co.evrato.fancompanion.react.ReactBridge;
import co.evrato.fancompanion.ui.SplashActivity;
import co.evrato.fancompanion.ui.ar.repair.RepairPermissionManager;
import co.evrato.fancompanion.util.GlobalHelper;
import co.evrato.fancompanion.util.ReactHelper;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.util.DiskCacheOkHttp3Downloader;
import co.evrato.mercury.videoplayer.vast.util.cookies.PersistentCookieStore;

import com.BV.LinearGradient.LinearGradientPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.horcrux.svg.SvgPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.squareup.picasso.Picasso;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.annotation.Nullable;

import uk.co.evrato.lvis.core.LViS;

public class RMApplication extends MultiDexApplication implements ReactApplication
{
    public static final String TAG = RMApplication.class.getSimpleName();

    /**
     * Assigned only in createNativeModules and replaced each time React builds modules again, so
     * it can be null early in startup.
     */
    public static ReactBridge reactBridge;
    /**
     * Written once at the start of onCreate, before any other initialisation.
     */
    public static boolean isTablet;

    public static GATracker globalTracker;

    /**
     * Initialised as a field, so it exists before onCreate runs and getReactNativeHost can return
     * it at any time.
     */
    public final ReactNativeHost reactNativeHost = new ReactNativeHost(this)
    {
        @Override
        public boolean getUseDeveloperSupport()
        {
            // DEBUG is false here, so dev support is off and the JS bundle comes from assets
            // instead of a packager server.
            return BuildConfig.DEBUG;
        }

        @Override
        public List<ReactPackage> getPackages()
        {
            // A fresh list of new package instances is built on each call; ReactBridgePackage is
            // the one that adds this app's own native module.
            return Arrays.asList(
                    new MainReactPackage(),
                    new ReactBridgePackage(),
                    new LinearGradientPackage(),
                    new SvgPackage(),
                    new RNCWebViewPackage()
            );
        }

        /**
         * Returns the name of the main module. Determines the URL used to fetch the JS bundle
         * from the packager server. It is only used when dev support is enabled.
         * This is the first JS module to be executed.
         */
        @Override
        public String getJSMainModuleName() {
            return "index.android";
        }

        @Nullable
        @Override
        public String getBundleAssetName() {
            // Names the prebuilt bundle in the APK assets that React loads when developer support
            // is disabled.
            return "index.android.bundle";
        }
    };

    public final void initPicasso()
    {
        Picasso.Builder builder = new Picasso.Builder(this);
        // The downloader keeps fetched images in a disk cache. setSingletonInstance throws if the
        // Picasso singleton already exists, so this must run once, before any code obtains the
        // default instance.
        builder.downloader(new DiskCacheOkHttp3Downloader(getApplicationContext()));
        Picasso.setSingletonInstance(builder.build());
    }

    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Loads the secondary dex files before onCreate runs any code that may live in them.
        MultiDex.install(this);
    }

    public final void initLViS()
    {
        LViS.getInstance().setCacheDir(getCacheDir().getPath());
    }

    public final void initPrefsTools()
    {
        PrefsTools.setAppContext(getApplicationContext());
    }

    /**
     * The context is created asynchronously, so onCreate returns before the JS bundle has loaded.
     */
    public final void initReactContext()
    {
        // Create react native instance
        ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();

        // Create react context
        reactInstanceManager.createReactContextInBackground();
    }

    public final void initCookieHandler()
    {
        // ACCEPT_ALL stores every cookie regardless of domain. setDefault makes this the JVM-wide
        // handler, so HttpURLConnection requests read and write cookies through this store.
        CookieManager cookieMgr = new CookieManager(
                new PersistentCookieStore(getApplicationContext()),
                CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieMgr);
    }

    @Override
    public ReactNativeHost getReactNativeHost()
    {
        return reactNativeHost;
    }

    /**
     * Prints the stack trace and always exits with status 2. Only when the direct cause, not the
     * exception itself, is a ConcurrentModificationException does it first schedule a relaunch of
     * SplashActivity.
     */
    public void handleUncaughtException(Thread thr, Throwable ex)
    {
        ex.printStackTrace();
        if (ex.getCause() != null && ex.getCause() instanceof ConcurrentModificationException)
        {
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            // NEW_TASK is required to start an activity from the application context, and
            // CLEAR_TASK discards any existing task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            int delay = 15000; // milliseconds
            int requestCode = 192837;
            // FLAG_ONE_SHOT makes this intent fire at most once.
            PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // If the alarm service is unavailable, no restart is scheduled, but the process still
            // exits.
            if (am != null)
            {
                // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so SplashActivity
                // starts about 15000 ms after the crash.
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, mPendingIntent);
            }
            System.exit(2);
        }
        else
        {
            System.exit(2);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        isTablet = GlobalHelper.isTablet(this);

        // The handler replaces the default for all threads, and only on devices that
        // RepairPermissionManager flags.
        if (RepairPermissionManager.getInstance().isProblematicSamsung()) {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread thr, Throwable ex) {
                    handleUncaughtException(thr, ex);
                }
            });
        }

        // Init global conf instances
        initPicasso();
        // These setup calls run before initReactContext, so the services are configured before
        // React starts loading in the background.
        initPrefsTools();
        initLViS();
        initCookieHandler();

        // Init react native context
        initReactContext();

        // Register activity lifecycle tracker
        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
    }

    /**
     * React calls createNativeModules while building the context that initReactContext starts.
     */
    public class ReactBridgePackage implements ReactPackage {

        public ReactBridgePackage() {
        }

        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
            // This package adds no custom views.
            return Collections.emptyList();
        }

        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
            List<NativeModule> modules = new ArrayList<>();
            ReactHelper reactHelper = new ReactHelper();
            // Each call creates a new ReactBridge and overwrites the static reference, so the
            // field points at the bridge of the latest context.
            reactBridge = new ReactBridge(reactContext, reactHelper);
            modules.add(reactBridge);
            return modules;
        }
    }
}
