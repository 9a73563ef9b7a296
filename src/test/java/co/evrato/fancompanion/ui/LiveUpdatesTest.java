/*
 * Checks how live changes from the server reach a running home screen. It covers publish, update
 * and revoke of grid elements, the new-items popup while scrolled, notification dialogs, the
 * reconnect countdown, and the restart after a settings change. Tests publish into the
 * latest-today event through the server's admin calls. publish records the id in published, so
 * tearDown revokes it even after a failure, and ignores the RuntimeException when the test already
 * revoked it. Tests that use home or latest call startWithLoadedGrid first, which waits for the
 * usual twelve adapter cells.
 */
package co.evrato.fancompanion.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.ui.navigation.latest.LatestFragment;
import co.evrato.mercury.tools.PrefsTools;
import uk.co.evrato.lvis.core.LViS;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdatesTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    HomeActivity home;
    LatestFragment latest;
    String published;

    @After
    public void tearDown() throws Exception
    {
        try
        {
            revoke(published);
        }
        catch (RuntimeException alreadyRevoked)
        {
        }
    }

    void startWithLoadedGrid()
    {
        home = TestApp.startHome().get();
        latest = home.getLatestFragment();
        TestApp.waitFor(() -> latest.getAdapterCells().size() == 12);
    }

    String publish(String contentType, String fields)
    {
        // System.nanoTime makes each id unique, so a leftover element from an earlier run cannot
        // match.
        String id = published = "live-" + System.nanoTime();
        TestApp.server.call("/admin/publish", "{\"event\":\"latest-today\",\"element\":{\"id\":\"" + id
                + "\",\"kind\":\"data\",\"content_type\":\"" + contentType + "\",\"custom_fields\":" + fields + "}}");
        return id;
    }

    static void revoke(String id)
    {
        TestApp.server.call("/admin/revoke", "{\"element\":\"" + id + "\"}");
    }

    String title()
    {
        // Position 1 holds the newest element, just below the countdown cell.
        return LatestGridTest.text(LatestGridTest.bound(latest, 1), R.id.title);
    }

    @Test
    public void publishedUpdatedAndRevokedElementsReachTheGrid()
    {
        startWithLoadedGrid();
        String id = publish("article", "{\"title_text\":\"Breaking\"}");
        // Twelve plus the new article, which lands at the top of the grid.
        TestApp.waitFor(() -> latest.getAdapterCells().size() == 13);
        assertEquals(id, latest.getAdapterCells().get(1).getElement().getId());
        assertEquals("Breaking", title());

        TestApp.server.call("/admin/update", "{\"element\":{\"id\":\"" + id + "\",\"custom_fields\":{\"short_title_text\":\"Winner named\"}}}");
        TestApp.waitFor(() -> "Winner named".equals(title()));

        LatestGridTest.bound(latest, 1).performClick();
        TestApp.idleFor(500);
        // Tapping the cell opened its detail fragment, so the revoke below must also close it.
        assertTrue(latest.getDetailFragment().isAdded());
        revoke(id);
        // Revoking the open element removes its cell and closes the detail, leaving latest with no
        // child fragments.
        TestApp.waitFor(() -> latest.getAdapterCells().size() == 12 && latest.getChildFragmentManager().getFragments().isEmpty());
        assertEquals("today-hero", latest.getAdapterCells().get(1).getElement().getId());
    }

    @Test
    public void whenScrolledNewItemsWaitBehindThePopup()
    {
        startWithLoadedGrid();
        latest.gridView.scrollToPosition(4);
        TestApp.idleFor(100);
        int first = latest.layoutManager.findFirstVisibleItemPosition();
        // Scrolled away from the top, which is the case where new items are held back.
        assertTrue(first > 0);

        String id = publish("article", "{\"title_text\":\"Late news\"}");
        // The activity's cell list grows from 11 to 12, but the adapter stays at 12 and the view
        // does not jump.
        TestApp.waitFor(() -> home.gridCells.size() == 12);
        TestApp.idleFor(1000);
        assertEquals(12, latest.getAdapterCells().size());
        assertEquals(first, latest.layoutManager.findFirstVisibleItemPosition());
        // A translation of 0 is the popup's shown position. After the tap it moves up to a
        // negative offset.
        assertEquals(0f, latest.newItemsPopup.getTranslationY(), 0);
        assertEquals("1 new item", latest.newItemsPopup.getText().toString());

        // Tapping the popup lets the held item into the adapter at the top.
        latest.newItemsPopup.performClick();
        TestApp.idleFor(1000);
        assertEquals(id, latest.getAdapterCells().get(1).getElement().getId());
        assertTrue(latest.newItemsPopup.getTranslationY() < 0);
        revoke(id);
        TestApp.waitFor(() -> latest.getAdapterCells().size() == 12);
    }

    @Test
    public void notificationShowsDialogWhoseContinueOpensItsUri()
    {
        startWithLoadedGrid();
        String id = publish("notification", "{\"title\":\"Doors open\",\"description\":\"Come to the lobby\",\"uri\":\"/lobby\"}");
        // A notification element opens a dialog instead of becoming a cell.
        TestApp.waitFor(() -> home.dialog != null && home.dialog.isShowing());
        revoke(id);
        View dialog = home.dialog.getWindow().getDecorView();
        assertEquals("Doors open", LatestGridTest.text(dialog, R.id.title));
        assertEquals("Come to the lobby", LatestGridTest.text(dialog, R.id.text));
        // The grid stays at its 11 cells, so the notification was not added.
        assertEquals(11, home.gridCells.size());

        dialog.findViewById(R.id.ok).performClick();
        // The notification's /lobby uri switches the pager to tab 1.
        TestApp.waitFor(() -> home.viewPager.getCurrentItem() == 1);
        assertFalse(home.dialog.isShowing());
    }

    @Test
    public void lostServerShowsReconnectCountdownAndChangedSettingsRestartOnResume() throws Exception
    {
        ActivityController<HomeActivity> controller = TestApp.startHome();
        home = controller.get();
        View label = home.reconnectionView.labelView;
        assertEquals(View.GONE, label.getVisibility());
        String host = LViS.getInstance().getProject();
        // Binds a free port and closes it when the try ends, so the project points at a port with
        // nothing listening.
        try (ServerSocket closed = new ServerSocket(0))
        {
            LViS.getInstance().setProject("http://127.0.0.1:" + closed.getLocalPort(), LViS.getInstance().getProjectUuid());
        }
        try
        {
            TestApp.waitFor(() -> label.getVisibility() == View.VISIBLE);
        }
        finally
        {
            // Restored in finally, so a timed-out wait does not leave the app pointing at the dead
            // port.
            LViS.getInstance().setProject(host, LViS.getInstance().getProjectUuid());
        }
        assertEquals("Connection lost.", LatestGridTest.text(label, R.id.reconnection_countdown_left));
        assertEquals("Reconnecting in 1 second", LatestGridTest.text(label, R.id.reconnection_countdown_right));
        // Once the countdown runs out, the app reconnects to the restored host and hides the
        // label.
        TestApp.waitFor(() ->
        {
            TestApp.idleFor(100);
            return label.getVisibility() == View.GONE;
        });

        // The same value again: a settings change that leaves the server as it was.
        TestApp.server.call("/admin/settings", "{\"all\":{\"text_article\":\"ARTICLE\"}}");
        // The pushed settings change makes the app store a restart flag in preferences instead of
        // restarting at once.
        TestApp.waitFor(() -> "true".equals(PrefsTools.readString("key_need_to_restart")));
        assertFalse(home.isFinishing());
        // The restart happens on resume: the activity finishes and starts SplashActivity.
        controller.pause().resume();
        assertTrue(home.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
