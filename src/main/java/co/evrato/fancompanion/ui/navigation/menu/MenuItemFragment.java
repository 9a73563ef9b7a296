/*
 * Displays one configured menu entry inside a layout that holds both a tab area and a frame, and
 * reveals the part that matches the entry's type. The entry lives in a public field and passes
 * through the saved-state bundle as Gson JSON. For a "tabs" entry, each "webview" sub-entry
 * becomes a web page fragment in a pager driven by the tab strip. For a "webview" entry, one web
 * page fragment is placed in the frame. Each view is reported to the global tracker by its caption
 * or tab title.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ga.GATracker;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.util.WebViewHelper;
import co.evrato.mercury.fragm.SimpleWebViewFragment;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.GsonTools;

import com.google.android.material.tabs.TabLayout;

/**
 * Shows one menu entry, either as a tab pager for "tabs" items or as a single web page for
 * "webview" items. The item must be set through setItem before the view is created; it is kept
 * in the saved state.
 */
public class MenuItemFragment extends Fragment {

    /**
     * Bundle key under which onSaveInstanceState stores the item as JSON and onCreate reads it
     * back.
     */
    public static final String KEY_ITEM = "menu_item";

    /**
     * Entry being shown. It stays null until setItem is called or saved state restores it, and
     * while it is null onViewCreated builds nothing.
     */
    public AppSettings.MenuItem item;

    public MenuItemFragment() {

    }

    public AppSettings.MenuItem getItem() {
        return item;
    }

    public void setItem(AppSettings.MenuItem item) {
        this.item = item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated by the system gets its item back from the saved state.
        if (item == null && savedInstanceState != null) {
            item = GsonTools.getGson().fromJson(savedInstanceState.getString(KEY_ITEM), AppSettings.MenuItem.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written on every save, so an instance recreated through the empty constructor, which
        // never gets setItem, can rebuild the same entry.
        outState.putString(KEY_ITEM, GsonTools.getGson().toJson(item));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_menu_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (item != null) {
            // Types other than "tabs" and "webview" match no case, so no content is set up for
            // them.
            switch (item.type) {
                case "tabs":
                    setupTabs(view);
                    break;
                case "webview":
                    setupWebViewFrame(view);
                    // Only single-page entries are tracked here; tab entries are tracked per tab
                    // inside setupTabs.
                    RMApplication.globalTracker.trackEvent(item.caption, GATracker.Action.VIEW);
                    break;
            }
        }
    }

    public final void setupTabs(View parentView) {
        parentView.findViewById(R.id.tabs).setVisibility(View.VISIBLE);

        ViewPager pager = parentView.findViewById(R.id.pager);

        TabLayout tabLayout = parentView.findViewById(R.id.tab_layout);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.colorMenuTabIndicator));

        // The child fragment manager ties the tab pages to this fragment's lifecycle rather than
        // to the activity's.
        final MenuItemTabsAdapter adapter = new MenuItemTabsAdapter(getChildFragmentManager());
        if (item != null && item.tabs != null)
            for (AppSettings.MenuItem submenuItem : item.tabs)
                try {
                    switch (submenuItem.type) {
                        case "webview":

                            // Trying to take "webviewUrl" from AppSettings, if webviewUrl is absent getting "uri"
                            String url;
                            if (submenuItem.webviewUrl != null) {
                                url = submenuItem.webviewUrl;
                            } else {
                                url = submenuItem.uri;
                            }
                            // Tab pages use the user agent from getUserAgentIfAvailable and no CSS
                            // injection, unlike the single page built in setupWebViewFrame.
                            adapter.addItem(submenuItem.caption, SimpleWebViewFragment.newInstance(url,
                                    WebViewHelper.getUserAgentIfAvailable(), null, false));
                            break;

                        default:
                            // tabs of other types are skipped
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

        pager.setAdapter(adapter);
        // Keeping as many offscreen pages as there are tabs keeps every tab page alive while the
        // user switches; with three tabs the limit is 3.
        pager.setOffscreenPageLimit(adapter.getCount());

        // Tabs are created from the adapter's page titles, so each tab's text is its sub-entry
        // caption.
        tabLayout.setupWithViewPager(pager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getText() != null) {
                    RMApplication.globalTracker.trackEvent(tab.getText().toString(), GATracker.Action.VIEW);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Runs after setupWithViewPager, because only then do the tab views that get the font
        // exist.
        applyTabFonts(tabLayout);

        // The first tab was already selected when setupWithViewPager ran, before the listener was
        // attached, so its view is reported here directly.
        if (tabLayout.getTabCount() > 0) {
            TabLayout.Tab currentTab = tabLayout.getTabAt(0);
            if (currentTab != null && currentTab.getText() != null) {
                RMApplication.globalTracker.trackEvent(currentTab.getText().toString(), GATracker.Action.VIEW);
            }
        }

        // Treats the TabLayout's first child as the strip holding one view per tab; giving each a
        // weight of 1 makes the tabs share the width equally.
        ViewGroup vg = (ViewGroup)tabLayout.getChildAt(0);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View tab = vg.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)tab.getLayoutParams();
            layoutParams.weight = 1;
            tab.setLayoutParams(layoutParams);
        }
    }

    /**
     * Walks the same tab strip and sets the menu tab font on every TextView directly inside each
     * tab view. Any exception, such as a cast failing on an unexpected view structure, is printed
     * and leaves the remaining tabs with their default font.
     */
    public final void applyTabFonts(TabLayout tabLayout)
    {
        try
        {
            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
            int tabsCount = vg.getChildCount();
            for (int j = 0; j < tabsCount; j++)
            {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++)
                {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView)
                    {
                        FontTools.setFont(getActivity(), (TextView) tabViewChild, getString(R.string.fontMenuTabText));
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void setupWebViewFrame(View parentView) {
        parentView.findViewById(R.id.menu_item_frame_layout).setVisibility(View.VISIBLE);

        // Replaces whatever fragment is in the frame with a fade. The URL prefers webviewUrl over
        // uri as in setupTabs, and the page gets getMoreUserAgent and the item's css_inject.
        // commitAllowingStateLoss lets the commit go through even after the state has been saved.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(
                R.id.menu_item_frame_layout, SimpleWebViewFragment.newInstance(
                        item.webviewUrl != null ? item.webviewUrl : item.uri,
                        WebViewHelper.getInstance().getMoreUserAgent(),
                        item.css_inject,
                        false
                ))
                .commitAllowingStateLoss();
    }
}
