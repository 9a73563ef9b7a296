/*
 * Hosts the lobby screen and opens lobby items over it. AR experiences are handed to the home
 * activity. Other elements are found among the LViS events, subscribed to, and shown either as a
 * detail fragment or in an external video player. openElement stores the request as pending and
 * subscribes to the matching event; on success it posts openCell to the UI thread. openCell picks
 * a detail fragment by element type, sends analytics, clears the pending request and swaps the
 * fragment into the detail container. On tablets a progress bar covers the wait, and
 * openElementForTablet can replay the stored request.
 */
package co.evrato.fancompanion.ui.navigation.lobby;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.evrato.fancompanion.AdobeTracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.LViSBridge;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.model.lobby.LobbyElement;
import co.evrato.fancompanion.react.ui.BaseReactFragment;
import co.evrato.fancompanion.react.ui.elements.ArticleFragment;
import co.evrato.fancompanion.react.ui.elements.GalleryFragment;
import co.evrato.fancompanion.react.ui.elements.PollFragment;
import co.evrato.fancompanion.react.ui.elements.QuizFragment;
import co.evrato.fancompanion.react.ui.elements.SwingometerFragment;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.ar.bridge.UnityBridgeHelper;
import co.evrato.fancompanion.util.GlobalHelper;
import co.evrato.fancompanion.util.LobbyHelper;
import co.evrato.fancompanion.util.PointsHelper;
import co.evrato.fancompanion.util.VideoHelper;
import co.evrato.mercury.MLog;

import com.adobe.mobile.Analytics;

import java.util.HashMap;
import java.util.Objects;

import uk.co.evrato.enmasse.util.ResultCallback;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

public class LobbyFragment extends Fragment {

    private static final String TAG = LobbyFragment.class.getSimpleName();

    /**
     * The detail fragment last put in the detail container, or null. openCell compares a new
     * fragment against it, and closeDetailFragment removes it and resets it to null.
     */
    @Nullable
    private BaseReactFragment detailFragment;

    /**
     * ProgressBar reference set only for Tablet
     */
    @Nullable
    private ProgressBar progressBar;

    /**
     * Id of the element last passed to openCell, including video elements that open no detail
     * fragment; nothing here ever resets it.
     */
    private String activeElementId;

    /**
     * The pending fields hold the last openElement request until openCell handles a non-video
     * element; a video open returns before they are cleared.
     */
    private boolean pendingTabletOpen;
    @Nullable
    private LobbyElement pendingElement;
    /**
     * Only stored and handed back to openElement by openElementForTablet; openElement does not
     * otherwise read the flag.
     */
    private boolean pendingDetailFlag;

    /**
     * Null when the fragment is not attached; a host activity of any other type would make this
     * cast throw ClassCastException.
     */
    @Nullable
    HomeActivity getHomeActivity() {
        return (HomeActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the tablet layout has a progress bar. On phones progressBar stays null, so
        // showProgress and hideProgress change nothing.
        if (RMApplication.isTablet) {
            final View rootView = inflater.inflate(R.layout.fragment_lobby_tablet, container, false);
            progressBar = rootView.findViewById(R.id.progress);
            return rootView;
        }
        return inflater.inflate(R.layout.fragment_lobby, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // On tablets the lobby container is fixed to the left panel width and fills the height.
        // Setting LinearLayout.LayoutParams requires its parent to be a LinearLayout.
        if (RMApplication.isTablet) {
            final View containerLobby = view.findViewById(R.id.container_lobby);
            containerLobby.setLayoutParams(new LinearLayout.LayoutParams(GlobalHelper.getTabletLeftPanelWidth(Objects.requireNonNull(getActivity())), LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // A fresh lobby child fragment is attached each time the view is created.
        showLobbyMainScreen();
    }

    /**
     * Builds a Unity action for the element's experience, using "menu" when the experience is
     * empty, and matches the action to the current Unity mode. It then tracks the page and starts
     * AR; nothing happens when the fragment is not attached.
     */
    public void openARExperience(LobbyElement element) {
        MLog.d(TAG, "openARExperience = " + element.getExperience());

        final HomeActivity homeActivity = getHomeActivity();

        if (homeActivity != null) {
            // The tracking name is looked up from the raw experience, before the empty value is
            // replaced by "menu".
            final String trackingPageName = LobbyHelper.getTrackingValueByLobbyItem(LobbyHelper.getLobbyItemByARExperience(element.getExperience()));
            String experience = element.getExperience();
            if (TextUtils.isEmpty(experience)) {
                experience = "menu";
            }

            // The pre-show action is the default for any mode other than "dos" or "post".
            String actionName = UnityBridgeHelper.createStatePreShowAction(experience);
            switch (UnityBridgeHelper.getCurrentMode()) {
                case "dos":
                    actionName = UnityBridgeHelper.createStateDOSAction(experience);
                    break;
                case "post":
                    actionName = UnityBridgeHelper.createStatePostShowAction(experience);
                    break;
            }

            if (trackingPageName != null) {
                // In "dos" mode the "screen_dos" experience is tracked as the on-site event screen
                // prefix plus the page name. Every other case uses the name alone, and a null name
                // tracks nothing.
                if (UnityBridgeHelper.getCurrentMode().equals("dos") &&
                        experience.equals("screen_dos")) {
                    Analytics.trackState(AdobeTracker.PageName.ON_SITE_EVENT_SCREEN_ + trackingPageName, null);
                } else {
                    Analytics.trackState(trackingPageName, null);
                }
            }

            homeActivity.arStart(actionName);
        }
    }

    /**
     * Opens an element asynchronously by subscribing to its event and opening the matching history
     * item once the subscription succeeds.
     */
    public void openElement(LobbyElement element, boolean detailFlag) {
        MLog.d(TAG, "openElement = " + element.getElementId() + " " + element.getEventId());

        if (RMApplication.isTablet) {
            showProgress();
        }

        // The request is stored before subscribing, so openElementForTablet can replay it if the
        // subscription never reaches openCell.
        pendingTabletOpen = true;
        pendingElement = element;
        pendingDetailFlag = detailFlag;

        String pageName = LobbyHelper.getTrackingValueByLobbyItem(LobbyHelper.getLobbyItemByElementId(element.getElementId()));
        if (pageName != null) {
            Analytics.trackState(pageName, null);
        }

        // Only the first event whose id equals the element's event id is subscribed to. If none
        // matches, nothing happens and a tablet progress bar stays visible.
        for (Event event : LViS.getInstance().getAllEvents()) {
            if (event.getId().equals(element.getEventId())) {
                LViS.getInstance().subscribe(event, new ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        // The event's history is searched for the element id. With no match
                        // nothing opens and the pending request stays set.
                        for (Element item : event.getHistory()) {
                            if (!item.getId().contentEquals(element.getElementId())) {
                                continue;
                            }

                            Activity activity = getHomeActivity();
                            if (activity != null) {
                                // The subscription callback is not assumed to run on the main
                                // thread, so the fragment work is posted to the UI thread. If the
                                // activity is already gone, or the fragment is detached by the
                                // time the post runs, the open is dropped.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isAdded()) {
                                            return;
                                        }
                                        // Downstream code reads only the event and element from
                                        // this cell.
                                        GridCell cell = new GridCell(GridCell.Type.Square, event, item);
                                        openCell(cell);
                                    }
                                });
                            }
                            break;
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        MLog.d(TAG, "openElement onFailure " + errorMessage);
                        // On failure the progress bar is hidden but the pending request is kept,
                        // so it can be replayed.
                        if (RMApplication.isTablet) {
                            hideProgress();
                        }
                    }
                });
                break;
            }
        }
    }

    /**
     * Replays the stored request, on tablets only. It does nothing once openCell has cleared the
     * request.
     */
    public void openElementForTablet() {
        if (!RMApplication.isTablet) {
            return;
        }

        if (pendingTabletOpen && pendingElement != null) {
            openElement(pendingElement, pendingDetailFlag);
        }
    }

    /**
     * Must run on the UI thread, because it commits fragment transactions.
     */
    private void openCell(GridCell cell) {
        if (RMApplication.isTablet) {
            hideProgress();
        }
        // Kept so that a detail fragment is shown only when this call created a new one. For an
        // element of no listed type, detailFragment still equals previousFragment, so the check
        // below fails.
        BaseReactFragment previousFragment = detailFragment;

        activeElementId = cell.getElement().getId();
        // Video elements play in an external player and return early, so no detail fragment is
        // made and the pending request is not cleared.
        if (LViSBridge.isVideoElement(cell.getElement())) {
            String title = LViSBridge.Parser.getDataTitleText(cell.getElement());

            HashMap<String, Object> contextData = new HashMap<>();
            contextData.put(AdobeTracker.ContextKey.VIDEO_START, AdobeTracker.ContextValue.TRUE);
            contextData.put(AdobeTracker.ContextKey.VID_CONTENT_TYPE, AdobeTracker.ContextValue.CLIP);
            contextData.put(AdobeTracker.ContextKey.VID_FRANCHISE, AdobeTracker.ContextValue.KIDS_CHOICE_SPORTS);
            contextData.put(AdobeTracker.ContextKey.VID_TITLE, title);
            contextData.put(AdobeTracker.ContextKey.VID_EP_TITLE, title);
            Analytics.trackState(title, contextData);

            // The element's no-ads flag is inverted: true there means ads are disabled.
            boolean adEnabled = !LViSBridge.Parser.getDataVideoNoads(cell.getElement());
            boolean is360 = LViSBridge.Parser.getDataVideo360(cell.getElement());

            VideoHelper.openExternalVideoPlayer(getActivity(), LViSBridge.Parser.getDataVideoUrl(cell.getElement()), adEnabled, is360);
            return;
        } else if (LViSBridge.isGalleryElement(cell.getElement())) {
            detailFragment = new GalleryFragment();

            String name = LViSBridge.Parser.getDataTitleText(cell.getElement());
            HashMap<String, Object> contextData = new HashMap<>();
            contextData.put(AdobeTracker.ContextKey.CONTENT_NAME, name);
            Analytics.trackState(AdobeTracker.PageName.GALLERY_INTERACTION, contextData);

        } else if (LViSBridge.isArticleElement(cell.getElement())) {
            detailFragment = new ArticleFragment();

            String storyName = LViSBridge.Parser.getDataTitleText(cell.getElement());
            HashMap<String, Object> contextData = new HashMap<>();
            contextData.put(AdobeTracker.ContextKey.CONTENT_NAME, storyName);
            Analytics.trackState(AdobeTracker.PageName.STORY_INTERACTION, contextData);

        } else if (LViSBridge.isSwingometerElement(cell.getElement())) {
            detailFragment = new SwingometerFragment();

            String questionName = LViSBridge.Parser.getQuestionImageText(cell.getElement());
            HashMap<String, Object> contextData = new HashMap<>();
            contextData.put(AdobeTracker.ContextKey.CONTENT_NAME, questionName);
            Analytics.trackState(AdobeTracker.PageName.SWINGOMETER_VOTE, contextData);

        } else if (LViSBridge.isQuizElement(cell.getElement())) {
            detailFragment = new QuizFragment();

            String questionName = LViSBridge.Parser.getQuestionShortTitle(cell.getElement());
            String questionImageText = LViSBridge.Parser.getQuestionImageText(cell.getElement());
            // Quiz and poll elements fall back to the question image text when the short title is
            // empty. Either way the name is appended to the page-name prefix.
            if (TextUtils.isEmpty(questionName)) {
                questionName = questionImageText;
            }

            Analytics.trackState(AdobeTracker.PageName.QUIZ_VOTE + questionName, new HashMap<String, Object>());

        } else if (LViSBridge.isPollElement(cell.getElement())) {
            detailFragment = new PollFragment();

            String questionName = LViSBridge.Parser.getQuestionShortTitle(cell.getElement());
            String questionImageText = LViSBridge.Parser.getQuestionImageText(cell.getElement());
            if (TextUtils.isEmpty(questionName)) {
                questionName = questionImageText;
            }

            Analytics.trackState(AdobeTracker.PageName.POLL_VOTE + questionName, new HashMap<String, Object>());
        }

        pendingTabletOpen = false;
        pendingElement = null;
        pendingDetailFlag = false;

        // Only a fragment made above is shown; an element of no listed type opens nothing.
        if (detailFragment != null && detailFragment != previousFragment) {
            // getHomeActivity is not checked here; openCell runs only from the posted runnable
            // after its isAdded check.
            detailFragment.setAppSpecificOptions(getHomeActivity().getAppSpecificOptions());
            showDetailFragment(detailFragment, cell);
        }
    }

    /**
     * Removes the current detail fragment and reports whether there was one to remove, so the
     * caller knows whether anything was closed.
     */
    public boolean closeDetailFragment() {
        if (detailFragment != null) {
            final FragmentManager manager = getChildFragmentManager();
            manager.beginTransaction().remove(detailFragment).commitAllowingStateLoss();
            detailFragment = null;
            return true;
        }

        return false;
    }

    private void showDetailFragment(BaseReactFragment fragment, GridCell cell) {
        // The fixed false argument is passed unchanged; the last two arguments give the tablet
        // mode and whether the element carries points.
        final boolean hasPoints = PointsHelper.isElementHasPoints(cell.getElement());
        fragment.setData(cell.getEvent(), cell.getElement(), false, RMApplication.isTablet, hasPoints);

        // Tablets fade the detail fragment in and out; phones slide it in from the right and out
        // to the left.
        int animIn = RMApplication.isTablet ? android.R.anim.fade_in : R.anim.slide_in_right;
        int animOut = RMApplication.isTablet ? android.R.anim.fade_out : R.anim.slide_out_left;

        final FragmentManager manager = getChildFragmentManager();
        // replace keeps at most one detail fragment in the container. Allowing state loss lets
        // a subscription that finishes after the activity saved its state still open it.
        manager.beginTransaction()
                .setCustomAnimations(animIn, animOut)
                .replace(R.id.container_lobby_detail, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * May return null when no detail fragment is open.
     */
    public BaseReactFragment getDetailFragment() {
        return detailFragment;
    }

    @Nullable
    public String getActiveElementId() {
        return activeElementId;
    }

    /**
     * Puts a new LobbyMainFragment, tagged with its class name, into the lobby container. It gets
     * a transparent root and the home activity's app-specific options. The call returns early when
     * the fragment is not attached.
     */
    private void showLobbyMainScreen() {
        MLog.d(TAG, "showLobbyMainScreen");

        if (!isAdded()) {
            return;
        }

        // The transaction is posted through the activity's UI thread rather than committed
        // directly.
        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LobbyMainFragment lobbyMainFragment = new LobbyMainFragment();
                lobbyMainFragment.setRootViewColor(android.R.color.transparent);
                lobbyMainFragment.setAppSpecificOptions(((HomeActivity) getActivity()).getAppSpecificOptions());

                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.replace(R.id.container_lobby, lobbyMainFragment, LobbyMainFragment.class.getSimpleName());
                transaction.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Posted to the UI thread because openElement may be called off it. The call is skipped when
     * the fragment is detached, and on phones the null bar makes it do nothing.
     */
    private void showProgress() {
        MLog.d(TAG, "showProgress");
        final Activity activity = getHomeActivity();
        if (activity != null && isAdded()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Also called from the subscription failure callback, which may not run on the UI thread;
     * hence the post.
     */
    private void hideProgress() {
        MLog.d(TAG, "hideProgress");
        final Activity activity = getHomeActivity();
        if (activity != null && isAdded()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
