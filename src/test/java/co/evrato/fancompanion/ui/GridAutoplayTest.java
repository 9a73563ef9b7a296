package co.evrato.fancompanion.ui;

import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.stream.Collectors;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.ui.navigation.latest.LatestFragment;
import co.evrato.fancompanion.util.VideoHelper;
import co.evrato.mercury.videoplayer.grid.GridVideoPlayer;
import co.evrato.mercury.videoplayer.grid.GridVideoPlayerView;

@RunWith(RobolectricTestRunner.class)
public class GridAutoplayTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    @Before
    public void setUp()
    {
        // The device shows the first frame 10 ms into the 1 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.scheduleInfoAtOffset(10, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
    }

    /**
     * Starts the app and waits for the grid and for the countdown tile on top to grow to its
     * image's height; the offsets below count from there.
     */
    private static LatestFragment startGrid()
    {
        LatestFragment latest = TestApp.startHome().get().getLatestFragment();
        TestApp.waitFor(() -> latest.getAdapterCells().size() > 3);
        TestApp.waitFor(() -> {
            TestApp.idleFor(100);
            return ((ImageView) latest.layoutManager.findViewByPosition(0).findViewById(R.id.sticky_countdown_image)).getDrawable() != null;
        });
        return latest;
    }

    private static List<String> videoStops()
    {
        return ShadowLog.getLogsForTag("GridAdapter").stream().map(log -> log.msg).filter(msg -> msg.startsWith("onVideoStop - title")).collect(Collectors.toList());
    }

    private static boolean gaSent(String event)
    {
        return ShadowLog.getLogsForTag("GAv4").stream().anyMatch(log -> log.msg.contains(event));
    }

    @Test
    public void mostVisibleAutoplayTilePlaysMutedAndStopsWhenScrolledAway()
    {
        LatestFragment latest = startGrid();
        GridVideoPlayer grid = VideoHelper.getGridVideoPlayer();
        for (int scrolls = 0; grid.currentIndex < 0 && scrolls < 20; scrolls++)
        {
            latest.gridView.scrollBy(0, 150);
            TestApp.idleFor(100);
        }
        assertEquals("today-video", latest.getAdapterCells().get(grid.currentIndex).getElement().getId());
        GridVideoPlayerView view = grid.currentVideoView;
        assertTrue(((String) view.getTag()).endsWith("/video/red-carpet.mp4"));
        assertEquals(0f, view.player.getVolume(), 0f);
        assertEquals(View.VISIBLE, view.muteView.getVisibility());
        assertEquals(View.INVISIBLE, view.shutterView.getVisibility());

        view.muteView.performClick();
        assertEquals(1f, view.player.getVolume(), 0f);
        TestApp.idleFor(300);
        for (int scrolls = 0; grid.currentIndex >= 0 && scrolls < 5; scrolls++)
        {
            latest.gridView.scrollBy(0, 150);
            TestApp.idleFor(100);
        }
        assertEquals(View.VISIBLE, view.shutterView.getVisibility());
        // The tracker hears of the unmute, the stop with the clip's length, and the progress bucket.
        TestApp.waitFor(() -> gaSent("ea=Umute, ec=Autoplay video, el=Red carpet")
                && gaSent("ea=Play, ec=Autoplay video, el=Red carpet, ev=1000") && gaSent("ea=50%, ec=Autoplay video"));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aVideoTileShownInPartAtTheBottomPlays()
    {
        LatestFragment latest = startGrid();
        // The last tile on screen is the video, its top 1055 px down and 121 of its 290 px showing.
        GridVideoPlayer grid = VideoHelper.getGridVideoPlayer();
        assertEquals(latest.layoutManager.findLastVisibleItemPosition(), grid.currentIndex);
        assertEquals("today-video", latest.getAdapterCells().get(grid.currentIndex).getElement().getId());
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void thePlayerMovingOnReportsTheStopForTheTileItLeft()
    {
        LatestFragment latest = startGrid();
        TestApp.waitFor(() -> latest.getAdapterCells().size() == 12);
        // A second autoplay tile comes in on top and plays; scrolling on moves the player to the red carpet.
        String id = "backstage-" + System.nanoTime();
        TestApp.server.call("/admin/publish", "{\"event\":\"latest-today\",\"element\":{\"id\":\"" + id + "\",\"kind\":\"data\",\"content_type\":\"video\",\"custom_fields\":"
                + "{\"short_title_text\":\"Backstage\",\"video_url\":\"" + TestApp.server.url + "/video/backstage.mp4\",\"autoplay\":\"true\",\"noads\":\"true\"}}}");
        try
        {
            GridVideoPlayer grid = VideoHelper.getGridVideoPlayer();
            TestApp.waitFor(() -> grid.currentIndex == 1);
            TestApp.idleFor(100);
            GridVideoPlayerView backstage = grid.currentVideoView;
            ShadowLog.clear();
            for (int scrolls = 0; grid.currentIndex == 1 && scrolls < 5; scrolls++)
            {
                latest.gridView.scrollBy(0, 100);
                TestApp.idleFor(100);
            }
            assertEquals("today-video", latest.getAdapterCells().get(grid.currentIndex).getElement().getId());
            // One stop is reported, for the tile the player left.
            assertEquals(List.of("onVideoStop - title: Backstage"), videoStops());

            // The backstage tile, still in part on screen, keeps its mute button: a tap there changes nothing.
            backstage.muteView.performClick();
            assertEquals(0f, grid.currentVideoView.player.getVolume(), 0f);
        }
        finally
        {
            TestApp.server.call("/admin/revoke", "{\"element\":\"" + id + "\"}");
        }
    }
}
