/*
 * Robolectric tests of the video player, backed by a local HTTP server that answers each .xml path
 * with a generated VAST ad and any other path with an empty 200, recording every requested path in
 * hits. One test opens plain and 360 content through VideoHelper as the app does; the others start
 * the player with Sponsor, PreRoll and Content URLs and follow the VAST flow through its
 * impression, tracking, click, error and close URLs, then the content and the points report. Tests
 * wait on hits and on activity state through TestApp's waits, since the server records requests on
 * its own thread.
 */
package co.evrato.mercury.videoplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.os.ResultReceiver;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.vr.sdk.widgets.video.VrVideoView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.util.VideoHelper;
import co.evrato.mercury.videoplayer.activity.VideoPlayerActivity;
import co.evrato.mercury.videoplayer.activity.VideoPlayerSource;
import co.evrato.mercury.videoplayer.activity.VideoType;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    private HttpServer server;
    private String host;
    /** Paths the player asked for: VAST tags and tracking pixels. */
    private final List<String> hits = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port; host is built from the bound address once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's thread while tests read hits, which is why hits is a
        // CopyOnWriteArrayList.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.add(path);
            byte[] body = path.endsWith(".xml") ? vast(path).getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer the response has no body, while 0 would mean a
            // chunked body of unknown length.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() throws Exception
    {
        server.stop(0);
    }

    /** skip.xml is a SKIPAD marker; any other tag is an ad playing /media/<name>.mp4. */
    private String vast(String path)
    {
        if (path.equals("/skip.xml"))
        {
            return "<VAST version=\"2.0\"><Ad id=\"SKIPAD\"/></VAST>";
        }
        // For /sponsor.xml, t is host/t/sponsor/, so the tracking URLs are host/t/sponsor/start
        // and the like and the mp4 is host/media/sponsor.mp4.
        String t = host + "/t" + path.replace(".xml", "") + "/";
        StringBuilder tracking = new StringBuilder();
        for (String event : new String[] {"fullscreen", "start", "midpoint", "complete", "close"})
        {
            tracking.append("<Tracking event=\"").append(event).append("\">").append(t).append(event).append("</Tracking>");
        }
        return "<VAST version=\"2.0\"><Ad id=\"1\"><InLine><Impression>" + t + "impression</Impression>"
                + "<Error>" + t + "error</Error><Creatives><Creative><Linear><TrackingEvents>" + tracking
                + "</TrackingEvents><VideoClicks><ClickThrough>http://127.0.0.1/shop</ClickThrough>"
                + "<ClickTracking>" + t + "click</ClickTracking></VideoClicks><MediaFiles>"
                + "<MediaFile type=\"video/x-flv\" width=\"320\" height=\"480\">" + host + "/media/flash.flv</MediaFile>"
                + "<MediaFile type=\"video/mp4\" width=\"320\" height=\"480\">" + host + "/media" + path.replace(".xml", ".mp4")
                + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine>"
                + "<Extensions><Extension platformType=\"Android\"><Prompt>Tap to shop</Prompt></Extension></Extensions></Ad></VAST>";
    }

    private void waitForHit(String path)
    {
        TestApp.waitFor(() -> hits.contains(path));
    }

    /** Opens the player the way the app's tiles and React do. */
    private static VideoPlayerActivity play(String url, boolean is360)
    {
        // A bare Activity is the caller; the intent VideoHelper builds is read back from the
        // activities it started rather than launched.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        VideoHelper.openExternalVideoPlayer(caller, url, false, is360);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // As on a device, the source reaches the player through a parcel.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or reading would start after the data just
        // written.
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    private VideoPlayerActivity playAds(String sponsor, String preRoll, ResultReceiver points)
    {
        HashMap<VideoType, String> urls = new HashMap<>();
        // hits stores only the path, so this query with its RANDOM macro does not affect matching;
        // the request is seen as /sponsor.xml.
        urls.put(VideoType.Sponsor, host + sponsor + "?r=%%RANDOM%%");
        urls.put(VideoType.PreRoll, host + preRoll);
        urls.put(VideoType.Content, host + "/live/index.m3u8");
        // No main URL is given; the points receiver is expected to get 5 as its result code once
        // everything has played.
        Intent intent = new Intent().putExtra(VideoPlayerActivity.KEY_VIDEO_PLAYER_SOURCE, new VideoPlayerSource(null, urls, false))
                .putExtra(VideoPlayerActivity.KEY_POINTS_RECEIVER, points).putExtra(VideoPlayerActivity.KEY_VIDEO_POINTS, 5);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void playsContentOrA360VideoToItsEnd()
    {
        // The protocol-relative URL with a space is expected to become https with the space
        // encoded as %20.
        VideoPlayerActivity flat = play("//127.0.0.1/video/clip one.mp4", false);
        TestApp.idleFor(100);
        assertTrue(flat.container.getChildAt(0) instanceof SimpleExoPlayerView);
        assertEquals("https://127.0.0.1/video/clip%20one.mp4", flat.source.getVideoUrls().get(flat.currentType));
        assertTrue(flat.playing);
        // After another 1100 ms the clip has ended and the activity finishes; the 360 case repeats
        // this with a VrVideoView and expects the progress bar gone.
        TestApp.idleFor(1100);
        assertTrue(flat.isFinishing());

        VideoPlayerActivity vr = play("http://127.0.0.1/video/stage-360.m3u8", true);
        assertTrue(vr.container.getChildAt(0) instanceof VrVideoView);
        TestApp.idleFor(100);
        assertEquals(View.GONE, vr.progressBar.getVisibility());
        TestApp.idleFor(1100);
        assertTrue(vr.isFinishing());
    }

    @Test
    public void adsRunTheVastFlowThenTheContentAndReportPoints()
    {
        List<Integer> received = new CopyOnWriteArrayList<>();
        // PreRoll is the SKIPAD tag, so after the sponsor ad the player goes on to Content with no
        // second ad.
        VideoPlayerActivity activity = playAds("/sponsor.xml", "/skip.xml", new ResultReceiver(null)
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                received.add(resultCode);
            }
        });
        // fullscreen is the first tracking awaited, with the impression already sent; the overlay
        // then shows the text of the ad's Android Prompt extension.
        waitForHit("/t/sponsor/fullscreen");
        assertTrue(hits.contains("/t/sponsor/impression"));
        TestApp.waitFor(() -> activity.overlayView.getVisibility() == View.VISIBLE);
        assertEquals("Tap to shop", activity.overlayView.getText().toString());
        assertEquals(host + "/media/sponsor.mp4", activity.vastModel.getPickedMediaFileURL());

        // A touch down on the overlay fires the click tracking URL and opens the ClickThrough URL.
        activity.overlayView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitForHit("/t/sponsor/click");
        assertEquals("http://127.0.0.1/shop", shadowOf(activity).getNextStartedActivity().getDataString());

        // The progress timer reads the 1 s ad's position as the clock moves on.
        TestApp.idleFor(300);
        waitForHit("/t/sponsor/start");
        TestApp.idleFor(300);
        waitForHit("/t/sponsor/midpoint");
        TestApp.idleFor(500);
        waitForHit("/t/sponsor/complete");
        // After complete the player asks for the PreRoll tag, and its SKIPAD answer moves playback
        // to Content.
        waitForHit("/skip.xml");
        TestApp.waitFor(() -> activity.currentType == VideoType.Content && activity.playing);
        TestApp.idleFor(1100);
        assertTrue(activity.isFinishing());
        // The points are reported once, as result code 5, and a normal finish fires neither the
        // close nor the error URL.
        assertEquals(List.of(5), received);
        assertFalse(hits.contains("/t/sponsor/close"));
        assertFalse(hits.contains("/t/sponsor/error"));
    }

    @Test
    public void aFailingAdFiresItsErrorUrlsAndBackFiresClose()
    {
        // MediaPlayer is told to throw for the broken media URL, so preparing the ad fails; the
        // player is expected to fire the ad's Error URL and finish, with no points receiver given.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host + "/media/broken.mp4"), new IOException("bad media"));
        VideoPlayerActivity broken = playAds("/broken.xml", "/skip.xml", null);
        waitForHit("/t/broken/error");
        assertTrue(broken.isFinishing());

        VideoPlayerActivity closed = playAds("/closed.xml", "/skip.xml", null);
        waitForHit("/t/closed/fullscreen");
        // Back during the ad fires its close URL and finishes the activity.
        closed.onBackPressed();
        waitForHit("/t/closed/close");
        assertTrue(closed.isFinishing());

        // A tag that answers nothing gives no ad to play: the player closes.
        VideoPlayerActivity empty = playAds("/empty", "/skip.xml", null);
        // /empty has no .xml suffix, so the server answers it with an empty body.
        waitForHit("/empty");
        TestApp.waitFor(empty::isFinishing);
    }
}
