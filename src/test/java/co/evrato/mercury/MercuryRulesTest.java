/*
 * Robolectric tests of helper classes: the VAST processor's error codes, media choice and parsed
 * model, the VideoType order, PrefsTools string sets, UrlTools and DateTimeTools display fixes,
 * the persistent cookie store and the hide-on-scroll animation. Each test builds its own input;
 * the cookie test clears the store first so cookies left by earlier runs do not count.
 */
package co.evrato.mercury;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpCookie;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import co.evrato.fancompanion.TestApp;
import co.evrato.mercury.animation.HideOnScrollAnimation;
import co.evrato.mercury.tools.DateTimeTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.UrlTools;
import co.evrato.mercury.videoplayer.activity.VideoType;
import co.evrato.mercury.videoplayer.vast.model.TRACKING_EVENTS_TYPE;
import co.evrato.mercury.videoplayer.vast.model.VASTModel;
import co.evrato.mercury.videoplayer.vast.processor.VASTProcessor;
import co.evrato.mercury.videoplayer.vast.util.DefaultMediaPicker;
import co.evrato.mercury.videoplayer.vast.util.cookies.PersistentCookieStore;

/** Rules of the support library that the app relies on. */
@RunWith(RobolectricTestRunner.class)
public class MercuryRulesTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    /**
     * Builds one MediaFile element; the URL is padded with spaces, and the expected picked URL
     * shows that the processor trims that text.
     */
    private static String media(String type, int width, int height, int bitrate, String url)
    {
        return "<MediaFile type=\"" + type + "\" width=\"" + width + "\" height=\"" + height + "\" bitrate=\"" + bitrate + "\"> " + url + " </MediaFile>";
    }

    @Test
    public void vastGivesErrorCodesAndPicksTheMediaNearestTheScreen()
    {
        VASTProcessor processor = new VASTProcessor(new DefaultMediaPicker(RuntimeEnvironment.getApplication()));
        // Failures map to codes: text that does not parse, null included, gives the parse error; a
        // root other than VAST fails schema validation; a VAST without an Ad has no ads; an ad
        // whose only file is flv has no supported media, and after a failure the model is null.
        assertEquals(VASTProcessor.ERROR_XML_PARSE, processor.process("<VAST><Ad>"));
        assertEquals(VASTProcessor.ERROR_XML_PARSE, processor.process(null));
        assertEquals(VASTProcessor.ERROR_SCHEMA_VALIDATION, processor.process("<VMAP/>"));
        assertEquals(VASTProcessor.ERROR_NO_ADS, processor.process("<VAST version=\"3.0\"/>"));
        assertEquals(VASTProcessor.ERROR_NO_SUPPORTED_MEDIA, processor.process("<VAST><Ad>" + media("video/x-flv", 320, 480, 0, "http://127.0.0.1/a.flv") + "</Ad></VAST>"));
        assertNull(processor.getModel());

        // The screen is 320 x 470: the 320 x 480 files beat a bigger one, then the higher bitrate wins.
        assertEquals(0, processor.process("<VAST><Ad><InLine><Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"start\"> http://127.0.0.1/start </Tracking><Tracking event=\"bogus\">http://127.0.0.1/b</Tracking>"
                + "</TrackingEvents></Linear><CompanionAds><Companion><TrackingEvents><Tracking event=\"start\">http://127.0.0.1/companion</Tracking>"
                + "</TrackingEvents></Companion></CompanionAds></Creative></Creatives><MediaFiles>"
                + media("video/webm", 1280, 720, 2000, "http://127.0.0.1/big.webm")
                + media("video/x-flv", 320, 470, 9000, "http://127.0.0.1/exact.flv")
                + media("", 320, 480, 500, "http://127.0.0.1/low.m3u8?t=1")
                + media("VIDEO/MP4", 320, 480, 800, "http://127.0.0.1/high.mp4")
                + "</MediaFiles><Impression> </Impression></InLine></Ad></VAST>"));
        // exact.flv matches the screen exactly and has the top bitrate yet is not picked, as flv
        // is not supported; VIDEO/MP4 is accepted despite the upper case.
        VASTModel model = processor.getModel();
        assertEquals("http://127.0.0.1/high.mp4", model.getPickedMediaFileURL());
        // Only the Linear tracking is kept: the unknown bogus event is dropped and the companion's
        // start URL is not added, so the map has one entry holding one trimmed URL.
        assertEquals(Arrays.asList("http://127.0.0.1/start"), model.getTrackingUrls().get(TRACKING_EVENTS_TYPE.start));
        assertEquals(1, model.getTrackingUrls().size());
        // A blank Impression adds nothing, and a missing ClickThrough reads as null rather than
        // failing.
        assertTrue(model.getImpressions().isEmpty());
        assertNull(model.getVideoClicks().getClickThrough());

        // A SKIPAD marker carries no media at all and is still a valid answer.
        assertEquals(0, processor.process("<VAST><Ad id=\"SKIPAD\"/></VAST>"));
        assertNull(processor.getModel().getPickedMediaFileURL());

        // Ad types run Sponsor, PreRoll, then Content; next() steps along that order and Content,
        // the last, has no next.
        assertEquals(Arrays.asList(VideoType.Sponsor, VideoType.PreRoll, VideoType.Content), Arrays.asList(VideoType.values()));
        assertEquals(VideoType.Content, VideoType.PreRoll.next());
        assertFalse(VideoType.Content.hasNext());
    }

    @Test
    public void prefsSetsAreMutableCopies()
    {
        // A key never written gives an empty set that can be changed; after writing it and then
        // changing a later read, the stored value is still just a and the absent key still reads
        // empty, so each read returns a set of its own.
        Set<String> absent = PrefsTools.readSet("test_absent");
        assertTrue(absent.isEmpty());
        absent.add("a");
        PrefsTools.writeSet("test_set", absent);
        Set<String> read = PrefsTools.readSet("test_set");
        read.add("b");
        assertEquals(Set.of("a"), PrefsTools.readSet("test_set"));
        assertTrue(PrefsTools.readSet("test_absent").isEmpty());
    }

    @Test
    public void urlsAndDatesAreFixedForDisplay()
    {
        // fixUrl keeps null and empty as they are, trims spaces, gives a protocol-relative URL
        // https and a bare host http, and leaves a full URL unchanged.
        assertNull(UrlTools.fixUrl(null));
        assertEquals("", UrlTools.fixUrl(""));
        assertEquals("https://127.0.0.1/a.png", UrlTools.fixUrl(" //127.0.0.1/a.png "));
        assertEquals("http://127.0.0.1/a.png", UrlTools.fixUrl("127.0.0.1/a.png"));
        assertEquals("https://127.0.0.1/a?b=c", UrlTools.fixUrl("https://127.0.0.1/a?b=c"));

        // Times are Unix seconds. 50 s ago and 10 minutes ahead both read just now; 5 * 60 + 30 =
        // 330 s, five and a half minutes, reads 5 min; 23 * 3600 + 600 = 83400 s reads 23 h; a
        // time long past falls back to day, short month name and year.
        long now = System.currentTimeMillis() / 1000;
        assertEquals("just now", DateTimeTools.getFormattedDateNick(now - 50));
        assertEquals("just now", DateTimeTools.getFormattedDateNick(now + 600));
        assertEquals("5 min ago", DateTimeTools.getFormattedDateNick(now - 5 * 60 - 30));
        assertEquals("23 h ago", DateTimeTools.getFormattedDateNick(now - 23 * 3600 - 600));
        assertEquals("3 Mar 2024", DateTimeTools.getFormattedDateNick(1709467200L));
    }

    @Test
    public void cookiesOutliveTheirStoreUntilTheyExpire() throws Exception
    {
        // Each new PersistentCookieStore on the same context is expected to read back what earlier
        // ones stored; removeAll first clears cookies left from earlier runs.
        URI uri = new URI("http://127.0.0.1/vast");
        PersistentCookieStore store = new PersistentCookieStore(RuntimeEnvironment.getApplication());
        store.removeAll();
        HttpCookie kept = new HttpCookie("uid", "42");
        kept.setMaxAge(3600);
        HttpCookie expired = new HttpCookie("old", "1");
        expired.setMaxAge(0);
        store.add(uri, kept);
        store.add(uri, new HttpCookie("session", "s"));
        // The max-age 0 cookie is already expired, so only uid and the session cookie without a
        // max-age come back.
        store.add(uri, expired);

        List<HttpCookie> restored = new PersistentCookieStore(RuntimeEnvironment.getApplication()).get(uri);
        assertEquals(2, restored.size());
        // The order of the restored list is not fixed, so uid is found by name; its remaining age
        // is expected just under the 3600 it was given, allowing for the time since it was stored.
        HttpCookie uid = restored.get(restored.get(0).getName().equals("uid") ? 0 : 1);
        assertEquals("42", uid.getValue());
        assertTrue(uid.getMaxAge() > 3500);

        // Removing uid through the first store also shows in a fresh store, leaving only the
        // session cookie.
        store.remove(uri, kept);
        assertEquals(1, new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies().size());
    }

    @Test
    public void hideOnScrollSetsTheHeightOncePerFrame()
    {
        // updates counts setLayoutParams calls; a one-element array lets the anonymous View change
        // it.
        int[] updates = {0};
        View view = new View(RuntimeEnvironment.getApplication())
        {
            @Override
            public void setLayoutParams(ViewGroup.LayoutParams params)
            {
                updates[0]++;
                super.setLayoutParams(params);
            }
        };
        // This first call is counted too, which is why each later count subtracts one.
        view.setLayoutParams(new ViewGroup.LayoutParams(100, 80));
        HideOnScrollAnimation animation = new HideOnScrollAnimation(view);
        // animate(5) collapses the view to height 0; end() jumps the animator to its final value
        // without waiting for frames.
        animation.animate(5);
        animation.animator.end();
        assertEquals(0, view.getLayoutParams().height);
        int collapseUpdates = updates[0] - 1;

        // Settling expands again, with as many updates as the collapse had.
        animation.onScrollStateChanged(0, 0);
        animation.animator.end();
        assertEquals(80, view.getLayoutParams().height);
        // The expansion back to 80 must take as many updates as the collapse: with 10 collapse
        // updates, updates[0] goes from 11 to 21, and 21 - 1 - 10 = 10.
        assertEquals(collapseUpdates, updates[0] - 1 - collapseUpdates);
    }
}
