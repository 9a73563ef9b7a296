/*
 * Checks that the home screen builds its tabs from the server's tab settings, as a bottom tab bar
 * on a phone and as side tabs on a tablet. It also checks what selecting a tab does: the pager
 * moves, the JS side is told, the caption colours change and the icons swap. One test rewrites the
 * server's tab list and keeps the original in savedTabs, so tearDown can put it back. The helpers
 * read each tab's caption and icon from whichever layout is visible, and they read Picasso's
 * private memory cache to compare the icon's bitmap with the loaded one.
 */
package co.evrato.fancompanion.ui;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.TestApp;

@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    /**
     * The server's original tab array as JSON text. It stays null until a test changes the
     * settings, so tearDown only writes back when there is something to restore.
     */
    String savedTabs;

    @After
    public void tearDown() throws Exception
    {
        if (savedTabs != null)
        {
            // Puts the original tabs back, so later tests that share the server see the stock
            // list.
            TestApp.server.call("/admin/settings", "{\"all\":{\"tabs\":" + savedTabs + "}}");
        }
    }

    @Test
    public void phoneTabBarHasArInTheMiddleAndSelectionGoesToReact() throws Exception
    {
        // Fetches the project settings and takes settings.all.tabs, kept as raw JSON text so it
        // can be edited by string replacement.
        savedTabs = JsonParser.parseString(TestApp.server.call("/projects/5f1c2a9e-7b3d-4e8a-9c61-0d2f4b7a8e13/settings", null))
                .getAsJsonObject().getAsJsonObject("settings").getAsJsonObject("all").get("tabs").toString();
        // Inserts a game tab and a challenge-results tab just before the first webview entry. If
        // the saved text has no object starting with the webview type, nothing is inserted and the
        // tab assertion below fails.
        TestApp.server.call("/admin/settings", "{\"all\":{\"tabs\":" + savedTabs.replace("{\"type\":\"webview\"",
                "{\"type\":\"game\",\"caption\":\"Game\"},{\"type\":\"challenge_results\",\"caption\":\"Results\"},{\"type\":\"webview\"") + "}}");
        HomeActivity home = TestApp.startHome().get();

        // Seven tabs with AR at index 3, the middle. The game type is served by a TextFragment.
        assertEquals("Latest LatestFragment, Lobby LobbyFragment, Game TextFragment, AR SimpleWebViewFragment, Results ChallengeResultsFragment, "
                + "News SimpleWebViewFragment, More MoreMenuFragment, ", tabs(home));
        assertEquals(View.GONE, home.findViewById(R.id.tablet_tabs_layout).getVisibility());
        // Index 5 is News in the seven-tab list above.
        home.tabLayout.getTabAt(5).select();
        assertSelected(home, 5);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletHasSideTabsWithoutArTab() throws Exception
    {
        HomeActivity home = TestApp.startHome().get();

        // On the tablet the AR tab is left out, so News moves to index 2.
        assertEquals("Latest LatestFragment, Lobby LobbyFragment, News SimpleWebViewFragment, More MoreMenuFragment, ", tabs(home));
        assertEquals(View.GONE, home.findViewById(R.id.tab_layout).getVisibility());
        home.tabletTabsLayout.getChildAt(2).performClick();
        assertSelected(home, 2);
    }

    /** Caption shown and fragment of each tab. */
    static String tabs(HomeActivity home)
    {
        StringBuilder out = new StringBuilder();
        // Walks home.tabs by index, so each caption pairs with the fragment at the same index in
        // tabFragments.
        for (int i = 0; i < home.tabs.size(); i++)
        {
            out.append(((TextView) tabView(home, i).findViewById(R.id.title)).getText()).append(' ')
                    .append(home.tabFragments.get(i).getClass().getSimpleName()).append(", ");
        }
        return out.toString();
    }

    static View tabView(HomeActivity home, int i)
    {
        // Tablet side tabs are plain children of tabletTabsLayout, while phone tabs are TabLayout
        // custom views.
        return home.tabletTabsLayout.getVisibility() == View.VISIBLE ? home.tabletTabsLayout.getChildAt(i) : home.tabLayout.getTabAt(i).getCustomView();
    }

    /** Tab `selected` (News) is the page, the screen sent to JS and the only one in the selected colour and icon. */
    static void assertSelected(HomeActivity home, int selected) throws Exception
    {
        assertEquals(selected, home.viewPager.getCurrentItem());
        // The last message logged under RCTDeviceEventEmitter is the newest event sent to JS, and
        // its payload is the selected index as a string.
        List<ShadowLog.LogItem> js = ShadowLog.getLogsForTag("RCTDeviceEventEmitter");
        assertEquals("active-screen-changed {\"payload\":\"" + selected + "\"}", js.get(js.size() - 1).msg);
        // Guard: if both colours were equal, the per-tab colour check below would pass whatever
        // was selected.
        assertNotEquals(home.selectedTabColor, home.unselectedTabColor);
        for (int i = 0; i < home.tabs.size(); i++)
        {
            assertEquals(i == selected ? home.selectedTabColor : home.unselectedTabColor,
                    ((TextView) tabView(home, i).findViewById(R.id.title)).getCurrentTextColor());
        }
        // Picasso keeps its memory cache in a private field named cache, so it is read by
        // reflection to compare the loaded bitmaps by identity.
        Field field = Picasso.class.getDeclaredField("cache");
        field.setAccessible(true);
        Cache cache = (Cache) field.get(Picasso.with(home));
        // Icons load asynchronously, so this polls until the selected tab shows the "on" News icon
        // and tab 0 shows its plain Latest icon. The image names are fixed, so this check only
        // fits News being the selected tab.
        TestApp.waitFor(() -> shows(cache, tabView(home, selected), "tab-news-on") && shows(cache, tabView(home, 0), "tab-latest"));
    }

    /** The tab's icon holds the bitmap Picasso loaded for the image. */
    static boolean shows(Cache cache, View tab, String image)
    {
        // Looks the image up under its URL with a trailing newline, the key it is cached under.
        // The result is null until it has loaded.
        Object loaded = cache.get(TestApp.server.url + "/img/" + image + ".png\n");
        Drawable icon = ((ImageView) tab.findViewById(R.id.icon)).getDrawable();
        // Compares with ==, so the icon must hold the very Bitmap the cache holds, not just an
        // equal one.
        return loaded != null && icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() == loaded;
    }
}
