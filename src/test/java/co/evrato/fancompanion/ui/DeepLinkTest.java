/*
 * Checks deep links: a view intent sent to HomeActivity opens the tab named by appUri together
 * with the element's detail, and an "/unity" route through the bridge starts the AR activity. The
 * second test checks how DeepLinksHelper reads appUri and the other parameters from full links,
 * from bare paths, or from links that have neither.
 */
package co.evrato.fancompanion.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.react.ui.elements.QuizFragment;
import co.evrato.fancompanion.ui.ar.UnityActivity;
import co.evrato.fancompanion.util.DeepLinksHelper;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    @Test
    public void linkOpensItsTabAndElementAndUnityStartsAr()
    {
        // The normal start through the splash runs first; a second HomeActivity is then built
        // directly from the link intent.
        TestApp.startHome();
        // The appUri is URL-encoded here, and "%2Fnews" has to be read as "/news" to reach pager
        // position 3.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("screensup://open?appUri=%2Fnews&eventId=latest-today&elementId=today-quiz"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, link).setup().get();
        // The tab switch and the quiz detail both happen asynchronously, so the test waits for
        // both before checking the fragment type and active element.
        TestApp.waitFor(() -> home.viewPager.getCurrentItem() == 3 && home.getLatestFragment().getDetailFragment() != null);
        assertTrue(home.getLatestFragment().getDetailFragment() instanceof QuizFragment);
        assertEquals("today-quiz", home.getLatestFragment().getActiveElementId());

        // The "/unity" route is taken with the device model reported as "Pixel 6".
        ShadowBuild.setModel("Pixel 6");
        WritableArray payload = Arguments.createArray();
        payload.pushString("/unity");
        // The map is built by hand with only a payload and no is_live key, so the route is shown
        // to work without that flag.
        WritableMap params = Arguments.createMap();
        params.putArray("payload", payload);
        RMApplication.reactBridge.onOpenUri(params);
        assertEquals(UnityActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkPartsAreReadFromParametersOrPath()
    {
        String link = "screensup://open?appUri=/latest&eventId=E1&elementId=X1";
        assertEquals("/latest", DeepLinksHelper.getAppUri(link));
        assertEquals("E1", DeepLinksHelper.getUrlParameter(link, "eventId"));
        assertEquals("X1", DeepLinksHelper.getUrlParameter(link, "elementId"));
        // Without a scheme the path before "?" is the appUri, a link with neither an appUri
        // parameter nor a leading path gives "", and a missing parameter also gives "".
        assertEquals("/lobby", DeepLinksHelper.getAppUri("/lobby?eventId=E1&elementId=X1"));
        assertEquals("/news", DeepLinksHelper.getAppUri("/news"));
        assertEquals("", DeepLinksHelper.getAppUri("open?eventId=E1&elementId=X1"));
        assertEquals("", DeepLinksHelper.getUrlParameter("/lobby", "eventId"));
    }
}
