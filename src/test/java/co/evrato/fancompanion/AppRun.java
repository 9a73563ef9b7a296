/*
 * Robolectric test that drives the app through TestApp and only prints what it finds, with no
 * assertions. Once the home grid has cells, it prints the dialogs still showing by their visible
 * texts, the tabs with caption and type, and each grid cell with its type, content type, element
 * id and title.
 */
package co.evrato.fancompanion;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.ui.HomeActivity;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.RegularPoll;
import uk.co.evrato.lvis.model.elements.base.BasePoll;
import uk.co.evrato.lvis.model.elements.base.Frame;

/**
 * The README's start command (not part of the test suite): the app under Robolectric against the
 * LViS stub server, from SplashActivity to HomeActivity, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun
{
    @Rule
    public final TestRule app = TestApp.rule();

    @Test
    public void run() throws Exception
    {
        System.out.println("LViS stub server: " + TestApp.server.url + "  (config.url=" + BuildConfig.configUrl + ")");
        System.out.println("== SplashActivity: splash video, config, project, settings, version check");
        HomeActivity home = TestApp.startHome().get();
        System.out.println("== HomeActivity");
        // The grid fills asynchronously, so printing waits until it has cells, then idles further
        // so dialogs shown after the grid are caught.
        TestApp.waitFor(() -> !home.gridCells.isEmpty());
        TestApp.idleFor(1000);
        // ShadowDialog records every dialog ever shown, so only those still showing are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog.isShowing())
            {
                System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
            }
        }
        StringBuilder tabs = new StringBuilder();
        for (AppSettings.Tab tab : home.tabs)
        {
            tabs.append(" [").append(tab.caption).append(" (").append(tab.type).append(")]");
        }
        System.out.println("tabs:" + tabs);
        for (GridCell cell : home.gridCells)
        {
            // The title is a Frame's title_text custom field, or else a poll's question text, or
            // else empty; a Frame without title_text still falls through to the poll check.
            JsonObject fields = cell.element instanceof Frame ? ((Frame) cell.element).getCustomFields() : null;
            String title = fields != null && fields.has("title_text") ? fields.get("title_text").getAsString()
                    : cell.element instanceof BasePoll ? ((BasePoll) cell.element).getQuestion().getAsJsonObject().get("text").getAsString() : "";
            System.out.println("cell " + cell.type + " " + contentType(cell) + " " + cell.element.getId() + " \"" + title + "\"");
        }
    }

    static String contentType(GridCell cell)
    {
        // Data and RegularPoll report their own content type, and any other element is named by
        // its class.
        return cell.element instanceof Data ? ((Data) cell.element).getContentType()
                : cell.element instanceof RegularPoll ? ((RegularPoll) cell.element).getContentType() : cell.element.getClass().getSimpleName();
    }

    static String texts(View view)
    {
        if (view instanceof TextView)
        {
            CharSequence text = ((TextView) view).getText();
            // Only shown, non-empty TextViews count, each quoted and followed by a space, for
            // example "OK" "Cancel" .
            return view.isShown() && text.length() > 0 ? "\"" + text + "\" " : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                // Children are visited depth-first in child order, so texts appear in layout
                // order.
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
