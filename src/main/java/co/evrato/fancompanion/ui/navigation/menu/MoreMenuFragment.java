/*
 * Builds the "more" menu screen: a version label, two trigger buttons and one button per
 * configured menu entry, each of which opens its entry through HomeActivity. Entries flagged
 * secret are left out unless the stored preference key_menu_show_hidden_elements reads as true.
 * Eight clicks alternating between the two trigger buttons flip that preference and rebuild the
 * list at once.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.evrato.fancompanion.BuildConfig;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.PopupTools;
import co.evrato.mercury.tools.PrefsTools;

import java.util.ArrayList;
import java.util.List;

public class MoreMenuFragment extends Fragment {

    /**
     * Filled by populateItems and assigned in onViewCreated, so populateItems must not run before
     * the view exists.
     */
    public LinearLayout itemsContainer;
    //Use this click listener for open secret menu
    public View.OnClickListener secretModeListener = createSecretModeListener();

    public MoreMenuFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_menu_more, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.version)).setText("v".concat(BuildConfig.VERSION_NAME));
        // Both buttons share one listener instance, so its click counter and last-clicked id are
        // shared; alternating between the two is what advances the count.
        view.findViewById(R.id.left_btn).setOnClickListener(secretModeListener);
        view.findViewById(R.id.right_btn).setOnClickListener(secretModeListener);

        itemsContainer = view.findViewById(R.id.items);
        populateItems();
    }

    public final void populateItems() {
        // Cleared first so that a rebuild after toggling secret mode does not duplicate buttons.
        itemsContainer.removeAllViews();

        // On tablets an empty spacer of the tablet top-margin height goes above the buttons.
        if (RMApplication.isTablet) {
            View v = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.tablet_menu_top_margin));
            v.setLayoutParams(params);
            itemsContainer.addView(v, params);
        }

        List<AppSettings.MenuItem> menuItems = AppSettings.getMoreMenu();

        LinearLayout.LayoutParams lParams;
        if (RMApplication.isTablet) {
            // Tablet buttons get a fixed width and a 50 dp negative left margin; phone buttons
            // span the full width.
            lParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.tablet_menu_button_width), LinearLayout.LayoutParams.WRAP_CONTENT);
            lParams.setMargins((int) DeviceTools.dpToPx(-50), 0, 0, 0);
        } else {
            lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        String hiddenValue = PrefsTools.readString("key_menu_show_hidden_elements");
        // Hidden entries show only when the stored string reads as true to Boolean.valueOf, which
        // ignores case: "TRUE" counts, while "yes" or a missing value does not.
        boolean showHidden = !TextUtils.isEmpty(hiddenValue) && Boolean.valueOf(hiddenValue);

        List<AppSettings.MenuItem> safeList = new ArrayList<>();
        for (AppSettings.MenuItem mi : menuItems) {
            //If element has secret attribute set to true and secret mode is not enabled -> hide this element
            if (mi.secret && !showHidden) {
                continue;
            }
            safeList.add(mi);
        }

        for (int i = 0; i< safeList.size(); i++) {
            final AppSettings.MenuItem menuItem = safeList.get(i);
            View view = View.inflate(getContext(), R.layout.menu_more_item, null);
            Button button = view.findViewById(R.id.item_button);
            button.setText(menuItem.caption);
            FontTools.setFont(getActivity(), button, getString(R.string.fontMenuMoreItemText));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openItem(menuItem);
                }
            });
            // One LayoutParams instance is shared by every button added here.
            itemsContainer.addView(view, lParams);
        }
    }

    /**
     * Casts the host activity to HomeActivity, so this fragment has to be hosted by that activity.
     */
    public final void openItem(AppSettings.MenuItem item) {
        ((HomeActivity)getActivity()).openMenuItem(item);
    }

    /**
     * Wraps populateItems so that a failure while rebuilding from the secret-mode click handler is
     * printed instead of thrown.
     */
    public final void refreshItems() {
        try {
            populateItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a listener that toggles secret menu items after eight clicks alternating between different views
     */
    private View.OnClickListener createSecretModeListener() {
        return new View.OnClickListener() {
            int lastId = 0;
            int clickCount = 0;

            @Override
            public void onClick(View view) {
                // Clicking the same view twice in a row restarts the count, and that click becomes
                // the first of a new run. For example, left, right, left, left gives counts 1, 2,
                // 3 and then 1.
                if (view.getId() == lastId) {
                    clickCount = 0;
                    lastId = 0;
                }
                lastId = view.getId();
                clickCount++;
                // After the eighth alternating click both counters reset, so eight more are needed
                // to toggle back.
                if (clickCount >= 8) {
                    clickCount = 0;
                    lastId = 0;
                    String hiddenValue = PrefsTools.readString("key_menu_show_hidden_elements");
                    boolean value = !TextUtils.isEmpty(hiddenValue) && Boolean.valueOf(hiddenValue);
                    // The wording is chosen from the old value and so announces the new state: if
                    // hidden entries were shown, the toast says disabled.
                    PopupTools.showToast(getActivity(), "Secret mode " + (value ? "disabled" : "enabled"));
                    value = !value;
                    // Stored as the string "true" or "false", which populateItems reads back
                    // during the rebuild that follows.
                    PrefsTools.writeString("key_menu_show_hidden_elements", String.valueOf(value));
                    refreshItems();
                }
            }
        };
    }
}
