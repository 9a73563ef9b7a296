package co.evrato.fancompanion.util;

import android.app.Activity;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ga.GATracker;
import co.evrato.fancompanion.lvis.LViSBridge;
import co.evrato.fancompanion.model.lobby.LobbyElement;
import co.evrato.fancompanion.react.ReactBridge;
import co.evrato.fancompanion.react.ui.BaseReactFragment;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.mercury.tools.UrlTools;

import com.adobe.mobile.Analytics;

import java.util.Map;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

/**
 * Callback delegate for the React bridge. The current detail fragment, and its element and event,
 * are resolved through HomeActivity. Analytics, link and video opening, sharing, points and lobby
 * navigation are then routed to app helpers. Activities passed in are cast to HomeActivity.
 * Fragment lookup ignores the second-screen and discussion flags; only onScoreIncrease acts on
 * isSecondScreen.
 */
public class ReactHelper extends ReactBridge.Delegate {
    //returns fragment used to display react lvis element detail
    @Override
    public BaseReactFragment getDetailFragment(Activity activity, boolean isSecondScreen, boolean isDiscussion) {
        // The latest fragment is preferred over the lobby fragment. If a latest fragment exists,
        // its detail fragment is returned even when null, without falling back to the lobby.
        if(activity != null) {
            HomeActivity homeActivity = (HomeActivity) activity;

            if(homeActivity.getLatestFragment() != null) {
                return homeActivity.getLatestFragment().getDetailFragment();
            } else if(homeActivity.getLobbyFragment() != null) {
                return homeActivity.getLobbyFragment().getDetailFragment();
            }
        }

        return null;
    }

    //returns the element used to display react lvis element detail
    @Override
    public Element getElement(Activity activity, boolean isSecondScreen, boolean isDiscussion) {
        BaseReactFragment fragment = getDetailFragment(activity, isSecondScreen, isDiscussion);

        // Null when there is no activity or no detail fragment; getEvent below behaves the same
        // way.
        return fragment != null ? fragment.getElement() : null;
    }


    @Override
    public Event getEvent(Activity activity, boolean isSecondScreen, boolean isDiscussion) {
        BaseReactFragment fragment = getDetailFragment(activity, isSecondScreen, isDiscussion);

        return fragment != null ? fragment.getEvent() : null;
    }

    @Override
    public void onAnalyticAction(final Activity activity, String category, String action, String label, int value) {
        // The base handler runs first; the global tracker is used only when an activity is
        // present.
        super.onAnalyticAction(activity, category, action, label, value);

        if(activity != null) {
            RMApplication.globalTracker.trackEvent(category, action, label, value);
        }
    }

    @Override
    public void onAnalyticOmnitureState(final String path, final Map<String, Object> data) {
        super.onAnalyticOmnitureState(path, data);

        // A null path is not sent to the analytics library's trackState.
        if(path != null) {
            Analytics.trackState(path, data);
        }
    }


    @Override
    public void onBaseJsRendered(final Activity activity, boolean isSecondScreen, boolean isDiscussion) {
        ReactBridge reactBridge = RMApplication.reactBridge;
        // The active screen is sent only when both the bridge and the activity exist.
        if(reactBridge != null) {
            if(activity != null) {
                reactBridge.sendActiveScreenChanged(((HomeActivity)activity).getCurrentScreen());
            }
        }
    }

    @Override
    public void onInteractionIncrease(final Activity activity) {
        // Looks up the event as second screen; each call stores one more interaction for that
        // event through PointsHelper.
        Event event = getEvent(activity, true, false);

        if(event != null) {
            PointsHelper.increaseInteractions(event);
        }
    }

    @Override
    public void onOpenUri(final Activity activity, String uri) {
        ((HomeActivity) activity).openAnyURI(uri);
    }

    @Override
    public void onOpenUrl(final Activity activity, String url, boolean internal) {
        // Internal links open in the app with the primary color; other links are handed to an
        // external app.
        if (internal) {
            UrlTools.openUrlInternally(activity, url, R.color.colorPrimary);
        } else {
            UrlTools.openUrlExternally(activity, url);
        }
    }

    @Override
    public void onOpenVideoByUrl(Activity activity, String url) {
        if(activity != null)
            VideoHelper.openExternalVideoPlayer(activity, url, true, false);
    }

    @Override
    public void onReactAction(Activity activity, boolean isSecondScreen, boolean isDiscussionScreen, String type, String value) {
        Element element = getElement(activity, isSecondScreen, isDiscussionScreen);

        // Only the two banner types are tracked; any other type is ignored. The element may be
        // null when no detail fragment exists.
        switch(type) {
            case "on-top-banner-click":
                RMApplication.globalTracker.trackEvent(GATracker.Category.AD_BANNER, GATracker.Action.CLICK, LViSBridge.Parser.getBannerAdTitle(element));
                break;
            case "on-top-banner-impression":
                RMApplication.globalTracker.trackEvent(GATracker.Category.AD_BANNER, GATracker.Action.IMPRESSION, LViSBridge.Parser.getBannerAdTitle(element));
                break;
        }
    }

    @Override
    public void onScoreIncrease(Activity activity, boolean isSecondScreen, boolean isDiscussion, int score) {
        Element element = getElement(activity, isSecondScreen, isDiscussion);
        // The element is recorded as having points even when no points are added below; a null
        // element is ignored.
        PointsHelper.markElementHasPoints(element);

        Event event = getEvent(activity, isSecondScreen, isDiscussion);
        // Points are added only on the second screen and only when an event was found.
        if(isSecondScreen && event != null) {
            PointsHelper.increasePoints(event, score);
        }
    }

    @Override
    public void onShare(Activity activity, boolean isSecondScreen, boolean isDiscussionScreen) {
        Event event = getEvent(activity, isSecondScreen, isDiscussionScreen);
        Element element = getElement(activity, isSecondScreen, isDiscussionScreen);

        // Sharing happens only when the activity, event and element are all present.
        if(activity != null && event != null && element != null) {
            ShareHelper.share(activity, event, element);
        }
    }

    @Override
    public void onShowARExperience(Activity activity, String experienceId) {
        super.onShowARExperience(activity, experienceId);

        // The lobby fragment is asked to open the experience from its id alone, so HomeActivity
        // must have a lobby fragment.
        if(activity != null) {
            ((HomeActivity) activity).getLobbyFragment().openARExperience(new LobbyElement(experienceId));
        }
    }

    @Override
    public void onShowElement(Activity activity, String topicId, String elementId, boolean animated) {
        super.onShowElement(activity, topicId, elementId, animated);

        // Opens through the lobby fragment with an element built from the topic and element ids,
        // passing the animation flag through.
        if(activity != null) {
            ((HomeActivity) activity).getLobbyFragment().openElement(new LobbyElement(topicId, elementId), animated);
        }
    }
}
