/*
 * Checks the AR overlay dialog that AROverlayHelper shows for live elements. This covers the
 * sample's own overlay at startup and elements published and revoked at runtime through
 * TestApp.server's admin calls. Each published id is recorded, and tearDown revokes what is left
 * so a failing test leaves no live element behind. A second test checks that the shown flag kept
 * in preferences is kept per element id.
 */
package co.evrato.fancompanion.ui.ar;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.ar.helper.overlay.AROverlayHelper;
import co.evrato.mercury.tools.PrefsTools;

@RunWith(RobolectricTestRunner.class)
public class ArOverlayTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    final List<String> published = new ArrayList<>();

    @After
    public void tearDown() throws Exception
    {
        // Iterates over a copy because revoke removes the id from published.
        for (String id : new ArrayList<>(published))
        {
            revoke(id);
        }
    }

    /** Publishes a fresh live AR overlay element and waits for its overlay. */
    String publishOverlay(String name, int duration)
    {
        // System.nanoTime keeps ids distinct between calls, so each published element is new to
        // the helper.
        String id = "ar-overlay-test-" + name + "-" + System.nanoTime();
        // The {h} placeholder in image URLs becomes TestApp.server's URL. name serves as the
        // overlay text and, prefixed with exp-, as the experience, so it must need no JSON
        // escaping.
        TestApp.server.call("/admin/publish", ("{\"event\":\"latest-today\",\"element\":{\"id\":\"" + id + "\",\"kind\":\"data\","
            + "\"content_type\":\"ar_overlay\",\"duration\":" + duration + ",\"custom_fields\":{\"text\":\"" + name + "\",\"experience\":\"exp-" + name + "\","
            + "\"experience_custom_id\":\"\",\"title_image\":\"{h}/img/t.png\",\"transparent_layer_1\":\"{h}/img/1.png\",\"transparent_layer_2\":\"{h}/img/2.png\"}}}")
            .replace("{h}", TestApp.server.url));
        published.add(id);
        // Also requires the helper's current element to be this id, so a dialog left from an
        // earlier element does not count.
        TestApp.waitFor(() -> id.equals(AROverlayHelper.mCurrentElementId) && AROverlayHelper.isShowingDialog());
        return id;
    }

    void revoke(String id)
    {
        TestApp.server.call("/admin/revoke", "{\"element\":\"" + id + "\"}");
        published.remove(id);
    }

    String overlayText()
    {
        return ((TextView) AROverlayHelper.mAlertDialog.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void liveOverlayShowsOnceClosesStartsArAndGoesWhenRevokedOrEnded()
    {
        ActivityController<HomeActivity> controller = TestApp.startHome();
        HomeActivity home = controller.get();
        TestApp.waitFor(AROverlayHelper::isShowingDialog);
        assertEquals("The stage is live in AR!", overlayText());
        assertTrue(home.arElementPresent);
        // The startup overlay is marked shown, which is why the pause and resume below do not
        // bring it back.
        assertTrue(AROverlayHelper.isAlreadyShowed("today-ar-overlay"));
        AROverlayHelper.mAlertDialog.findViewById(R.id.image_view_button_close).performClick();
        assertFalse(AROverlayHelper.isShowingDialog());
        controller.pause().resume();
        TestApp.idleFor(100);
        assertFalse(AROverlayHelper.isShowingDialog());

        // A published overlay shows at once and tells a running Unity about the new tile.
        String ok = publishOverlay("ok", 3600);
        assertEquals("ok", overlayText());
        boolean toUnity = false;
        // Scans every broadcast for the tile-publish action carrying the element's experience,
        // exp-ok, as trace_id.
        for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            toUnity |= "{\"action\":\"ontilepublish\",\"data\":{\"trace_id\":\"exp-ok\",\"mode\":\"pre\"}}".equals(sent.getStringExtra("param_json_action"));
        }
        assertTrue(toUnity);
        // OK closes the overlay and goes on to start AR, which on Robolectric's device first shows
        // the Device not tested dialog.
        AROverlayHelper.mAlertDialog.findViewById(R.id.button_ok).performClick();
        TestApp.idleFor(100);
        assertFalse(AROverlayHelper.isShowingDialog());
        assertEquals("Device not tested", ((TextView) home.dialog.findViewById(R.id.title)).getText().toString());
        revoke(ok);

        String revoked = publishOverlay("revoked", 3600);
        // Revoking while the dialog shows takes it down.
        revoke(revoked);
        TestApp.waitFor(() -> !AROverlayHelper.isShowingDialog());

        // The 2-second duration has run out after 3000 ms of looper time, so the overlay closes
        // without a revoke; tearDown still revokes the id.
        publishOverlay("ending", 2);
        TestApp.idleFor(3000);
        assertFalse(AROverlayHelper.isShowingDialog());
    }

    @Test
    public void shownStateIsKeptPerElement()
    {
        assertFalse(AROverlayHelper.isAlreadyShowed("a"));
        AROverlayHelper.markAsShowed("a");
        AROverlayHelper.markAsShowed("b");
        assertTrue(AROverlayHelper.isAlreadyShowed("a"));
        assertTrue(AROverlayHelper.isAlreadyShowed("b"));
        assertFalse(AROverlayHelper.isAlreadyShowed("c"));
        // The state is JSON under one preference key; an entry with showed false, or no elements
        // object at all, reads as not shown.
        PrefsTools.writeString(AROverlayHelper.KEY_AR_OVERLAY_STATE, "{\"elements\":{\"a\":{\"showed\":false,\"timeStampClicked\":1}}}");
        assertFalse(AROverlayHelper.isAlreadyShowed("a"));
        PrefsTools.writeString(AROverlayHelper.KEY_AR_OVERLAY_STATE, "{}");
        assertFalse(AROverlayHelper.isAlreadyShowed("a"));
    }
}
