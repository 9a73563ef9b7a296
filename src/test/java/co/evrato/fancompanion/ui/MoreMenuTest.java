/*
 * Checks the More tab's menu. Its item buttons come from settings, and a pattern of corner taps
 * toggles a secret mode that adds a Debug item. An item can open in three ways: as an outside view
 * intent, as one in-app web page, or as tabs of pages inside the fragment that fills
 * fragment_container. The helpers read captions from itemsContainer's child buttons, tap the left
 * and right corners in the order of a string of L and R, and collect the page fragments of
 * whatever item is open. parseMenuItems is also tested on its own for its numbered tab keys.
 */
package co.evrato.fancompanion.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.ui.navigation.menu.MenuItemFragment;
import co.evrato.fancompanion.ui.navigation.menu.MoreMenuFragment;
import co.evrato.mercury.fragm.SimpleWebViewFragment;

@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    @Test
    public void moreMenuShowsItemsAndOpensThemOutsideAsPageOrAsTabs()
    {
        HomeActivity home = TestApp.startHome().get();
        // Index 4 is the More tab in the stock tab list.
        home.tabLayout.getTabAt(4).select();
        MoreMenuFragment more = (MoreMenuFragment) home.tabFragments.get(4);
        assertEquals(Arrays.asList("Privacy policy", "Show info", "Help"), captions(more));
        // Eight alternating taps starting on the left turn secret mode on, which adds the Debug
        // item.
        tapCorners(more, "LRLRLRLR");
        assertEquals("Secret mode enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Privacy policy", "Show info", "Help", "Debug"), captions(more));

        button(more, "Help").performClick();
        // Help leaves the app as an ACTION_VIEW intent carrying its URL.
        Intent outside = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(TestApp.server.url + "/web/help", outside.getDataString());

        button(more, "Privacy policy").performClick();
        TestApp.idleFor(500);
        // Privacy policy opens a single page in the container.
        List<SimpleWebViewFragment> pages = openPages(home);
        assertEquals(1, pages.size());
        assertEquals(TestApp.server.url + "/web/privacy", shadowOf(pages.get(0).webView).getLastLoadedUrl());

        button(more, "Show info").performClick();
        TestApp.idleFor(500);
        pages = openPages(home);
        // Show info's fragment has its own tab layout, Cast then Crew, each with its own page.
        TabLayout tabs = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.tab_layout);
        assertEquals("Cast", tabs.getTabAt(0).getText().toString());
        assertEquals("Crew", tabs.getTabAt(1).getText().toString());
        assertEquals(TestApp.server.url + "/web/cast", shadowOf(pages.get(0).webView).getLastLoadedUrl());
        assertEquals(TestApp.server.url + "/web/crew", shadowOf(pages.get(1).webView).getLastLoadedUrl());
        // The page's WebView carries the app's own user agent string.
        assertEquals("FanApp/7.1 WebView", pages.get(1).webView.getSettings().getUserAgentString());

        // Made anew from its saved state, as the system does, the item keeps its tabs.
        Fragment open = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        MenuItemFragment restored = new MenuItemFragment();
        // Saving the open fragment's state and handing it to a fresh, argument-less instance
        // copies how the system recreates it. The tabs must come back from that state alone.
        restored.setInitialSavedState(home.getSupportFragmentManager().saveFragmentInstanceState(open));
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, restored).commitNow();
        tabs = restored.getView().findViewById(R.id.tab_layout);
        assertEquals("Crew", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void onlyEightAlternatingCornerTapsToggleSecretMode()
    {
        HomeActivity home = TestApp.startHome().get();
        MoreMenuFragment more = (MoreMenuFragment) home.tabFragments.get(4);
        // The last tap breaks the alternation, so nothing toggles and no toast appears.
        tapCorners(more, "LRLRLRLL");
        assertNull(ShadowToast.getLatestToast());
        // Together with the final L just before, the last eight taps now read LRLRLRLR, which
        // turns the mode on.
        tapCorners(more, "RLRLRLR");
        assertEquals("Secret mode enabled", ShadowToast.getTextOfLatestToast());
        tapCorners(more, "LRLRLRLR");
        // The same pattern again turns it off and removes Debug.
        assertEquals("Secret mode disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(captions(more).contains("Debug"));
    }

    @Test
    public void menuTabsComeFromNumberedKeys()
    {
        // Gson's parseString is lenient, so single quotes work. Keys tab_1 to tab_3 make three
        // tabs: tab_1 has a URL, tab_2 a uri and tab_3 only a type.
        JsonObject item = JsonParser.parseString("{'caption':'Info','tab_1_type':'webview','tab_1_caption':'Cast',"
                + "'tab_1_url':'u1','tab_2_type':'webview','tab_2_uri':'/crew','tab_2_caption':'Crew','tab_3_type':'webview'}").getAsJsonObject();
        List<AppSettings.MenuItem> tabs = AppSettings.parseMenuItems(item);
        assertEquals(3, tabs.size());
        assertEquals("Cast", tabs.get(0).caption);
        assertEquals("u1", tabs.get(0).webviewUrl);
        assertNull(tabs.get(0).uri);
        assertEquals("/crew", tabs.get(1).uri);
        assertNull(tabs.get(1).webviewUrl);
        assertEquals("webview", tabs.get(2).type);
        assertNull(tabs.get(2).caption);
        // An item with no numbered tab keys gives null, not an empty list.
        assertNull(AppSettings.parseMenuItems(JsonParser.parseString("{'caption':'Help'}").getAsJsonObject()));
    }

    static void tapCorners(MoreMenuFragment more, String corners)
    {
        for (char corner : corners.toCharArray())
        {
            // L taps left_btn and any other character taps right_btn.
            more.getView().findViewById(corner == 'L' ? R.id.left_btn : R.id.right_btn).performClick();
        }
    }

    static List<String> captions(MoreMenuFragment more)
    {
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < more.itemsContainer.getChildCount(); i++)
        {
            captions.add(((Button) more.itemsContainer.getChildAt(i).findViewById(R.id.item_button)).getText().toString());
        }
        return captions;
    }

    static View button(MoreMenuFragment more, String caption)
    {
        // Finds the row by caption position, so captions must be unique.
        return more.itemsContainer.getChildAt(captions(more).indexOf(caption)).findViewById(R.id.item_button);
    }

    static List<SimpleWebViewFragment> openPages(HomeActivity home)
    {
        List<SimpleWebViewFragment> pages = new ArrayList<>();
        Fragment open = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Casts every child fragment to SimpleWebViewFragment; any other kind of child would throw
        // ClassCastException.
        for (Fragment page : open.getChildFragmentManager().getFragments())
        {
            pages.add((SimpleWebViewFragment) page);
        }
        return pages;
    }
}
