/*
 * Tests the Latest grid, both against the test server and through its rules in isolation. The
 * first two tests start the home screen, wait for the adapter's cells, then use bound to scroll a
 * position into view and get its laid-out item view. describe then flattens that view into one
 * string of id, cell type, visible texts and flags. The later tests build Elements and Events
 * straight from JSON with json, data and event. They check how GridHelper wraps history into cell
 * types and how HomeActivity sorts events and splits history across pages, without the server.
 * Adapter position 0 is always the countdown cell, which is why grid cell indexes are shifted by
 * one.
 */
package co.evrato.fancompanion.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.TestApp;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.model.Countdown;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.ui.navigation.latest.LatestFragment;
import co.evrato.fancompanion.util.GridHelper;
import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.base.Element;

@RunWith(RobolectricTestRunner.class)
public class LatestGridTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    /**
     * Seconds since the epoch, taken once when the class loads. Every timestamp in the rule tests
     * is an offset from it.
     */
    static final long NOW = System.currentTimeMillis() / 1000;

    @Test
    public void newestLatestEventBecomesBoundCells()
    {
        HomeActivity home = TestApp.startHome().get();
        LatestFragment latest = home.getLatestFragment();
        // The countdown cell plus the eleven expected cells below make the twelve waited for.
        TestApp.waitFor(() -> latest.getAdapterCells().size() >= 12);

        String[] expected = {
                "today-hero Hero Winners ARTICLE",
                "today-ar-overlay Rectangle",
                "today-video Rectangle Red carpet VIDEO Contains flashing images autoplay",
                "today-poll Square Best performance POLL",
                "today-quiz Square Host quiz QUIZ",
                "today-swing Square Swingometer SWINGOMETER",
                "today-gallery Square Looks GALLERY",
                "today-profile Rectangle Nova PROFILE",
                "today-promo Rectangle",
                "today-mpu Rectangle",
                "today-ar-moment Rectangle Dance with Nova in AR AR MOMENT ar"};
        // Each expected entry sits at adapter position i + 1, because position 0 is the countdown.
        for (int i = 0; i < expected.length; i++)
        {
            View cell = bound(latest, i + 1);
            String seen = describe(latest.getAdapterCells().get(i + 1), cell);
            // The AR overlay has no binding of its own (a recycled holder keeps what it showed).
            assertTrue(seen, expected[i].equals(seen) || i == 1 && seen.startsWith(expected[i]));
        }
        // The hero cell's image is laid out square.
        View hero = bound(latest, 1).findViewById(R.id.image);
        assertEquals(hero.getWidth(), hero.getHeight());

        // Countdown cell on top: the time to the settings' start, rounded up to minutes.
        View countdown = bound(latest, 0);
        // Milliseconds to the start, rounded up to whole minutes by adding 59999 before dividing.
        // For example, 90 000 ms left gives (90 000 + 59 999) / 60 000 = 2 minutes.
        long left = (Long.parseLong(AppSettings.getCountdown().startTime) * 1000 - Enmasse.getInstance().getServerTime() + 59999) / 60000;
        // Turns the shown days, hours and minutes back into minutes (1440 a day, 60 an hour) so
        // they can be compared with left.
        long shown = Long.parseLong(text(countdown, R.id.sticky_countdown_days)) * 1440
                + Long.parseLong(text(countdown, R.id.sticky_countdown_hours)) * 60 + Long.parseLong(text(countdown, R.id.sticky_countdown_minutes));
        // Allows one minute either way in case a minute boundary passes between rendering and this
        // check.
        assertTrue(shown + " vs " + left, Math.abs(shown - left) <= 1);

        // Bound again, the countdown cell keeps one timer: at its start it is removed once.
        ((Countdown) latest.getAdapterCells().get(0).getElement()).getCountdown().startTime = String.valueOf(Enmasse.getInstance().getServerTime() / 1000 + 2);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = latest.gridView.getAdapter();
        // A one-element array, so the anonymous observer can increment a count from inside.
        int[] changes = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                changes[0]++;
            }
        });
        // Binds the same holder twice. If each bind left its own timer running, the start passing
        // would cause two changes instead of one.
        adapter.onBindViewHolder(latest.gridView.findViewHolderForAdapterPosition(0), 0);
        adapter.onBindViewHolder(latest.gridView.findViewHolderForAdapterPosition(0), 0);
        // The start was set 2 s ahead, so 4 s of idling lets it pass and the cell be removed.
        TestApp.idleFor(4000);
        assertEquals(1, changes[0]);

        // Sticky ad: its target is "internal", so its URL opens in the app.
        View sticky = latest.getView().findViewById(R.id.sticky_header_mobile);
        assertEquals(View.VISIBLE, sticky.getVisibility());
        sticky.performClick();
        // The internal link opens in a dialog; inside its content, the WebView is child 1 of the
        // first child.
        ViewGroup page = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        WebView web = (WebView) ((ViewGroup) page.getChildAt(0)).getChildAt(1);
        assertEquals(TestApp.server.url + "/web/sticky-ad", shadowOf(web).getLastLoadedUrl());

        // No latest events and no countdown: the empty background.
        AppSettings.getSettings().remove("starttime");
        // Drops the loaded events and cells and subscribes again, so the grid rebuilds from the
        // now empty state.
        home.events = new ArrayList<>();
        home.gridCells.clear();
        home.subscribeToLatest();
        // With starttime removed there is no countdown cell either, so the adapter ends up fully
        // empty.
        TestApp.waitFor(() -> latest.getAdapterCells().isEmpty());
        assertEquals(View.VISIBLE, latest.noDataBackground.getVisibility());
    }

    @Test
    public void scrollingNearTheEndAppendsTheNextOlderEvent()
    {
        HomeActivity home = TestApp.startHome().get();
        LatestFragment latest = home.getLatestFragment();
        TestApp.waitFor(() -> latest.getAdapterCells().size() == 12);
        // Page 0 means only the newest latest event has been loaded.
        assertEquals(0, home.pageIndex);

        // Binding position 8, near the end of twelve, makes the grid ask for the next older event.
        bound(latest, 8);
        TestApp.waitFor(() -> latest.getAdapterCells().size() >= 16);
        StringBuilder added = new StringBuilder();
        // Positions 12 to 15 are the four cells appended from the archive event.
        for (GridCell cell : latest.getAdapterCells().subList(12, 16))
        {
            assertEquals("latest-archive", cell.getEvent().getId());
            added.append(cell.getElement().getId()).append(' ').append(cell.getType()).append(", ");
        }
        // The archive's notification is dropped and pairs with nothing.
        assertEquals("archive-article Rectangle, archive-video-360 Rectangle, archive-gallery Rectangle, archive-mpu Rectangle, ", added.toString());
        // The 360 video gets a play button rather than the inline autoplay player.
        assertEquals("archive-video-360 Rectangle Stage 360 360 VIDEO play", describe(latest.getAdapterCells().get(13), bound(latest, 13)));

        // No older event left: nothing more comes.
        bound(latest, 15);
        // Gives any further page request time to land before counting.
        TestApp.idleFor(1000);
        // 15 grid cells against 16 adapter cells, since the adapter adds the countdown on top.
        assertEquals(15, home.gridCells.size());
        // The page index moved once, to the archive event, and went no further.
        assertEquals(1, home.pageIndex);
    }

    /** The view holder's view of an adapter position, bound and laid out. */
    static View bound(LatestFragment latest, int position)
    {
        // Brings the position to the top so the RecyclerView creates and binds a holder for it.
        latest.layoutManager.scrollToPositionWithOffset(position, 0);
        // Polls, idling 100 ms per attempt, until the holder for the position exists.
        TestApp.waitFor(() ->
        {
            TestApp.idleFor(100);
            return latest.gridView.findViewHolderForAdapterPosition(position) != null;
        });
        return latest.gridView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Element id, cell type, then what the cell shows. */
    static String describe(GridCell cell, View view)
    {
        StringBuilder out = new StringBuilder(cell.getElement().getId() + " " + cell.getType());
        // Only views that are shown add a word, so a hidden title, type or warning leaves no trace
        // in the string.
        for (int id : new int[]{R.id.title, R.id.type, R.id.video_warning})
        {
            if (view.findViewById(id).isShown())
            {
                out.append(' ').append(text(view, id));
            }
        }
        // These flags tell apart the inline player, a play button and the AR moment container.
        out.append(view.findViewById(R.id.player_view).isShown() ? " autoplay" : "");
        out.append(view.findViewById(R.id.play).isShown() ? " play" : "");
        out.append(view.findViewById(R.id.container_ar_moment).isShown() ? " ar" : "");
        return out.toString();
    }

    static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // The rules the grid rests on: cell wrapping, event order, which tiles each page gets.

    static JsonObject json(String id, String type, long publishedAt)
    {
        // Sets the hero field to true only when the id starts with "hero"; that is how these tests
        // mark heroes.
        return JsonParser.parseString("{\"id\":\"" + id + "\",\"content_type\":\"" + type + "\",\"published_at\":" + publishedAt
                + ",\"custom_fields\":{\"hero\":" + id.startsWith("hero") + "}}").getAsJsonObject();
    }

    static Element data(String id, String type)
    {
        Data data = new Data();
        data.update(json(id, type, 0));
        return data;
    }

    static Event event(String id, String type, long start, long end, JsonObject... history)
    {
        // An end_at of 0 stands for an open event. The sorting comment below treats its end as
        // now.
        Event event = new Event(JsonParser.parseString("{\"id\":\"" + id + "\",\"start_at\":" + start + ",\"end_at\":" + end
                + ",\"custom_fields\":{\"event_type\":\"" + type + "\"}}").getAsJsonObject());
        JsonArray list = new JsonArray();
        Arrays.stream(history).forEach(list::add);
        event.loadHistory(list, false);
        return event;
    }

    static String ids(List<Element> elements)
    {
        return elements.stream().map(Element::getId).collect(Collectors.joining(","));
    }

    @Test
    public void heroesSquarePairsAndNoNotifications()
    {
        // Two notifications, two hero-marked articles, a video, an mpu and a mix of articles and a
        // gallery.
        List<Element> history = Arrays.asList(data("n0", "notification"), data("hero1", "article"), data("a", "article"),
                data("b", "image_gallery"), data("v", "video"), data("c", "article"), data("n1", "notification"),
                data("d", "article"), data("m", "mpu"), data("e", "article"), data("hero2", "article"), data("f", "article"));
        // Both notifications are gone, and both heroes become Hero cells. a and b, right after
        // hero1, form the one Square pair, and every other element, video and mpu included, is a
        // Rectangle.
        assertEquals("[hero1 Hero, a Square, b Square, v Rectangle, c Rectangle, d Rectangle, m Rectangle, e Rectangle, hero2 Hero, f Rectangle]",
                GridHelper.wrapHistoryElements(null, history).stream().map(c -> c.getElement().getId() + " " + c.getType()).collect(Collectors.toList()).toString());
        // A live-published element marked hero becomes a Hero cell, even when it is a video.
        assertEquals(GridCell.Type.Hero, GridHelper.wrapPublishedElement(null, data("hero3", "video")).getType());
        assertEquals(GridCell.Type.Rectangle, GridHelper.wrapPublishedElement(null, data("g", "article")).getType());
    }

    @Test
    public void eventsSortOldestFirstAndPagesShareOut24PlusTiles()
    {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).get();
        Event old = event("old", "latest", NOW - 10000, NOW - 5000, json("a", "article", NOW - 6000));
        Event archive = event("archive", "latest_24_plus", NOW - 20000, NOW - 3000, json("p1", "article", NOW - 5500), json("p2", "video", NOW - 4000));
        Event today = event("today", "latest", NOW - 100, 0, json("c", "article", NOW - 90), json("b", "article", NOW - 50));
        List<Event> events = new ArrayList<>(Arrays.asList(today, event("open", "latest_24_plus", NOW - 30000, 0), archive, old));
        // Sorts in place. Keys: old by its start (NOW-10000), archive by its end (NOW-3000), today
        // by its start (NOW-100), open by now, giving old, archive, today, open.
        home.sortEvents(events);
        // 24-plus events by their end (now when open), the others by their start.
        assertEquals("old,archive,today,open", events.stream().map(Event::getId).collect(Collectors.joining(",")));

        home.events = new ArrayList<>(Arrays.asList(old, archive, today));
        // Today's history comes newest first: b (NOW-50) before c (NOW-90).
        assertEquals("b,c", ids(home.buildHistoryList(0, today)));
        // The archive keeps its tiles newer than the older event's end; the oldest event takes the rest.
        assertEquals("p2", ids(home.buildHistoryList(1, archive)));
        // The oldest event takes p1 (NOW-5500) and then its own a (NOW-6000), newest first.
        assertEquals("p1,a", ids(home.buildHistoryList(2, old)));
        // An event that is not in home.events and starts after now gives an empty list, even at
        // page 0.
        assertEquals("", ids(home.buildHistoryList(0, event("later", "latest", NOW + 1000, 0, json("x", "article", NOW)))));
    }
}
