/*
 * Walks one back-press chain on the home screen. Back first steps through web history in the news
 * tab, then closes a page opened from the More menu, an element detail in the first tab, and the
 * lobby detail. Only then does it move the task to the back without finishing. It also checks that
 * the news tab loads its URL with its own user agent.
 */
package co.evrato.fancompanion.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.model.lobby.LobbyElement;
import co.evrato.fancompanion.ui.navigation.menu.MoreMenuFragment;
import co.evrato.mercury.fragm.SimpleWebViewFragment;

@RunWith(RobolectricTestRunner.class)
public class WebBackTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    @Test
    public void webTabLoadsWithItsAgentAndBackWalksHistoryMenuDetailsThenTask()
    {
        HomeActivity home = TestApp.startHome().get();
        home.tabLayout.getTabAt(3).select();
        WebView news = ((SimpleWebViewFragment) home.tabFragments.get(3)).webView;
        assertEquals(TestApp.server.url + "/web/news", shadowOf(news).getLastLoadedUrl());
        assertEquals("FanApp/7.1 News", news.getSettings().getUserAgentString());
        // Two history entries, so one back press returns to the news page instead of leaving the
        // tab.
        shadowOf(news).pushEntryToHistory(TestApp.server.url + "/web/news");
        shadowOf(news).pushEntryToHistory(TestApp.server.url + "/web/news/story");
        home.onBackPressed();
        assertEquals(TestApp.server.url + "/web/news", news.getUrl());

        home.tabLayout.getTabAt(4).select();
        MoreMenuFragment more = (MoreMenuFragment) home.tabFragments.get(4);
        MoreMenuTest.button(more, "Privacy policy").performClick();
        TestApp.idleFor(500);
        // Cleared so the first logged event is the one the back press sends.
        ShadowLog.clear();
        home.onBackPressed();
        TestApp.idleFor(500);
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        // Closing the menu page empties the container and tells React the active screen is tab 4.
        assertEquals("active-screen-changed {\"payload\":\"4\"}", ShadowLog.getLogsForTag("RCTDeviceEventEmitter").get(0).msg);

        home.tabLayout.getTabAt(0).select();
        TestApp.waitFor(() -> !home.gridCells.isEmpty());
        // Opening the first grid cell adds a child fragment, which the next back press removes.
        home.getLatestFragment().showElement(home.gridCells.get(0), false);
        TestApp.idleFor(500);
        assertFalse(home.getLatestFragment().getChildFragmentManager().getFragments().isEmpty());
        home.onBackPressed();
        TestApp.idleFor(500);
        assertTrue(home.getLatestFragment().getChildFragmentManager().getFragments().isEmpty());

        home.tabLayout.getTabAt(1).select();
        home.getLobbyFragment().openElement(new LobbyElement("lobby-show", "lobby-article"), true);
        TestApp.waitFor(() -> home.getLobbyFragment().getDetailFragment() != null);
        home.onBackPressed();
        assertNull(home.getLobbyFragment().getDetailFragment());
        // The back press was used to close the lobby detail, so the task stays in front.
        assertFalse(shadowOf(home).isTaskMovedToBack());

        // With nothing left to close, back moves the task behind rather than finishing the
        // activity.
        home.onBackPressed();
        assertTrue(shadowOf(home).isTaskMovedToBack());
        assertFalse(home.isFinishing());
    }
}
