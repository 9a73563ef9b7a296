/*
 * Calls the app's React bridge from Java the way JS would, on a home screen reached through the
 * splash, and checks what each call leads to: started intents, a web dialog, played media,
 * analytics log lines and events sent back to JS. Js builds the argument maps and reads the
 * emitted events, ElementDetailTest starts the app and taps a grid tile, and TestApp's rule resets
 * the shared statics around the test. The steps run in a fixed order because each check takes the
 * latest started activity or dialog, so every call's intent is consumed before the next call.
 */
package co.evrato.fancompanion.react;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.mercury.videoplayer.activity.VideoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class BridgeCallsTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    /**
     * Matches a substring of any line logged under the tag, so a fragment such as "&poll=today&"
     * can be found inside a longer tracking line.
     */
    static boolean logged(String tag, String text)
    {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void jsCallsReachTheApp()
    {
        // Replaces the provider from TestApp.setUp so that every data source MediaPlayer is given
        // is recorded; each one still reports as a 1000 ms clip.
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        HomeActivity home = ElementDetailTest.home();
        ReactBridge bridge = RMApplication.reactBridge;
        // React Native registers a module's methods by name, each name once.
        Set<String> names = new HashSet<>();
        // getMethods also returns inherited public methods, so a same-named method from a
        // supertype counts too.
        for (Method method : ReactBridge.class.getMethods())
        {
            // Methods without @ReactMethod always pass; for annotated ones, Set.add returns false
            // on a repeated name, and the method name becomes the failure message.
            assertTrue(method.getName(), !method.isAnnotationPresent(ReactMethod.class) || names.add(method.getName()));
        }
        // The hero tile's detail must be open before onShare, because the expected share link
        // carries this tile's appUri, event and element ids.
        ElementDetailTest.tap(home.getLatestFragment(), "today-hero");
        bridge.onJsRendered(Js.call(false));
        // Payload "0" is the pager position of the Latest tab, matching the "3" checked after
        // "/news" at the end.
        assertTrue(Js.emitted("active-screen-changed").contains("{\"payload\":\"0\"}"));

        bridge.onShare(Js.call(false));
        // The started intent wraps the send intent in EXTRA_INTENT, so the share text is read from
        // the inner intent.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look at this on FanApp+: " + TestApp.server.url + "/link?appUri=/latest&eventId=latest-today&elementId=today-hero",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // An "external" url becomes an ACTION_VIEW intent with the url as its data, while an
        // "internal" one is shown in a dialog holding a WebView.
        bridge.onOpenUrl(Js.call(false, Js.map("type", "external", "url", TestApp.server.url + "/web/out")));
        Intent outside = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + TestApp.server.url + "/web/out", outside.getAction() + " " + outside.getDataString());
        bridge.onOpenUrl(Js.call(false, Js.map("type", "internal", "url", TestApp.server.url + "/web/in")));
        Dialog page = ShadowDialog.getLatestDialog();
        assertEquals(TestApp.server.url + "/web/in", shadowOf(ElementDetailTest.webView(page.getWindow().getDecorView())).getLastLoadedUrl());
        page.dismiss();

        bridge.onOpenVideoByUrl(Js.call(false, TestApp.server.url + "/video/clip.mp4"));
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The wait holds only once exactly one .mp3 is in the cache dir and MediaPlayer was given
        // that file's path, so the sound is played from its local copy.
        bridge.onPlaySound(Js.call(false, TestApp.server.url + "/img/sound.mp3"));
        TestApp.waitFor(() -> {
            File[] sounds = home.getCacheDir().listFiles((dir, name) -> name.endsWith(".mp3"));
            return sounds.length == 1 && played.contains(DataSource.toDataSource(sounds[0].getAbsolutePath()));
        });

        // Category, action, label and value come out in the GAv4 log as ec, ea, el and ev; GA runs
        // in dry-run mode, so the hit is only logged.
        WritableMap action = Js.map("category", "Poll", "action", "Tap", "label", "Share");
        action.putInt("value", 3);
        bridge.onAnalyticAction(Js.call(false, action));
        WritableMap state = Js.map("state", "Poll page");
        state.putMap("context_data", Js.map("poll", "today"));
        bridge.onAnalyticOmnitureState(Js.call(false, state));
        // The Omniture state name is URL-encoded ("Poll page" becomes "Poll%20page"), and each
        // context_data entry shows up as &key=value&.
        TestApp.waitFor(() -> logged("GAv4", "ea=Tap, ec=Poll, el=Share, ev=3") && logged("ADBMobile", "&poll=today&")
                && logged("ADBMobile", "pageName=Poll%20page"));

        bridge.sendOrientationChanged("LANDSCAPE");
        // Comparing the whole list's toString proves that exactly one orientation event has been
        // emitted so far.
        assertEquals("[{\"payload\":\"LANDSCAPE\"}]", Js.emitted("orientation-changed").toString());
        bridge.onOpenUri(Js.call(false, "/news"));
        // The pager switch for "/news" happens later on the main looper, so the test waits for it
        // instead of asserting at once.
        TestApp.waitFor(() -> home.viewPager.getCurrentItem() == 3);
        assertTrue(Js.emitted("active-screen-changed").contains("{\"payload\":\"3\"}"));
    }
}
