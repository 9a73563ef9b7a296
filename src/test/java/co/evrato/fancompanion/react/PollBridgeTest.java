/*
 * Checks the poll flow through the bridge against the stub server: the test publishes its own
 * poll, votes once and as a multivote, then watches the results, stopped and duration events, key
 * storage, points, interactions and tips. The second test checks PointsHelper's counters and its
 * star levels, read from AppSettings. Both finally blocks restore what they change, the published
 * poll and the static settings, so other tests see the same server content and settings.
 */
package co.evrato.fancompanion.react;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.react.ui.BaseReactFragment;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.navigation.latest.LatestFragment;
import co.evrato.fancompanion.util.PointsHelper;

import uk.co.evrato.lvis.model.Event;

@RunWith(RobolectricTestRunner.class)
public class PollBridgeTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    @Test
    public void pollVotesReachTheServerAndResultsComeBack()
    {
        HomeActivity home = ElementDetailTest.home();
        LatestFragment latest = home.getLatestFragment();
        ReactBridge bridge = RMApplication.reactBridge;
        // A poll of its own, so the sample's polls keep no votes.
        TestApp.server.call("/admin/publish", "{\"event\":\"latest-today\",\"element\":{\"id\":\"bridge-poll\",\"kind\":\"regular_poll\","
                + "\"content_type\":\"poll\",\"duration\":600,\"question\":{\"text\":\"Bridge?\"},\"options\":[{\"text\":\"A\"},{\"text\":\"B\"}]}}");
        try
        {
            ElementDetailTest.tap(latest, "bridge-poll");
            BaseReactFragment poll = latest.getDetailFragment();
            bridge.onJsRendered(Js.call(false));
            // A 600 s poll reports its time left; the regex accepts 590 to 600, allowing up to 10
            // s to pass before the first duration event.
            TestApp.waitFor(() -> Js.emitted("duration").stream().anyMatch(d -> d.matches(".*\"payload\":(59\\d|600)}")));

            bridge.onVote(Js.call(false, 1));
            TestApp.waitFor(() -> Js.emitted("results").size() == 1);
            // The "voted" event echoes the vote call with an added is_vote flag.
            assertEquals("[{\"is_live\":false,\"is_vote\":false,\"payload\":[1]}]", Js.emitted("voted").toString());
            // One vote for option 1 gives votes [0, 1], which is 0% and 100%.
            assertTrue(Js.emitted("results").get(0).contains("[{\"votes\":0,\"percent\":0},{\"votes\":1,\"percent\":100}]"));
            bridge.onMultivote(Js.call(false, Js.array(0, 1), Js.array(2, 1)));
            TestApp.waitFor(() -> Js.emitted("results").size() == 2);
            // The asserted totals follow if the two arrays are option indexes [0, 1] and counts
            // [2, 1]: 0+2 and 1+1 make 2 and 2, which is 50% each.
            assertTrue(Js.emitted("results").get(1).contains("[{\"votes\":2,\"percent\":50},{\"votes\":2,\"percent\":50}]"));

            TestApp.server.call("/admin/stop-poll", "{\"element\":\"bridge-poll\"}");
            TestApp.waitFor(() -> Js.emitted("stopped").size() == 1);
            assertTrue(Js.emitted("stopped").get(0).contains("\"payload\":null"));
            // Stopping the poll on the server also emits a last duration of 0.
            assertTrue(Js.emitted("duration").get(Js.emitted("duration").size() - 1).contains("\"payload\":0"));

            // Nothing comes back for an absent key.
            bridge.getByKey(Js.call(false, "bridge-answers"));
            bridge.saveByKey(Js.call(false, Js.map("json", "{\"picked\":1}", "key", "bridge-answers")));
            bridge.getByKey(Js.call(false, "bridge-answers"));
            // Only one get-by-key event exists, so the earlier get for the unsaved key emitted
            // nothing, and the second get returns the saved json together with its key.
            TestApp.waitFor(() -> !Js.emitted("get-by-key").isEmpty());
            assertEquals("[{\"is_live\":false,\"is_vote\":false,\"payload\":{\"json\":\"{\\\"picked\\\":1}\",\"key\":\"bridge-answers\"}}]",
                    Js.emitted("get-by-key").toString());

            // Of each pair of calls only one counts: interactions end at 1, and points end at 10
            // rather than 5 or 15.
            bridge.onInteractionIncrease(Js.call(true));
            bridge.onInteractionIncrease(Js.call(false));
            bridge.onScoreIncrease(Js.call(false, 5));
            bridge.onScoreIncrease(Js.call(true, 10));
            assertEquals(1, PointsHelper.getInteractions(poll.getEvent()));
            assertEquals(10, PointsHelper.getPoints(poll.getEvent()));
            bridge.onShowTip(Js.call(false, "vote-tip"));
            home.onBackPressed();
            ElementDetailTest.tap(latest, "bridge-poll");
            // Reopening the poll checks that points and the shown tip are carried into the next
            // launch payload.
            String payload = ElementDetailTest.payload(latest.getDetailFragment());
            assertTrue(payload.contains("\"is_points\":true"));
            assertTrue(payload.contains("\"shown_tips\":[\"vote-tip\"]"));
        }
        finally
        {
            // The poll is revoked even when an assertion fails, so it does not stay in the
            // latest-today event for later tests.
            TestApp.server.call("/admin/revoke", "{\"element\":\"bridge-poll\"}");
        }
    }

    @Test
    public void pointsInteractionsAndStarsRules()
    {
        Event event = new Event(JsonParser.parseString("{\"id\":\"rules-event\"}").getAsJsonObject());
        // A fresh event starts at 0 interactions; both counters then add up, so 10 and 15 points
        // give 25.
        assertEquals(0, PointsHelper.getInteractions(event));
        PointsHelper.increaseInteractions(event);
        PointsHelper.increaseInteractions(event);
        PointsHelper.increasePoints(event, 10);
        PointsHelper.increasePoints(event, 15);
        assertEquals(2, PointsHelper.getInteractions(event));
        assertEquals(25, PointsHelper.getPoints(event));

        // AppSettings.settings is a static field, so the current value is kept and put back in the
        // finally block.
        JsonObject settings = AppSettings.settings;
        try
        {
            AppSettings.init(JsonParser.parseString("{\"all\":{\"stars_number_of_interactions_1_star\":1,\"stars_number_of_interactions_2_star\":3,"
                    + "\"stars_number_of_interactions_3_star\":5,\"stars_number_of_interactions_4_star\":8,\"stars_number_of_interactions_5_star\":12}}").getAsJsonObject());
            // The levels are 1, 3, 5, 8 and 12 interactions, and a true second argument counts as
            // one more interaction: 0 gives 0 stars but 1 with true, 4 reaches 3 for 2 stars, 7+1
            // reaches 8 for 4 stars, and 40 is capped at 5.
            assertEquals(0, PointsHelper.getStars(0, false));
            assertEquals(1, PointsHelper.getStars(0, true));
            assertEquals(2, PointsHelper.getStars(4, false));
            assertEquals(4, PointsHelper.getStars(7, true));
            assertEquals(5, PointsHelper.getStars(40, false));
            // Unset levels need 5, 15, 25, 35 and 45.
            AppSettings.init(JsonParser.parseString("{\"all\":{}}").getAsJsonObject());
            // With the default levels 14 gives 1 star, 14+1 reaches 15 for 2 stars, and 45 gives 5
            // stars.
            assertEquals(1, PointsHelper.getStars(14, false));
            assertEquals(2, PointsHelper.getStars(14, true));
            assertEquals(5, PointsHelper.getStars(45, false));
        }
        finally
        {
            AppSettings.settings = settings;
        }
    }
}
