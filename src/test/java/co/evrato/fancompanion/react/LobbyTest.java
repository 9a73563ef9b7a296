/*
 * Checks the Lobby tab, which is tab 1: its main React screen and payload, an element and an AR
 * experience opened through the bridge with their tracking, and an element opened after the
 * activity was stopped or while it is being destroyed. The second test passes as long as no step
 * throws and the lobby fragment ends up no longer added.
 */
package co.evrato.fancompanion.react;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.model.lobby.LobbyElement;
import co.evrato.fancompanion.react.core.ReactFragment;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.ar.UnityActivity;
import co.evrato.fancompanion.ui.navigation.lobby.LobbyFragment;
import co.evrato.fancompanion.ui.navigation.lobby.LobbyMainFragment;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    @Test
    public void lobbyOpensElementsAndArExperiences()
    {
        HomeActivity home = TestApp.startHome().get();
        home.tabLayout.getTabAt(1).select();
        LobbyFragment lobby = home.getLobbyFragment();
        // The main lobby screen is added by tag through the child fragment manager after content
        // loads, so the test waits for it.
        TestApp.waitFor(() -> lobby.getChildFragmentManager().findFragmentByTag(LobbyMainFragment.class.getSimpleName()) != null);
        ReactFragment main = (ReactFragment) lobby.getChildFragmentManager().findFragmentByTag(LobbyMainFragment.class.getSimpleName());
        assertEquals("Lobby", main.mReactRootView.getJSModuleName());
        assertTrue(main.mReactRootView.getAppProperties().getString("payload").contains("\"lobby_elements\":[{\"title\":\"Backstage story\""));

        ReactBridge bridge = RMApplication.reactBridge;
        // The two payload strings are the same show and element ids that LobbyElement takes, in
        // the same order, in the second test.
        bridge.onShowElement(Js.call(false, "lobby-show", "lobby-article"));
        // The detail fragment exists before its React root view is created, so both are waited
        // for.
        TestApp.waitFor(() -> lobby.getDetailFragment() != null && lobby.getDetailFragment().mReactRootView != null);
        assertEquals("Article", lobby.getDetailFragment().mReactRootView.getJSModuleName());
        assertTrue(ElementDetailTest.payload(lobby.getDetailFragment()).contains("\"element_id\":\"lobby-article\""));
        TestApp.waitFor(() -> BridgeCallsTest.logged("ADBMobile", "pageName=lobby_backstage"));
        home.onBackPressed();
        TestApp.idleFor(500);
        assertNull(lobby.getDetailFragment());
        // After back only the main lobby fragment remains, so the detail was removed rather than
        // hidden.
        assertEquals(1, lobby.getChildFragmentManager().getFragments().size());

        bridge.onShowARExperience(Js.call(false, "stage-live"));
        TestApp.idleFor(100);
        // The AR experience first shows a confirmation dialog, and its OK button starts
        // UnityActivity with the exact JSON checked below.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Intent ar = shadowOf(home).getNextStartedActivity();
        assertEquals(UnityActivity.class.getName(), ar.getComponent().getClassName());
        assertEquals("{\"action\":\"state\",\"data\":{\"trace_id\":\"stage-live\",\"mode\":\"pre\"}}", ar.getStringExtra("extra_json_action"));
        TestApp.waitFor(() -> BridgeCallsTest.logged("ADBMobile", "pageName=lobby_ar_stage"));
    }

    @Test
    public void anOpenEndingAfterTheScreenStoppedOrWentAway() throws InterruptedException
    {
        ActivityController<HomeActivity> controller = TestApp.startHome();
        controller.get().tabLayout.getTabAt(1).select();
        LobbyFragment lobby = controller.get().getLobbyFragment();
        TestApp.idleFor(500);
        // Pausing and stopping before openElement checks that an element can still be opened while
        // the activity is stopped.
        controller.pause().stop();
        lobby.openElement(new LobbyElement("lobby-show", "lobby-article"), false);
        TestApp.waitFor(() -> lobby.getDetailFragment() != null);

        lobby.openElement(new LobbyElement("lobby-show", "lobby-article"), false);
        // Sleeps up to 500 times 20 ms, 10 s in all, while the main looper stays idle, so the loop
        // ends once the second open has posted work that has not yet run.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
        {
            Thread.sleep(20);
        }
        // Destroying with that work still pending and then running it checks that the late open
        // does not fail on a lobby that is going away.
        controller.destroy();
        TestApp.idleFor(500);
        assertFalse(lobby.isAdded());
    }
}
