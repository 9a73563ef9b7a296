/*
 * Runs the home screen: it builds one tab page per configured tab, connects to the LViS live
 * service, and turns the latest events' histories into the grid cells that LatestFragment shows.
 * The flow starts in onCreate, which builds the tabs and layout and then calls openLViS. The first
 * onInit loads and sorts the latest events, and subscribe(page) then subscribeToPage fills
 * gridCells through buildHistoryList. Each subscribed event gets an ElementCallback that adds,
 * removes or updates cells as elements are published, revoked or updated. checkRunningArElements
 * keeps the AR button and overlays in step with the grid, and arStart checks device support before
 * launching the AR activity. Deep links, several modal dialogs and back-press handling share the
 * fields events, pendingElements, gridCells, pageIndex, currentScreen, deepLink and resumed.
 */
package co.evrato.fancompanion.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import co.evrato.fancompanion.AdobeTracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ga.GATracker;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.lvis.LViSBridge;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.model.GridCellsList;
import co.evrato.fancompanion.react.core.ReactFragmentActivity;
import co.evrato.fancompanion.react.ui.ChallengeResultsFragment;
import co.evrato.fancompanion.ui.ar.UnityActivity;
import co.evrato.fancompanion.ui.ar.bridge.UnityBridgeHelper;
import co.evrato.fancompanion.ui.ar.bridge.receiver.UnityAppBridgeReceiver;
import co.evrato.fancompanion.ui.ar.helper.ArDeviceSupportHelper;
import co.evrato.fancompanion.ui.ar.helper.ArHelper;
import co.evrato.fancompanion.ui.ar.helper.overlay.AROverlayHelper;
import co.evrato.fancompanion.ui.ar.repair.RepairPermissionManager;
import co.evrato.fancompanion.ui.navigation.latest.LatestFragment;
import co.evrato.fancompanion.ui.navigation.lobby.LobbyFragment;
import co.evrato.fancompanion.ui.navigation.menu.MenuItemFragment;
import co.evrato.fancompanion.ui.navigation.menu.MoreMenuFragment;
import co.evrato.fancompanion.ui.views.ReconnectionView;
import co.evrato.fancompanion.util.BeCarefulHelper;
import co.evrato.fancompanion.util.DeepLinksHelper;
import co.evrato.fancompanion.util.GlobalHelper;
import co.evrato.fancompanion.util.GridHelper;
import co.evrato.fancompanion.util.WebViewHelper;
import co.evrato.mercury.MLog;
import co.evrato.mercury.fragm.SimpleWebViewFragment;
import co.evrato.mercury.fragm.TextFragment;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.NetworkTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.UrlTools;
import co.evrato.mercury.util.OrientationManager;
import co.evrato.mercury.views.VerticalViewPager;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.enmasse.model.Message;
import uk.co.evrato.enmasse.util.ResultCallback;
import uk.co.evrato.lvis.LViSObserver;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.base.Element;

public class HomeActivity extends ReactFragmentActivity {

  /**
   * Passed to startActivityForResult in launchUnity; onActivityResult matches it to mark the AR
   * activity as opened in RepairPermissionManager.
   */
  public static final int REQUEST_CODE_UNITY_RUN = 432;
  public static final String logTag = HomeActivity.class.getSimpleName();

  /**
   * Both colors are resolved from resources in onCreate and stay 0 until then; the tab listeners
   * and updateTabletSelection swap a tab's title between them.
   */
  public int selectedTabColor = 0;
  public int unselectedTabColor = 0;

  /**
   * On phones this is the settings list passed through ArHelper.getTabsWithCenterButton; on
   * tablets it is the settings list as is. Positions here line up with tabFragments, the pager
   * pages and both tab bars.
   */
  public List<AppSettings.Tab> tabs;

  /**
   * Filled once by createTabFragments with one fragment per entry of tabs, in the same order, so a
   * tab index is also a fragment index.
   */
  public List<Fragment> tabFragments = new ArrayList<>();

  public VerticalViewPager viewPager;
  public TabLayout tabLayout;
  public ImageView arButton;

  public LinearLayout tabletTabsLayout;

  /**
   * The feed that LatestFragment draws. Page 0 history is inserted at the front, older pages are
   * appended at the end, and newly published elements go in at index 0.
   */
  public List<GridCell> gridCells = new GridCellsList<>();
  public AlertDialog dialog;

  /**
   * Holds the intent's data string or the URI passed to openUriWithDeepLink; handleDeepLink reads
   * it and overwrites it with its decoded form.
   */
  public String deepLink;

  /**
   * Sent as "is_gp" by getAppSpecificOptions; nothing in this class changes it.
   */
  public boolean primaryConfig = true;

  /**
   * Latest and 24-plus events sorted ascending by sortEvents, so the last entry is the newest;
   * subscribe(p) takes the entry p places from the end.
   */
  public List<Event> events = new ArrayList<>();
  /**
   * Elements held back from 24-plus events until some event's time window can place them;
   * buildHistoryList moves them into tile lists.
   */
  public List<Element> pendingElements = new ArrayList<>();

  /**
   * How many pages beyond page 0 have been subscribed. loadMore advances it, and onEventPublished
   * also bumps it because a newly appended event shifts every older page one place further from
   * the end.
   */
  public int pageIndex = 0;

  /**
   * Index of the visible screen as last reported to the React bridge; isLatestTabActive treats 0
   * as the latest grid.
   */
  public int currentScreen = 0;

  /**
   * True between onResume and onPause; handleDeepLink does nothing while it is false.
   */
  public boolean resumed;

  public ReconnectionView reconnectionView;

  public OrientationManager orientationManager;

  /**
   * Receives the local "open_ar_experience_broadcast_action" broadcast; only deep links starting
   * with "ar/" launch AR, and any other value is ignored.
   */
  public BroadcastReceiver arReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String param_deeplink = intent.getStringExtra("param_deeplink");
      MLog.d(logTag, "mOpenARExperienceFromWebViewReceiver onReceive " + param_deeplink);

      if (!TextUtils.isEmpty(param_deeplink)) {
        if(param_deeplink.startsWith("ar/")) {
          // replace strips every "ar/" occurrence, so "ar/stage" gives "stage"; a bare "ar/"
          // leaves an empty id, which falls back to "menu" below.
          String experienceId = param_deeplink.replace("ar/", "");
          MLog.d(logTag, "mOpenARExperienceFromWebViewReceiver experienceId " + experienceId);

          //Click from the web view (button on the web view)
          //Experience ID takes the element id from the deep link.

          if (TextUtils.isEmpty(experienceId)) {
            experienceId = "menu";
          }

          // The pre-show action is the default. The mode "dos" or "post" swaps in its own action,
          // and any other mode keeps pre-show.
          String jsonAction = UnityBridgeHelper.createStatePreShowAction(experienceId);
          switch (UnityBridgeHelper.getCurrentMode()) {
            case "dos":
              jsonAction = UnityBridgeHelper.createStateDOSAction(experienceId);
              break;
            case "post":
              jsonAction = UnityBridgeHelper.createStatePostShowAction(experienceId);
              break;
          }

          arStart(jsonAction);
        }
      }

    }
  };

  /**
   * Serves the pages straight from tabFragments and counts them from tabs; both lists are built
   * together in onCreate, so they have the same length.
   */
  public class TabPagerAdapter extends FragmentPagerAdapter {

    public TabPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
      return getTabFragments().get(position);
    }

    /**
     * Builds the custom phone tab view with the unselected icon; the tab selection listeners later
     * swap in the selected icon and color.
     */
    public View createTabView(int position) {
      FrameLayout root = (FrameLayout)LayoutInflater.from(HomeActivity.this).inflate(R.layout.view_tab_phone, null);
      TextView title = root.findViewById(R.id.title);
      title.setText(getTabs().get(position).caption);
      FontTools.setFont(HomeActivity.this, title, getString(R.string.fontBottomTabText));
      ImageView icon = root.findViewById(R.id.icon);
      Picasso.with(HomeActivity.this).load(UrlTools.fixUrl(getTabs().get(position).icon)).into(icon);
      return root;
    }

    @Override
    public int getCount() {
      return getTabs().size();
    }
  }

  /**
   * Setup order matters here. The settings must be present, the tab list and fragments must exist
   * before the layout reads them, and LViS is opened only once the views its callbacks touch have
   * been found.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Config.setContext(this.getApplicationContext());
    // Closes any existing LViS connection before openLViS opens a fresh one further down.
    LViS.getInstance().close();
    // With empty app settings there is nothing to build, so control goes back to SplashActivity
    // and the rest of setup is skipped.
    if (AppSettings.isEmpty() || (tabFragments.size() > 0 && !tabFragments.get(0).isAdded())) {
      restartApp();
      return;
    }

    // Orientation is locked by device class: tablets use landscape and phones use portrait.
    if (RMApplication.isTablet) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    setContentView(R.layout.activity_home);

    findViewById(R.id.header_layout_phone).setVisibility(RMApplication.isTablet ? View.GONE : View.VISIBLE);
    findViewById(R.id.header_layout_tablet).setVisibility(RMApplication.isTablet ? View.VISIBLE : View.GONE);

    selectedTabColor = ContextCompat.getColor(this, R.color.colorBottomTabTextSelected);
    unselectedTabColor = ContextCompat.getColor(this, R.color.colorBottomTabText);

    // Found before openLViS, because onInit and onScheduleReinit use this view.
    reconnectionView = findViewById(R.id.reconnection_view);

    if (RMApplication.isTablet) {
      tabs = AppSettings.getTabs();
    } else {
      tabs = ArHelper.getTabsWithCenterButton(AppSettings.getTabs());
    }

    // Must run before setupLayout, since setupViewPager sizes its offscreen limit from
    // tabFragments and the adapter serves pages from it.
    createTabFragments();

    setupLayout();
    openLViS();

    // Only records the launch intent's data as deepLink; it is acted on two seconds after the
    // first LViS init, through openAnyUriDelayed.
    onNewIntent(getIntent());
    enableOrientationListener();


    // Registered here and unregistered in onDestroy.
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(arReceiver, new IntentFilter("open_ar_experience_broadcast_action"));

    AppCenter.start(getApplication(), "YOUR_APP_CENTER_SECRET", Crashes.class);

    // Cleared on each creation; onActivityResult sets it again after the AR activity returns.
    RepairPermissionManager.getInstance().resetStateUnityOpened();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // getDataString returns null when the intent has no data; openAnyURI returns early on null.
    deepLink = intent.getDataString();
  }

  /**
   * When offline, it shows a retry dialog whose button calls openLViS again, so the user can retry
   * until the device is connected; only a connected call opens LViS.
   */
  public final void openLViS() {
    if (!NetworkTools.isConnected(this)) {
      showErrorDialog(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          openLViS();
        }
      });
      return;
    }
    MLog.d(logTag, "LViS open");

    LViS.getInstance().open(new LViSObserver() {
      @Override
      public void onInit(boolean wasInitialized) {
        MLog.d(logTag, "LViS onInit reinit=" + wasInitialized);
        if (!wasInitialized) {
          events = getLatestEvents();
          subscribeToLatest();
          openAnyUriDelayed();
          if (RMApplication.isTablet) {
            LobbyFragment lobbyFragment = getLobbyFragment();
            if (lobbyFragment != null) {
              lobbyFragment.openElementForTablet();
            }
          }

        }
        reconnectionView.close();
      }

      @Override
      public void onSettingsChanged() {
        // Only records that settings changed; onResume reads this flag and restarts through the
        // splash screen.
        PrefsTools.writeString("key_need_to_restart", String.valueOf(true));
      }

      @Override
      public void onScheduleReinit(long delay) {
        MLog.d(logTag, "LViS onScheduleReinit backoffMillis=" + delay);
        // Shows the reconnection view with the back-off delay it is given in milliseconds.
        reconnectionView.show(delay);
      }

      @Override
      public void onMessageReceived(Message message) {

      }

      // The new event is appended as the newest. pageIndex moves up so later loadMore pages keep
      // pointing at the same older events, and subscribe(0) then subscribes this new last event
      // and puts its history at the front of the grid.
      @Override
      public void onEventPublished(Event event) {
        MLog.d(logTag, "LViS onEventPublished event=" + event.getName());
        events.add(event);
        pageIndex++;
        subscribe(0);
      }
    });
  }

  /**
   * Tablets page vertically. Swiping is turned off, so only tab taps and openTab change pages. The
   * offscreen limit equals the tab count, which keeps every tab fragment alive once created.
   */
  public final void setupViewPager() {
    viewPager = findViewById(R.id.view_pager);
    viewPager.setIsVertical(RMApplication.isTablet);
    viewPager.setPagingEnabled(false);
    viewPager.setOffscreenPageLimit(tabFragments.size());

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // Page 0 is treated as the latest grid; its fragment gets onResume or onPause forwarded by
        // hand as the user enters or leaves it.
        LatestFragment latestFragment = getLatestFragment();
        if (position == 0) {
          if (latestFragment != null)
            getLatestFragment().onResume();
        } else if (latestFragment != null) {
          getLatestFragment().onPause();
        }

        String tabType = getTabType(position);
        String webviewKey = getTabWebviewKey(position);
        // Capitalises the first letter of the tab type for the tracking name, so "lobby" becomes
        // "Lobby".
        String tabName = tabType.substring(0, 1).toUpperCase() + tabType.substring(1);

        if("latest".equals(tabType)) {
          RMApplication.globalTracker.trackEvent(GATracker.Category.GRID, GATracker.Action.VIEW);
          Analytics.trackState(AdobeTracker.PageName.BUTTON_ + "Home", null);
        }

        if ("more".equals(tabType)) {
          Analytics.trackState(AdobeTracker.PageName.BUTTON_ + tabName, null);
        }
        if ("lobby".equals(tabType)) {
          Analytics.trackState(AdobeTracker.PageName.BUTTON_ + tabName, null);
        }

        RMApplication.globalTracker.trackEvent(tabName, GATracker.Action.VIEW);

        // Web view tabs are reported with their webview key only when the key is set.
        if ("webview".equals(tabType) && !TextUtils.isEmpty(webviewKey)) {
          HashMap<String, Object> data = new HashMap<>();
          data.put(AdobeTracker.ContextKey.CONTENT_NAME, AdobeTracker.ContextValue.WEBVIEW_ + " " + webviewKey);
          Analytics.trackState(AdobeTracker.PageName.WEBVIEW_ENTERED, data);
        }

        currentScreen = position;

        if (RMApplication.reactBridge != null) {
          RMApplication.reactBridge.sendActiveScreenChanged(String.valueOf(currentScreen));
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });
  }

  /**
   * The adapter must be set before setupWithViewPager, which creates one tab per page; the custom
   * views are applied after that, because setupWithViewPager builds the tabs anew.
   */
  public final void setupTabLayout() {
    TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(tabPagerAdapter);
    tabLayout = findViewById(R.id.tab_layout);
    tabLayout.setupWithViewPager(viewPager);
    for (int i = 0; i < tabLayout.getTabCount(); i++) {
      tabLayout.getTabAt(i).setCustomView(tabPagerAdapter.createTabView(i));
    }

    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
        closeMenuItemFragment();
        ((TextView)tab.getCustomView().findViewById(R.id.title)).setTextColor(selectedTabColor);
        // The icon URL comes from the selected tab position, which matches tab here because
        // selection has already moved.
        Picasso.with(HomeActivity.this).load(UrlTools.fixUrl(getTabs().get(tabLayout.getSelectedTabPosition()).selected_icon)).into((ImageView)tab.getCustomView().findViewById(R.id.icon));
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        ((TextView)tab.getCustomView().findViewById(R.id.title)).setTextColor(unselectedTabColor);
        Picasso.with(HomeActivity.this).load(UrlTools.fixUrl(getTabs().get(tab.getPosition()).icon)).into((ImageView)tab.getCustomView().findViewById(R.id.icon));
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        closeMenuItemFragment();
        ((TextView)tab.getCustomView().findViewById(R.id.title)).setTextColor(selectedTabColor);
        Picasso.with(HomeActivity.this).load(UrlTools.fixUrl(getTabs().get(tabLayout.getSelectedTabPosition()).selected_icon)).into((ImageView)tab.getCustomView().findViewById(R.id.icon));
      }
    });

    // The first child of TabLayout is the strip that holds the tab views. Each view's index is
    // stored as its tag so the touch listener can report the screen on ACTION_DOWN, before
    // selection happens. Returning false lets the normal tap handling go on.
    final LinearLayout tabStrip = (LinearLayout)tabLayout.getChildAt(0);
    for(int i = 0; i < tabStrip.getChildCount(); i++) {
      View tabView = tabStrip.getChildAt(i);
      tabView.setTag(i);
      tabView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
          if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            final int tabIndex = (int)v.getTag();
            if (RMApplication.reactBridge != null) {
              currentScreen = tabIndex;
              RMApplication.reactBridge.sendActiveScreenChanged(String.valueOf(currentScreen));
            }
          }
          return false;
        }
      });
    }

    // Selecting tab 0 runs either onTabSelected or onTabReselected, and both apply the selected
    // color and icon to the first tab.
    tabLayout.getTabAt(0).select();
  }

  /**
   * Picks the AR button for the device class and hides the other one's parent. It shows the
   * inactive AR image, then builds the pager, the phone tab bar and the tablet tab list, in that
   * order, because the tab setups need the pager.
   */
  public final void setupLayout() {
    //set shadow
    final View shadow = findViewById(R.id.view_shadow_top);
    if (RMApplication.isTablet) {
      findViewById(R.id.tab_layout).setVisibility(View.GONE);
      findViewById(R.id.tab_layout_shadow_tablet).setVisibility(View.VISIBLE);
      findViewById(R.id.tablet_tabs_layout).setVisibility(View.VISIBLE);
    } else {
      shadow.setVisibility(View.GONE);
    }
    ImageView phoneArButton = findViewById(R.id.ar_btn_phone);
    ImageView tabletArButton = findViewById(R.id.ar_btn_tablet);
    if (RMApplication.isTablet) {
      ((ViewGroup)phoneArButton.getParent()).setVisibility(View.GONE);
      arButton = tabletArButton;
    } else {
      ((ViewGroup)tabletArButton.getParent()).setVisibility(View.GONE);
      arButton = phoneArButton;
    }
    updateArButton(null);
    arButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Starts from the "menu" experience and uses the current AR element's experience only when
        // its custom field "deeplink_from_nav" is exactly "true".
        String experienceId = "menu";
        if (arElement != null) {
          String isFromNav = LViSBridge.Parser.getCustomField(arElement, "deeplink_from_nav");
          if (String.valueOf(true).equals(isFromNav)) {
            experienceId = ArHelper.getARMomentOrOverlayRightExperience(arElement);
          }

        }
        String jsonAction = UnityBridgeHelper.createStatePreShowAction(experienceId); //No or Null Deep link is pre_show
        switch (UnityBridgeHelper.getCurrentMode()) {
          case "dos":
            jsonAction = UnityBridgeHelper.createStateDOSAction(experienceId);
            break;
          case "post":
            jsonAction = UnityBridgeHelper.createStatePostShowAction(experienceId);
            break;
        }

        arStart(jsonAction);
      }
    });

    setupViewPager();
    setupTabLayout();
    setupTabletTabs();
  }

  /**
   * The list is built on phones too, though its layout is made visible only on tablets. Each
   * view's click listener selects its tab. Clicking the first child at the end applies the initial
   * tablet selection and reports screen 0.
   */
  public final void setupTabletTabs() {
    tabletTabsLayout = findViewById(R.id.tablet_tabs_layout);
    tabletTabsLayout.removeAllViews();
    int height = getResources().getDimensionPixelSize(R.dimen.tablet_tab_text_image_height);

    for (int i = 0; i < tabs.size(); i++) {
      final View tabView = getLayoutInflater().inflate(R.layout.view_tab_tablet, null);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
      lp.gravity = Gravity.CENTER;
      tabView.setLayoutParams(lp);
      bindTabletTab(tabView, tabs.get(i));
      tabletTabsLayout.addView(tabView);
      final int index = i;
      tabView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          HomeActivity.this.updateTabletSelection(index);
          // indexOfChild equals index, because the views are added in tab order after
          // removeAllViews.
          viewPager.setCurrentItem(tabletTabsLayout.indexOfChild(tabView));
          closeMenuItemFragment();

          if (RMApplication.reactBridge != null) {
            currentScreen = index;
            RMApplication.reactBridge.sendActiveScreenChanged(String.valueOf(currentScreen));
          }

        }
      });
    }
    if (tabletTabsLayout.getChildCount() > 0) {
      tabletTabsLayout.getChildAt(0).callOnClick();
    }
  }

  /**
   * Marks only the view at index as selected with the selected color and icon; every other view
   * gets the unselected look. An index outside the list leaves all views unselected.
   */
  public final void updateTabletSelection(int index) {
    for (int i = 0; i < tabletTabsLayout.getChildCount(); i++) {
      View view = tabletTabsLayout.getChildAt(i);
      if (view != null) {
        if (i == index) {
          view.setSelected(true);
          ((TextView)tabletTabsLayout.getChildAt(index).findViewById(R.id.title)).setTextColor(selectedTabColor);
          Picasso.with(HomeActivity.this).load(UrlTools.fixUrl(getTabs().get(index).selected_icon)).into((ImageView)tabletTabsLayout.getChildAt(index).findViewById(R.id.icon));
        } else {
          tabletTabsLayout.getChildAt(i).setSelected(false);
          ((TextView)tabletTabsLayout.getChildAt(i).findViewById(R.id.title)).setTextColor(unselectedTabColor);
          Picasso.with(HomeActivity.this).load(UrlTools.fixUrl(getTabs().get(i).icon)).into((ImageView)tabletTabsLayout.getChildAt(i).findViewById(R.id.icon));
        }
      }
    }
  }

  public final void bindTabletTab(View tabView, AppSettings.Tab tabModel) {
    TextView title = tabView.findViewById(R.id.title);
    title.setText(tabModel.caption);
    FontTools.setFont(HomeActivity.this, title, getString(R.string.fontBottomTabText));
    ImageView imageView = tabView.findViewById(R.id.icon);
    Picasso.with(HomeActivity.this).load(UrlTools.fixUrl(tabModel.icon)).into(imageView);
  }

  /**
   * Only a switch between active and inactive is applied. arElementSet is false at first, so the
   * first call always applies. When a second non-null element arrives while one is active,
   * arElement keeps the earlier one.
   */
  public final void updateArButton(final Element element) {
    final boolean isActive = element != null;
    if (arElementSet && arElementPresent == isActive) {
      return;
    }
    MLog.d(logTag, "ArElement active=" + isActive);
    arElement = element;
    arElementSet = true;
    arElementPresent = isActive;
    // Posted to the button so the image load runs on the UI thread. The active image uses the
    // current drawable as placeholder, so the button does not blank while loading.
    arButton.post(new Runnable() {
      @Override
      public void run() {
        if (isActive) {
          Glide.with(HomeActivity.this.getApplicationContext()).load(UrlTools.fixUrl(AppSettings.getString("ar_button_active")))
              .apply(new RequestOptions().placeholder(arButton.getDrawable())).into(arButton);
        } else {
          Picasso.with(HomeActivity.this.getApplicationContext()).load(UrlTools.fixUrl(AppSettings.getString("ar_button_non_active"))).into(arButton);
        }
      }
    });
  }

  /**
   * Records the overlay interaction, then launches AR with the overlay's experience id, or "menu"
   * when the deep link is empty. The same mode switch as elsewhere picks the action.
   */
  public final void trackArOverlayInteraction(HashMap<String, Object> data, String deepLink) {
    Analytics.trackState(AdobeTracker.PageName.AR_OVERLAY_INTERACTED, data);

    String experienceId = "menu";
    if (!TextUtils.isEmpty(deepLink)) {
      experienceId = deepLink;
    }

    String jsonAction = UnityBridgeHelper.createStatePreShowAction(experienceId);
    switch (UnityBridgeHelper.getCurrentMode()) {
      case "dos":
        jsonAction = UnityBridgeHelper.createStateDOSAction(experienceId);
        break;
      case "post":
        jsonAction = UnityBridgeHelper.createStatePostShowAction(experienceId);
        break;
    }

    arStart(jsonAction);
  }

  /**
   * With resetState true, the last tab gets the selected look, the current page gets the
   * unselected look, and currentScreen becomes the last index. With false, it is the reverse. For
   * example, with 5 tabs on page 1 and true, tab 4 looks selected, tab 1 looks unselected and
   * screen 4 is reported.
   */
  public final void updateTabColors(boolean resetState) {
    int firstColor = resetState ? selectedTabColor : unselectedTabColor;
    int secondColor = !resetState ? selectedTabColor : unselectedTabColor;
    final int lastTabIndex = tabs.size() - 1;
    final int selectedPosition = viewPager.getCurrentItem();

    if (RMApplication.isTablet) {
      ((TextView)tabletTabsLayout.getChildAt(lastTabIndex).findViewById(R.id.title)).setTextColor(firstColor);
      ((TextView)tabletTabsLayout.getChildAt(selectedPosition).findViewById(R.id.title)).setTextColor(secondColor);
      Picasso.with(this)
          .load(UrlTools.fixUrl(
              resetState ? getTabs().get(lastTabIndex).selected_icon : getTabs().get(lastTabIndex).icon)).
          into((ImageView)tabletTabsLayout.getChildAt(lastTabIndex).findViewById(R.id.icon));
      Picasso.with(this)
          .load(UrlTools.fixUrl(
              resetState ? getTabs().get(selectedPosition).icon : getTabs().get(selectedPosition).selected_icon)).
          into((ImageView)tabletTabsLayout.getChildAt(selectedPosition).findViewById(R.id.icon));
    } else {
      ((TextView)tabLayout.getTabAt(lastTabIndex).getCustomView().findViewById(R.id.title)).setTextColor(firstColor);
      ((TextView)tabLayout.getTabAt(selectedPosition).getCustomView().findViewById(R.id.title)).setTextColor(secondColor);
      Picasso.with(this)
          .load(UrlTools.fixUrl(
              resetState ? getTabs().get(lastTabIndex).selected_icon : getTabs().get(lastTabIndex).icon)).
          into((ImageView)tabLayout.getTabAt(lastTabIndex).getCustomView().findViewById(R.id.icon));
      Picasso.with(this)
          .load(UrlTools.fixUrl(
              resetState ? getTabs().get(selectedPosition).icon : getTabs().get(selectedPosition).selected_icon)).
          into((ImageView)tabLayout.getTabAt(selectedPosition).getCustomView().findViewById(R.id.icon));
    }

    currentScreen = resetState ? lastTabIndex : selectedPosition;

    if (RMApplication.reactBridge != null) {
      RMApplication.reactBridge.sendActiveScreenChanged(String.valueOf(currentScreen));
    }
  }

  /**
   * Scans the grid for AR moment or overlay elements and stops at the first one that is running.
   * Time is compared in seconds, so the server time in milliseconds is divided by 1000. An AR
   * element that is not running has its overlay dismissed. If none is running, the button ends
   * inactive.
   */
  public final void checkRunningArElements(boolean atTileUpdate) {
    List<GridCell> gridCells = getGridCells();

    for (int i = 0; i < gridCells.size(); i++) {
      GridCell gridCell = gridCells.get(i);
      final Element element = gridCell.getElement();

      if (LViSBridge.isARMomentElement(element) ||
          LViSBridge.isAROverlayElement(element)) {

        MLog.d(logTag, "checkRunningArElement ArElement");
        long serverTime = Enmasse.getInstance().getServerTime();
        long now = serverTime / 1000;

        final Data data = (Data)element;
        long publishedTimeAt = data.getPublishedAt();
        long finishedTimeAt = data.getPublishedAt() + data.getDuration();


        // The running window is half-open. For example, with published 1000 and duration 60, now
        // 1030 is running and leaves millis 30000, while now 1060 is not running.
        if (publishedTimeAt <= now && now < finishedTimeAt) {
          MLog.d(logTag, "ArElement there is running");
          final long millis = (finishedTimeAt - now) * 1000;
          //start AR
          updateArButton(element);


          // The countdown is created on the UI thread so its callbacks come back there; when it
          // ends, the button turns inactive and the overlay for that element is dismissed.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              new CountDownTimer(millis, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                  //ignore
                }

                @Override
                public void onFinish() {
                  MLog.d(logTag, "ArElement finished");
                  updateArButton(null);
                  if (!isDestroyed()) {
                    AROverlayHelper.dismiss(element.getId()); // no harm if poped before
                  }
                }
              }.start();
            }
          });

          // A tile update from onElementPublished skips the overlay, because that callback shows
          // overlays itself, and instead tells the AR bridge about the new tile's experience.
          if (!isFinishing() && !atTileUpdate) {
            AROverlayHelper.show(this, element, new AROverlayHelper.OnClickListener() {
              @Override
              public void onClick(View v, HashMap<String, Object> data, String deepLink) {
                trackArOverlayInteraction(data, deepLink);
              }
            });
          }

          if (atTileUpdate) {
            String experienceId = ArHelper.getARMomentOrOverlayRightExperience(element);
            UnityAppBridgeReceiver.getInstance().sendUnityAppBridgeBroadcast(getApplicationContext(), UnityBridgeHelper.createOnTilePublishAction(experienceId));
          }

          return;
        } else {
          //stop AR
          updateArButton(null);
          if (!isDestroyed()) {
            AROverlayHelper.dismiss(element.getId()); // no harm if poped before
          }
        }
      }
    }
    updateArButton(null);
  }

  /**
   * delIndex is the revoked cell's former position. For example, 3 opens detail 2, while 0 or -1
   * opens detail 0. The detail view is always closed, and on tablets the next one opens after a
   * 500 ms delay.
   */
  public final void scrollLatestToPosition(int delIndex) {
    LatestFragment fragment = getLatestFragment();
    fragment.closeDetailFragment();
    if (RMApplication.isTablet && !isFinishing()) {
      int position = 0;
      if (delIndex > 0) {
        position = delIndex - 1;
      }
      runOnUiThread(new DelayedTabletOpener(this, fragment, position));
    }
  }


  /**
   * Looks up the fragment at the pager's current index in the fragment manager's list and lets a
   * web view consume back when it can go back.
   */
  public final boolean handleWebViewBack() {
    final Fragment fragment = getSupportFragmentManager().getFragments().get(viewPager.getCurrentItem());
    return fragment instanceof SimpleWebViewFragment && ((SimpleWebViewFragment)fragment).handleBack();
  }

  /**
   * On phones, any child fragment under the latest tab means a detail is open; it is closed and
   * the back press is consumed.
   */
  public final boolean handleLatestBack() {
    final Fragment fragment = tabFragments.get(tabLayout.getSelectedTabPosition());
    if (!RMApplication.isTablet && fragment instanceof LatestFragment) {
      List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
      if (fragments != null) {
        for (Fragment f : fragments) {
          if (f != null) {
            ((LatestFragment)fragment).closeDetailFragment();
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Same check for the lobby tab, but whether back is consumed depends on what closeDetailFragment
   * returns.
   */
  public final boolean handleLobbyBack() {
    final Fragment fragment = tabFragments.get(tabLayout.getSelectedTabPosition());
    if (!RMApplication.isTablet && fragment instanceof LobbyFragment) {
      List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
      if (fragments != null) {
        for (Fragment f : fragments) {
          if (f != null) {
            return ((LobbyFragment)fragment).closeDetailFragment();
          }
        }
      }
    }
    return false;
  }

  /**
   * Pops the back stack only when a MenuItemFragment fills the container; any exception is logged
   * and reported as nothing closed.
   */
  public boolean closeMenuItemFragment() {
    try {
      Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
      if (fragment instanceof MenuItemFragment) {
        getSupportFragmentManager().popBackStack();
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Sorts ascending by one key per event. 24-plus events use their end time, or the current
   * seconds when the end is not set. Other events use their start time. For example, starts 100
   * and 50 sort as 50, then 100.
   */
  public final void sortEvents(List<Event> events) {
    Collections.sort(events, new Comparator<Event>() {
      @Override
      public int compare(Event e1, Event e2) {
        long e1Key = e1.getEndAt() > 0 ? e1.getEndAt() : System.currentTimeMillis() / 1000;
        long e2Key = e2.getEndAt() > 0 ? e2.getEndAt() : System.currentTimeMillis() / 1000;
        e1Key = LViSBridge.isLatest24PlusEvent(e1) ? e1Key : e1.getStartAt();
        e2Key = LViSBridge.isLatest24PlusEvent(e2) ? e2Key : e2.getStartAt();
        return (int)(e1Key - e2Key);
      }
    });
  }

  /**
   * On success, the page's history becomes grid cells: at the front for page 0, at the end for
   * older pages. The event's callback is registered and the AR state is rechecked. On failure, the
   * grid is only refreshed so it can show that no data is available.
   */
  public final void subscribeToPage(final int page, final Event event) {
    MLog.d(logTag, "subscribe page=" + page + " event=" + event.getName());
    LViS.getInstance().subscribe(event, new ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        List<Element> history = buildHistoryList(page, event);
        List<GridCell> wrapped = GridHelper.wrapHistoryElements(event, history);
        if (page == 0) {
          gridCells.addAll(0, wrapped);
        } else {
          gridCells.addAll(wrapped);
        }
        MLog.d(logTag, "subscribed event=" + event.getName() + " history=" + history.size() + " gridCells=" + gridCells.size());
        notifyGridChanged(true);
        registerCallback(event);
        checkRunningArElements(false);

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Shows BeCarefulHelper again only while both the AR overlay dialog and its own dialog
            // are reported as showing.
            if(AROverlayHelper.isShowingDialog() && BeCarefulHelper.isShowingDialog())
              BeCarefulHelper.show(HomeActivity.this, false);
        }
        });

      }

      @Override
      public void onFailure(String message) {
        //There is no data to load in grid
        notifyNoDataAvailable();
      }
    });
  }

  /**
   * Builds the tiles for one event, newest first. Pending elements published after a cut-off time
   * are moved in, and all remaining pending ones are added when the event is the oldest in events.
   * A 24-plus event hands its own history to pendingElements, so those tiles are spread by publish
   * time instead.
   */
  public final List<Element> buildHistoryList(int page, Event event) {
    // An event whose start is still in the future yields an empty list.
    if (event.getStartAt() > (System.currentTimeMillis() / 1000)) {
      return new ArrayList<>(); // return empty. not started yet
    }
    List<Event> events = this.events;
    Event historyEvent = event;
    // The cut-off comes from the event just older than the subscribed one. For example, with 3
    // events, page 0 uses index 1. When there is no older event, the event itself is used.
    if (events.size() >= page + 2) {
      historyEvent = events.get(events.size() - 2 - page);
    }
    boolean isRecentEvent = LViSBridge.isLatestEvent(historyEvent);
    // The cut-off is the end time of a latest event that has one; otherwise it is now in seconds.
    long until = isRecentEvent && historyEvent.getEndAt() > 0 ? historyEvent.getEndAt() : System.currentTimeMillis() / 1000;
    // A cut-off of 0 lets every pending element through when the older event is the first 24-plus
    // one.
    if (LViSBridge.isLatest24PlusEvent(historyEvent) && events.indexOf(historyEvent) == 0) {
      until = 0;
    }

    // For a 24-plus event, the list returned by getHistory is moved into pendingElements and then
    // cleared.
    List<Element> tiles = event.getHistory();
    if (LViSBridge.isLatest24PlusEvent(event)) {
      // we want to show all for this event.
      pendingElements.addAll(tiles);
      tiles.clear();
    }

    List<Element> lateArrivedList = new ArrayList<>();
    for (Element element : pendingElements) {
      if (element.getPublishedAt() > until) {
        lateArrivedList.add(element);
      }
    }
    tiles.addAll(lateArrivedList);
    pendingElements.removeAll(lateArrivedList);
    // Elements added for the oldest event stay in pendingElements, so later pages can still pick
    // them up by time.
    if (events.indexOf(event) == 0) {
      // add pending elements to the first event's feed
      tiles.addAll(pendingElements);
    }

    Collections.sort(tiles, new Comparator<Element>() {
      @Override
      public int compare(Element e1, Element e2) {
        return (int)(e2.getPublishedAt() - e1.getPublishedAt());
      }
    });

    return tiles;
  }

  /**
   * Subscribes the newest event as page 0; with no events, it refreshes the grid straight away so
   * the empty state shows.
   */
  public final void subscribeToLatest() {
    MLog.d(logTag, "subscribeToLatestEvents latestEvents=" + events.size());
    boolean hasData = subscribe(0);
    if(!hasData) {
      notifyNoDataAvailable();
    }
  }

  public final void notifyNoDataAvailable() {
    MLog.d(logTag, "notifyNoData");
    notifyGridChanged(true);
  }

  /**
   * Each subscribed event gets its own ElementCallback, which holds both the activity and the
   * event.
   */
  public final void registerCallback(Event event) {
    event.registerCallback(new ElementCallback(this, event));
  }

  /**
   * While navigation is disabled, every touch is dropped and reported as not handled.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    return !mNavigationDisabled && super.dispatchTouchEvent(ev);
  }

  /**
   * Forwards each orientation change reported by the sensor-based manager to the React bridge when
   * one exists; onDestroy disables it.
   */
  public final void enableOrientationListener() {
    orientationManager = new OrientationManager(this, SensorManager.SENSOR_DELAY_NORMAL, new OrientationManager.OrientationListener() {
      @Override
      public void onOrientationChange(String screenOrientation) {
        if (RMApplication.reactBridge != null) {
          RMApplication.reactBridge.sendOrientationChanged(screenOrientation);
        }
      }
    });
    orientationManager.enable();
  }

  /**
   * Grid updates can come from LViS callbacks, so the refresh is posted to the UI thread; reset is
   * passed on to LatestFragment.notifyGrid.
   */
  public final void notifyGridChanged(final boolean reset) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        LatestFragment latestFragment = getLatestFragment();
        if (latestFragment != null)
          latestFragment.notifyGrid(reset);
      }
    });
  }

  /**
   * "is_secret" is true only when the stored preference string is exactly "true".
   */
  public JsonObject getAppSpecificOptions() {
    JsonObject options = new JsonObject();
    options.addProperty("is_tablet", RMApplication.isTablet);
    options.addProperty("is_gp", primaryConfig);
    options.addProperty("project_id", LViS.getInstance().getProjectUuid());
    options.addProperty("is_secret", "true".equals(PrefsTools.readString("key_menu_show_hidden_elements")));
    return options;
  }

  public String getCurrentScreen() {
    return String.valueOf(currentScreen);
  }

  public List<GridCell> getGridCells() {
    return gridCells;
  }

  /**
   * Keeps only latest and 24-plus events from LViS and returns them sorted by sortEvents, oldest
   * key first.
   */
  public List<Event> getLatestEvents() {
    List<Event> events = LViS.getInstance().getAllEvents();
    List<Event> latestEvents = new ArrayList<>();
    for (Event event : events) {
      if (LViSBridge.isLatestEvent(event) || LViSBridge.isLatest24PlusEvent(event)) {
        latestEvents.add(event);
      }
    }
    sortEvents(latestEvents);
    return latestEvents;
  }

  /**
   * Returns the first LatestFragment among the tab fragments, or null when no tab has that type.
   */
  public LatestFragment getLatestFragment() {
    for (Fragment f : tabFragments) {
      if (f instanceof LatestFragment) {
        return (LatestFragment)f;
      }
    }
    return null;
  }

  public LobbyFragment getLobbyFragment() {
    for (Fragment f : tabFragments) {
      if (f instanceof LobbyFragment) {
        return (LobbyFragment)f;
      }
    }
    return null;
  }

  /**
   * The root view's bottom edge; it is 0 until the view has been laid out.
   */
  public int getRootHeight() {
    return findViewById(R.id.vRoot).getBottom();
  }

  public List<Fragment> getTabFragments() {
    return tabFragments;
  }

  public List<AppSettings.Tab> getTabs() {
    return tabs;
  }

  /**
   * Appends one fragment per tab according to its type. Latest, more and unknown types also store
   * that tab's user agent in WebViewHelper, and unknown types become a web view on the tab's URL.
   * Running it twice would double the list.
   */
  public final void createTabFragments() {
    for (int i = 0; i < tabs.size(); i++) {
      AppSettings.Tab tabModel = tabs.get(i);
      switch (tabModel.type) {
        case "latest":
          WebViewHelper.getInstance().setLatestUserAgent(tabModel.userAgent);
          tabFragments.add(new LatestFragment());
          break;
        case "more":
          WebViewHelper.getInstance().setMoreUserAgent(tabModel.userAgent);
          tabFragments.add(new MoreMenuFragment());
          break;
        case "lobby":
          tabFragments.add(new LobbyFragment());

          break;
        case "game":
          tabFragments.add(TextFragment.newInstance("Game"));
          break;
        case "challenge_results":
          ChallengeResultsFragment crFrag = ChallengeResultsFragment.newInstance();
          crFrag.setIsTablet(RMApplication.isTablet);
          tabFragments.add(crFrag);
          break;
        default:
          WebViewHelper.getInstance().setOtherUserAgent(tabModel.userAgent);
          tabFragments.add(SimpleWebViewFragment.newInstance(tabModel.webviewUrl, WebViewHelper.getInstance().getOtherUserAgent(), null, true));
          break;
      }
    }
  }

  /**
   * Hands control back to SplashActivity with a fade and finishes this activity.
   */
  public final void restartApp() {
    startActivity(new Intent(this, SplashActivity.class));
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    finish();
  }

  /**
   * Restarts through the splash screen when settings changed, clears the reset-grid flag once a
   * latest fragment exists, rechecks AR elements, and shows the be-careful dialog once after a
   * splash.
   */
  @Override
  public void onResume() {
    super.onResume();
    Config.collectLifecycleData(HomeActivity.this);

    resumed = true;

    if (PrefsTools.readString("key_need_to_restart").equals("true")) {
      LViS.getInstance().close();
      restartApp();
    }



    if (PrefsTools.readString("key_reset_grid").equals("true")) {
      if (getLatestFragment() != null) {
        PrefsTools.writeString("key_reset_grid", String.valueOf(false));
      }

    }

    if(viewPager != null && viewPager.getCurrentItem() == 0) {
      RMApplication.globalTracker.trackEvent(GATracker.Category.GRID, GATracker.Action.VIEW);
    }
    RMApplication.globalTracker.trackEvent(GATracker.Category.HEADER_AD, GATracker.Action.IMPRESSION);

    checkRunningArElements(false);

    if(BeCarefulHelper.isWasSplash()) {
      BeCarefulHelper.resetStateWasSplash();
      BeCarefulHelper.show(this);
    }
  }

  /**
   * Sums dy only in the direction that would flip the header, and flips once the sum passes 20.
   * For example, with the header shown, dy 8 three times gives 24, and the fourth call hides it
   * and resets the sum.
   */
  public void onScrolledVertically(int dy) {
    if (scrollAccumulator > 20 && headerShown) {
      headerShown = false;
      scrollAccumulator = 0;
    } else if (scrollAccumulator < -20 && !headerShown) {
      headerShown = true;
      scrollAccumulator = 0;
    }
    if ((headerShown && dy > 0) || (!headerShown && dy < 0)) {
      scrollAccumulator += dy;
    }
  }

  /**
   * The page change is posted so it runs after pending layout work, while the tablet list is
   * updated at once.
   */
  public void openTab(final int tabIndex) {
    closeMenuItemFragment();
    viewPager.post(new Runnable() {
      @Override
      public void run() {
        viewPager.setCurrentItem(tabIndex);
      }
    });

    if (RMApplication.isTablet) {
      updateTabletSelection(tabIndex);
    }
  }

  /**
   * Null is ignored. A path starting with "/unity" acts like a tap on the AR button, and anything
   * else goes through handleDeepLink.
   */
  public void openAnyURI(String deepLink) {
    MLog.d(logTag, "openAnyURI: " + deepLink);

    if (deepLink == null) {
      return;
    }

    if (deepLink.startsWith("/unity")) {
      arButton.callOnClick();
      return;
    }

    openUriWithDeepLink(deepLink);
  }

  /**
   * Waits 2 seconds on a single background thread, then opens whatever deepLink holds at that
   * moment.
   */
  public final void openAnyUriDelayed() {
    ScheduledExecutorService worker =
        Executors.newSingleThreadScheduledExecutor();
    Runnable task = new Runnable() {
      @Override
      public void run() {
        openAnyURI(deepLink);
      }
    };
    worker.schedule(task, 2, TimeUnit.SECONDS);
    // The scheduled task still runs; the thread ends after it.
    worker.shutdown();
  }

  public void openUriWithDeepLink(String deepLink) {
    this.deepLink = deepLink;

    handleDeepLink();
  }

  /**
   * Runs only while resumed, and only when a deep link is set and LViS has events. It opens each
   * tab whose uri matches the link's app URI. When the link has both eventId and elementId, it
   * subscribes to that event and shows the matching element as a square cell in the latest grid.
   */
  public final void handleDeepLink() {
    if (resumed) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (!TextUtils.isEmpty(deepLink) && LViS.getInstance().getAllEvents().size() > 0) {
            MLog.d(logTag, "handleDeepLink mDeepLink=" + deepLink);

            deepLink = Uri.decode(deepLink);

            String appUri = DeepLinksHelper.getAppUri(deepLink);
            String eventId = DeepLinksHelper.getUrlParameter(deepLink, "eventId");
            final String elementId = DeepLinksHelper.getUrlParameter(deepLink, "elementId");

            Log.d(logTag, "handleDeepLink appUri: " + appUri);

            for (int i = 0; i < tabs.size(); i++) {
              // Every matching tab is opened in turn, so with several matches the last one wins.
              if (appUri.equals(tabs.get(i).uri)) {
                openTab(i);
              }
            }

            Log.d(logTag, "handleDeepLink elementId=" + elementId);
            Log.d(logTag, "handleDeepLink eventId=" + eventId);


            final List<Event> events = LViS.getInstance().getAllEvents();
            if (!TextUtils.isEmpty(eventId) && !TextUtils.isEmpty(elementId)) {

              for (final Event event : events) {
                if (event.getId().equals(eventId)) {
                  Log.d(logTag, "handleDeepLink event found");
                  Log.d(logTag, "handleDeepLink subscribe event = " + event.getId());

                  LViS.getInstance().subscribe(event, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                      Log.d(logTag, "handleDeepLink subscribe onSuccess");
                      // break stops at the first element whose id matches, so at most one element
                      // is shown.
                      for (final Element element : event.getHistory()) {
                        if (element.getId().contentEquals(elementId)) {
                          Log.d(logTag, "handleDeepLink element found");
                          if (resumed && !isFinishing() && getLatestFragment().isAdded()) {
                            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                Log.d(logTag, "handleDeepLink showElement element=" + element.getId());
                                getLatestFragment().showElement(new GridCell(GridCell.Type.Square, event, element), true);
                              }
                            });
                          }

                          break;
                        }
                      }
                    }

                    @Override
                    public void onFailure(String message) {
                    }
                  });

                  break;
                }
              }

            }
          }
        }
      });
    }
  }

  /**
   * Page p maps to index size-1-p. For example, with 4 events, page 0 is index 3 and page 3 is
   * index 0, while page 4 returns false and subscribes nothing.
   */
  public boolean subscribe(int page) {
    List<Event> events = this.events;
    if (events.size() - page > 0) {
      Event event = events.get(events.size() - 1 - page);
      subscribeToPage(page, event);
      return true;
    } else {
      MLog.d(logTag, "no more events to subscribe");
      return false;
    }
  }

  /**
   * Moves to the next page and moves back if no event is left, so pageIndex keeps pointing at the
   * last page really subscribed.
   */
  public boolean loadMore() {
    MLog.d(logTag, "loadMore");
    pageIndex++;
    boolean subscribed = subscribe(pageIndex);
    if (!subscribed) {
      pageIndex--;
    }
    return subscribed;
  }

  @Override
  public void onPause() {
    // Cleared before super.onPause, so deep links arriving from now on are ignored until the next
    // resume.
    resumed = false;
    super.onPause();
    Config.pauseCollectingLifecycleData();
  }

  /**
   * Closes open helper dialogs and overlays, unregisters the AR receiver that onCreate registered,
   * and stops orientation updates.
   */
  @Override
  public void onDestroy() {
    BeCarefulHelper.dismiss();
    AROverlayHelper.dismiss();

    super.onDestroy();

    LocalBroadcastManager.getInstance(this).unregisterReceiver(arReceiver);
    if (orientationManager != null) {
      orientationManager.disable();
    }
  }

  /**
   * Every dialog builder shares the one dialog field and dismisses the previous dialog first, so
   * at most one of them is held. The dialog cannot be cancelled, so only its button closes it.
   */
  public final void showErrorDialog(final View.OnClickListener retryListener) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (dialog != null) {
          dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        builder.setCancelable(false);

        View view = inflater.inflate(R.layout.dialog_error, null);

        TextView title = view.findViewById(R.id.title);
        TextView text = view.findViewById(R.id.text);
        Button button = view.findViewById(R.id.button);

        title.setText(R.string.network_error);
        text.setText(R.string.error_no_internet_connection);
        button.setText(R.string.retry_connection);

        FontTools.setFont(HomeActivity.this, title, getString(R.string.fontPopupErrorTitle));
        FontTools.setFont(HomeActivity.this, text, getString(R.string.fontPopupErrorText));
        FontTools.setFont(HomeActivity.this, button, getString(R.string.fontPopupErrorButton));

        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Dismissed before the retry runs, because a retry that fails again shows a fresh
            // dialog.
            dialog.dismiss();
            retryListener.onClick(v);
          }
        });

        builder.setView(view);
        dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        GlobalHelper.fixDialogWidth(HomeActivity.this, dialog);
      }
    });
  }

  /**
   * Shows a title and text with Continue and Cancel; only Continue runs the listener, and both
   * buttons close the dialog.
   */
  public final void showNotificationDialog(final String title, final String text, final View.OnClickListener positiveListener) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (dialog != null) {
          dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        builder.setCancelable(false);

        View view = inflater.inflate(R.layout.dialog_notification, null);

        TextView tvTitle = view.findViewById(R.id.title);
        TextView tvText = view.findViewById(R.id.text);
        Button bOk = view.findViewById(R.id.ok);
        Button bCancel = view.findViewById(R.id.cancel);

        tvTitle.setText(title);
        tvText.setText(text);
        bOk.setText(R.string._continue);

        bOk.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
            positiveListener.onClick(v);
          }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });

        builder.setView(view);
        dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        GlobalHelper.fixDialogWidth(HomeActivity.this, dialog);
      }
    });
  }


  /**
   * Information-only dialog; its single button just closes it.
   */
  public final void showSupportArDialog(final String title, final String text) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (dialog != null) {
          dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        builder.setCancelable(false);

        View view = inflater.inflate(R.layout.dialog_support_ar, null);

        TextView textTitle = view.findViewById(R.id.title);
        TextView textAbout = view.findViewById(R.id.text);
        Button button = view.findViewById(R.id.button);

        textTitle.setText(title);
        textAbout.setText(text);
        button.setText(R.string._continue);

        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });

        builder.setView(view);
        dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        GlobalHelper.fixDialogWidth(HomeActivity.this, dialog);
      }
    });
  }

  /**
   * Continue closes the dialog and runs the listener, which arStart uses to launch AR anyway;
   * Cancel only closes.
   */
  public final void showRelaxedArDialog(final String title, final String text, final View.OnClickListener relaxedMovePositiveListener) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (dialog != null) {
          dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        builder.setCancelable(false);

        View view = inflater.inflate(R.layout.dialog_support_ar_relaxed, null);

        TextView textTitle = view.findViewById(R.id.title);
        TextView textAbout = view.findViewById(R.id.text);
        Button bOk = view.findViewById(R.id.ok);
        Button bCancel = view.findViewById(R.id.cancel);

        textTitle.setText(title);
        textAbout.setText(text);

        bOk.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
            relaxedMovePositiveListener.onClick(v);
          }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });

        builder.setView(view);
        dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        GlobalHelper.fixDialogWidth(HomeActivity.this, dialog);
      }
    });
  }

  /**
   * Opens a fixed web page outside the app.
   */
  public void onEvratoLogoClick(View view) {
    UrlTools.openUrlExternally(this, "http://company.example");
  }

  /**
   * Back is offered in turn to the page's web view, an open menu item, the latest detail and the
   * lobby detail; the first one to consume it stops the chain. If none does, the task moves to the
   * background instead of finishing, and any exception finishes the activity.
   */
  @Override
  public void onBackPressed() {
    try {
      //let the web view handle back first
      if (handleWebViewBack()) {
        return;
      }
      //check if menu item fragment is opened
      if (closeMenuItemFragment()) {
        // After a menu item closes, the current page's tab is shown as selected again and reported
        // to the bridge.
        updateTabColors(false);
        return;
      }
      //check for latest inner fragments
      if (handleLatestBack()) {
        return;
      }
      if (handleLobbyBack()) {
        return;
      }
      moveTaskToBack(true);
    } catch (Exception e) {
      e.printStackTrace();
      finish();
    }
  }

  /**
   * Passes the result on to every non-null fragment in the fragment manager, then records that the
   * AR activity has returned.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (getSupportFragmentManager().getFragments() != null) {
      for (Fragment f: getSupportFragmentManager().getFragments()) {
        if (f != null) {
          f.onActivityResult(requestCode, resultCode, data);
        }
      }
    }

    if (requestCode == REQUEST_CODE_UNITY_RUN) {
      RepairPermissionManager.getInstance().markStateUnityOpened();
    }

  }

  public boolean isPrimaryConfig() {
    return primaryConfig;
  }

  /**
   * Compares only captions, so two menu items with the same caption count as the same open item.
   */
  public boolean isMenuItemFragmentOpen(AppSettings.MenuItem item) {
    final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    return fragment instanceof MenuItemFragment && ((MenuItemFragment)fragment).getItem().caption.equals(item.caption);
  }

  /**
   * Tracks privacy and licence items by their caption words. An "external" target opens outside
   * the app, using webviewUrl or else uri. Otherwise it replaces any open menu item with a new
   * fragment on the back stack, which back or closeMenuItemFragment later pops.
   */
  public void openMenuItem(final AppSettings.MenuItem item) {
    if (isMenuItemFragmentOpen(item)) {
      return;
    }

    if(item.caption.toLowerCase().contains("privacy")) {
      Analytics.trackState(AdobeTracker.PageName.PRIVACY_POLICY, null);
    } else if(item.caption.toLowerCase().contains("license") || item.caption.toLowerCase().contains("eula")) {
      Analytics.trackState(AdobeTracker.PageName.EULA, null);
    }

    if ("external".equals(item.target)) {
      UrlTools.openUrlExternally(this, item.webviewUrl == null ? item.uri : item.webviewUrl);
      return;
    }
    closeMenuItemFragment();
    MenuItemFragment fragment = new MenuItemFragment();
    fragment.setItem(item);
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction().
        setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

    ft.add(R.id.fragment_container, fragment, MenuItemFragment.class.getSimpleName());
    ft.addToBackStack(null);
    ft.commit();
  }


  public final String getTabType(int position) {
    return tabs.get(position).type;
  }


  public final String getTabWebviewKey(int position) {
    return tabs.get(position).webviewKey;
  }

  /**
   * True only while the reported screen is 0.
   */
  public boolean isLatestTabActive() {
    return currentScreen  == 0;
  }



  /**
   * The OS version is checked against the supported-version setting first. On an unsupported
   * device, "relaxed" offers a dialog that can still launch AR, while "strict" or an empty setting
   * shows a blocking dialog. Any other value shows nothing and does not launch.
   */
  public void arStart(final String jsonAction) {
    MLog.d(logTag, "jsonAction = " + jsonAction);

    Analytics.trackState(AdobeTracker.PageName.AR_ENTERED, null);

    final String jsonActionConfig = UnityBridgeHelper.createConfigAction();
    MLog.d(logTag, "jsonActionConfig = " + jsonActionConfig);

    final String supported_version = AppSettings.getString("ar_android_supported_version");
    if (!ArDeviceSupportHelper.isOSSupportedAR(supported_version)) {
      showSupportArDialog(AppSettings.getString("ar_android_unsupported_version_title"), AppSettings.getString("ar_android_unsupported_version_text"));
      return;
    }

    if (!ArDeviceSupportHelper.isDeviceSupportedAR()) {
      String unsupportedDeviceBehaviour = AppSettings.getString("ar_android_unsupported_device_behaviour");
      String titleForStrictPolicy = AppSettings.getString("ar_android_unsupported_device_strict_title");
      String textForStrictPolicy = AppSettings.getString("ar_android_unsupported_device_strict_text");
      if (!TextUtils.isEmpty(unsupportedDeviceBehaviour)) {
        switch (unsupportedDeviceBehaviour) {
          case "relaxed":
            String titleForRelaxedPolicy = AppSettings.getString("ar_android_unsupported_device_relaxed_title");
            String textForRelaxedPolicy = AppSettings.getString("ar_android_unsupported_device_relaxed_text");
            showRelaxedArDialog(titleForRelaxedPolicy, textForRelaxedPolicy, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                launchUnity(jsonAction, jsonActionConfig);
              }
            });
            break;
          case "strict":
            showSupportArDialog(titleForStrictPolicy, textForStrictPolicy);
            break;
        }
      } else {
        showSupportArDialog(titleForStrictPolicy, textForStrictPolicy);
      }
      return;
    }
    launchUnity(jsonAction, jsonActionConfig);
  }

  /**
   * Both JSON actions travel as intent extras, and the request code lets onActivityResult
   * recognise the return.
   */
  public final void launchUnity(String jsonAction, String jsonActionConfig) {
    Intent intent = new Intent(this, UnityActivity.class);
    intent.putExtra("extra_json_action", jsonAction);
    intent.putExtra("extra_json_action_config", jsonActionConfig);
    startActivityForResult(intent, REQUEST_CODE_UNITY_RUN);
  }

  public void setNavigationEnabled(boolean enable) {
    mNavigationDisabled = !enable;
  }

  /**
   * The element that last made the AR button active; the AR button click reads its custom field.
   */
  public Element arElement;
  /**
   * False until updateArButton runs once, so the first call is never skipped.
   */
  public boolean arElementSet = false;
  public boolean arElementPresent = false;

  /**
   * Running scroll sum used by onScrolledVertically, reset to 0 whenever the header flips.
   */
  public int scrollAccumulator = 0;
  public boolean headerShown = true;
  /**
   * Set through setNavigationEnabled and read by dispatchTouchEvent.
   */
  public boolean mNavigationDisabled = false;

  /**
   * Registered per subscribed event by registerCallback; it applies live changes to the activity's
   * grid and AR state through the activity it holds.
   */
  public static class ElementCallback implements Event.Callback {
    private final HomeActivity activity;
    private final Event event;

    ElementCallback(HomeActivity activity, Event event) {
      this.activity = activity;
      this.event = event;
    }

    @Override
    public void onUpdated() {

    }

    @Override
    public void onElementPublished(Element element) {
      MLog.d(logTag, "event=" + event.getName() + " onElementPublished element=" + element.getClass().getSimpleName());

      // Notification elements never enter the grid. While the activity is not finishing, they show
      // a dialog whose Continue opens the element's uri.
      if (LViSBridge.isNotificationElement(element)) {
        if (!activity.isFinishing()) {
          final String title = LViSBridge.Parser.getCustomField(element, "title");
          final String description = LViSBridge.Parser.getCustomField(element, "description");
          final String uri = LViSBridge.Parser.getCustomField(element, "uri");
          activity.runOnUiThread(new NotificationRunnable(this, title, description, uri));
        }
        return;
      }

      if (LViSBridge.isAROverlayElement(element) &&
          !activity.isFinishing()) {
        AROverlayHelper.show(activity, element, new ArOverlayClickListener(this));
      }

      // The cell is added at the front only when the grid does not already contain an equal cell,
      // so a repeated publish does not duplicate it.
      GridCell cell = GridHelper.wrapPublishedElement(event, element);
      if (!activity.gridCells.contains(cell)) {
        activity.gridCells.add(0, cell);
        activity.notifyGridChanged(false);
      }

      // true marks this as a tile update, so checkRunningArElements notifies the AR bridge instead
      // of showing an overlay again.
      activity.checkRunningArElements(true);
    }

    @Override
    public void onElementRevoked(Element element) {
      MLog.d(logTag, "event=" + event.getName() + " onElementRevoked element=" + element.getClass().getSimpleName());
      // Stays -1 when no cell carries the element's id. The loop breaks right after removal, so
      // the list is not iterated again after it changes.
      int delIndex = -1;
      for (GridCell cell : activity.gridCells) {
        if (cell.getElement().getId().contentEquals(element.getId())) {
          delIndex = activity.gridCells.indexOf(cell);
          activity.gridCells.remove(cell);

          if (LViSBridge.isARMomentElement(element) ||
              LViSBridge.isAROverlayElement(element)) {
            AROverlayHelper.dismiss(element.getId());
          }

          break;
        }
      }

      activity.notifyGridChanged(true);

      // When the revoked element is the one open in the latest detail, the view moves to the cell
      // before it.
      if (activity.getLatestFragment() != null) {
        if (element.getId().equals(activity.getLatestFragment().getActiveElementId())) {
          activity.scrollLatestToPosition(delIndex);
        }
      }

      activity.checkRunningArElements(false);
    }

    @Override
    public void onElementUpdated(final Element element) {
      // The fragment update is posted to the UI thread, while the AR state is rechecked on the
      // calling thread.
      activity.runOnUiThread(new ElementUpdateRunnable(this, element));
      activity.checkRunningArElements(false);
    }

    @Override
    public void onStateChanged(Event.State state) {

    }
  }

  /**
   * Carries the notification's fields to the UI thread; Continue passes uri on to openAnyURI
   * through NotificationClickListener.
   */
  public static class NotificationRunnable implements Runnable {
    final ElementCallback callback;
    private final String title;
    private final String description;
    private final String uri;

    public NotificationRunnable(ElementCallback callback, String title, String description, String uri) {
      this.callback = callback;
      this.title = title;
      this.description = description;
      this.uri = uri;
    }

    @Override
    public void run() {
      callback.activity.showNotificationDialog(
          title,
          description,
          new NotificationClickListener(this));
    }
  }

  public static class NotificationClickListener implements View.OnClickListener {
    private final NotificationRunnable runnable;

    public NotificationClickListener(NotificationRunnable runnable) {
      this.runnable = runnable;
    }

    @Override
    public void onClick(View v) {
      runnable.callback.activity.openAnyURI(runnable.uri);
    }
  }

  /**
   * Sends overlay clicks to trackArOverlayInteraction, which tracks them and launches AR with the
   * given experience id.
   */
  public static class ArOverlayClickListener implements AROverlayHelper.OnClickListener {

    private final ElementCallback callback;

    public ArOverlayClickListener(ElementCallback callback) {
      this.callback = callback;
    }

    @Override
    public void onClick(View v, HashMap<String, Object> data, String experienceId) {
      MLog.d(logTag, "ADBMobile experienceId =" + experienceId);

      callback.activity.trackArOverlayInteraction(data, experienceId);
    }
  }

  /**
   * Runs on the UI thread and passes the updated element with its event to LatestFragment when one
   * exists.
   */
  public static class ElementUpdateRunnable implements Runnable {

    private final ElementCallback callback;
    private final Element element;

    ElementUpdateRunnable(ElementCallback callback, Element element) {
      this.callback = callback;
      this.element = element;
    }

    @Override
    public void run() {
      MLog.d(logTag, "event=" + callback.event.getName() + " onElementUpdated element=" + element.getClass().getSimpleName());
      if (callback.activity.getLatestFragment() != null) {
        callback.activity.getLatestFragment().update(callback.event, element);
      }
    }
  }

  /**
   * Posted with runOnUiThread, so the Handler it creates is bound to the UI thread and runs
   * TabletDetailRunnable 500 ms later.
   */
  public static class DelayedTabletOpener implements Runnable {
    private final HomeActivity activity;
    private final LatestFragment fragment;
    private final int position;

    DelayedTabletOpener(HomeActivity activity, LatestFragment latestFragment, int position) {
      this.activity = activity;
      fragment = latestFragment;
      this.position = position;
    }

    @Override
    public void run() {
      new Handler().postDelayed(new TabletDetailRunnable(this), 500);
    }
  }

  /**
   * Opens the latest fragment's tablet detail at the position chosen in scrollLatestToPosition.
   */
  public static class TabletDetailRunnable implements Runnable {
    private final DelayedTabletOpener opener;

    TabletDetailRunnable(DelayedTabletOpener opener) {
      this.opener = opener;
    }

    @Override
    public void run() {
      opener.fragment.showNextDetailElementForTablet(opener.position);
    }
  }
}
