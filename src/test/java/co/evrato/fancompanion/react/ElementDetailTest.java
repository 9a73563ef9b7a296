/*
 * Opens each kind of tile in the Latest grid as a user would and checks where it leads: a React
 * detail with the right module and launch payload, the video player, another tab, a sponsor page
 * in a dialog or an outside app, or the AR activity after a confirmation dialog. Its static
 * helpers (home, tap, payload, webView, views) are also used by the other tests in the package.
 * View counts are read from the stub server before the taps, so only the increase this test causes
 * is checked.
 */
package co.evrato.fancompanion.react;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.lvis.ContentTracker;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.react.ui.BaseReactFragment;
import co.evrato.fancompanion.react.ui.elements.ArticleFragment;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.ar.UnityActivity;
import co.evrato.fancompanion.ui.navigation.latest.LatestFragment;
import co.evrato.mercury.videoplayer.activity.VideoPlayerActivity;

import uk.co.evrato.lvis.model.elements.Data;

@RunWith(RobolectricTestRunner.class)
public class ElementDetailTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    /**
     * Content arrives on worker threads, so the grid can be empty right after startHome; waiting
     * for at least one item lets callers tap at once.
     */
    static HomeActivity home()
    {
        HomeActivity home = TestApp.startHome().get();
        TestApp.waitFor(() -> home.getLatestFragment().gridAdapter.getItemCount() > 0);
        return home;
    }

    /** Taps the element's tile in the grid, as the user does. */
    static void tap(LatestFragment latest, String id)
    {
        // A one-slot array lets the lambda hand the found view out, since locals captured by a
        // lambda must be effectively final.
        View[] tile = new View[1];
        TestApp.waitFor(() -> {
            List<GridCell> cells = latest.getAdapterCells();
            int i = 0;
            // Null cells are skipped; if no cell has the id, i ends at cells.size() and the
            // attempt fails below.
            while (i < cells.size() && (cells.get(i) == null || !cells.get(i).getElement().getId().equals(id)))
            {
                i++;
            }
            // The RecyclerView only binds a holder for a position near the screen, so it scrolls
            // there and idles 100 ms before looking the holder up.
            latest.gridView.scrollToPosition(i);
            TestApp.idleFor(100);
            RecyclerView.ViewHolder holder = latest.gridView.findViewHolderForAdapterPosition(i);
            // The tile stays null while the id is missing or its holder is not laid out yet, and
            // waitFor then idles and retries for up to 10 s.
            tile[0] = i < cells.size() && holder != null ? holder.itemView : null;
            return tile[0] != null;
        });
        tile[0].performClick();
        // The click's fragment transaction or started activity runs on the main looper, so 500 ms
        // of looper time is given before callers inspect the result.
        TestApp.idleFor(500);
    }

    static String payload(BaseReactFragment fragment)
    {
        // The JSON string the React root view was launched with; tests check substrings of it
        // rather than parsing it.
        return fragment.mReactRootView.getAppProperties().getString("payload");
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    static WebView webView(View view)
    {
        WebView found = view instanceof WebView ? (WebView) view : null;
        // The loop condition stops it as soon as a child subtree yields a WebView.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            found = webView(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    static int views(String id)
    {
        // The view count the stub server holds for that element in event latest-today.
        return TestApp.server.views("latest-today", id);
    }

    @Test
    public void launchOptionsLeaveOutOnlyWhatIsMissing()
    {
        Data element = new Data();
        // An element with empty custom_fields and, via setData(null, ...), no event still has to
        // produce a payload with app_setup and its element_id.
        element.update(JsonParser.parseString("{\"id\":\"solo\",\"content_type\":\"article\",\"custom_fields\":{}}").getAsJsonObject());
        ArticleFragment article = new ArticleFragment();
        article.setData(null, element);
        String payload = article.getLaunchOptions().getString("payload");
        // The payload itself is the failure message, so a failing run shows what was produced.
        assertTrue(payload, payload.contains("\"app_setup\"") && payload.contains("\"element_id\":\"solo\""));
    }

    @Test
    public void tilesOpenTheirDetail()
    {
        // Read before the app starts, so each later check compares against the count as this test
        // found it.
        int hero = views("today-hero"), swing = views("today-swing"), video = views("today-video");
        HomeActivity home = home();
        LatestFragment latest = home.getLatestFragment();
        // Each row lists the tile's element id, the JS module its detail must run and a text its
        // payload must contain.
        String[][] detail = {{"today-hero", "Article", "Tonight's winners"}, {"today-gallery", "Gallery", "today-gallery-3.png"},
                {"today-poll", "Poll", "Best performance tonight?"}, {"today-quiz", "Quiz", "Who hosted last year?"},
                {"today-swing", "Swingometer", "Loving the show?"}};
        for (String[] expected : detail)
        {
            tap(latest, expected[0]);
            BaseReactFragment fragment = latest.getDetailFragment();
            assertEquals(expected[1], fragment.mReactRootView.getJSModuleName());
            assertTrue(payload(fragment).contains("\"event_id\":\"latest-today\""));
            assertTrue(payload(fragment).contains("\"element_id\":\"" + expected[0] + "\""));
            assertTrue(payload(fragment).contains(expected[2]));
            home.onBackPressed();
            TestApp.idleFor(500);
            // An empty child fragment list shows the back press removed the detail before the next
            // tile is tapped.
            assertTrue(latest.getChildFragmentManager().getFragments().isEmpty());
        }
        // The swingometer view reaches the server later, so the test waits for it; the hero count
        // is then checked directly, while the gallery is only checked as viewed through
        // ContentTracker.
        TestApp.waitFor(() -> views("today-swing") == swing + 1);
        assertEquals(hero + 1, views("today-hero"));
        assertTrue(ContentTracker.isViewed("today-gallery"));

        tap(latest, "today-video");
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        TestApp.waitFor(() -> views("today-video") == video + 1);

        // The promo tile moves the pager to position 1; selecting tab 0 brings the grid back for
        // the remaining taps.
        tap(latest, "today-promo");
        TestApp.waitFor(() -> home.viewPager.getCurrentItem() == 1);
        home.tabLayout.getTabAt(0).select();

        // The two sponsor tiles differ: today-mpu opens its page in a dialog WebView, while
        // archive-mpu starts an intent whose data is the partner url.
        tap(latest, "today-mpu");
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        assertEquals(TestApp.server.url + "/web/sponsor", shadowOf(webView(page.getWindow().getDecorView())).getLastLoadedUrl());
        page.dismiss();
        tap(latest, "archive-mpu");
        assertEquals(TestApp.server.url + "/web/partner", shadowOf(home).getNextStartedActivity().getDataString());

        tap(latest, "today-ar-moment");
        // The AR tile first shows a dialog, and only its OK button starts UnityActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Intent ar = shadowOf(home).getNextStartedActivity();
        assertEquals(UnityActivity.class.getName(), ar.getComponent().getClassName());
        assertTrue(ar.getStringExtra("extra_json_action").contains("\"trace_id\":\"dance\""));
    }
}
