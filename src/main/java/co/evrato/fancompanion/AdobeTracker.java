/*
 * Holds fixed string constants for analytics tracking, grouped into three nested holder classes:
 * context-data keys, context values, and page or event names. There is no logic or shared state
 * beyond these public static fields, which other code reads as ready-made strings.
 */
package co.evrato.fancompanion;

public class AdobeTracker {

    /**
     * Each key value starts with the "v." prefix, so every key in this group shares that one
     * namespace.
     */
    public static class ContextKey {

        public static String APP_STATUS = "v.appStatus";
        public static String PAGE_FRANCHISE = "v.pageFranchise";
        public static String VID_FRANCHISE = "v.vidFranchise";
        public static String VIDEO_START = "v.videoStart";
        public static String CONTENT_NAME = "v.contentName";
        public static String LAYOUT_TYPE = "v.layoutType";
        public static String VID_TITLE = "v.vidTItle";
        public static String VID_CONTENT_TYPE = "v.vidContentType";
        public static String VID_EP_TITLE = "v.vidEpTitle";
    }

    /**
     * Several values here, such as AR_OVERLAY_ and WEBVIEW_, end in "_" or "-" and so hold only
     * the leading part of a value rather than a complete one.
     */
    public static class ContextValue {

        public static String KIDS_CHOICE_SPORTS = "kids-choice-sports";
        public static String LOUD_HOUSE_NY_MARATHON = "loud-house-ny-marathon";
        public static String MOBILE_PHONE = "Mobile Phone";
        public static String TABLET = "Tablet";
        public static String CLIP = "clip";
        public static String DOS = "DOS";
        public static String PRE_SHOW = "Pre-Show";
        public static String POST_SHOW = "Post-Show";
        public static String AR_OVERLAY_ = "AROverlay_";
        public static String WEBVIEW_ = "Web View -";
        public static String TRUE = "TRUE";
    }

    /**
     * POLL_VOTE, QUIZ_VOTE, BUTTON_ and ON_SITE_EVENT_SCREEN_ end in an underscore, and BUTTON_
     * also begins with a space, so these are name fragments rather than full page names.
     */
    public static class PageName {

        public static String KIDS_CHOICE_SPORTS_SITE = "kids-choice-sports-site";

        public static String SWINGOMETER_VOTE = "Swingometer Vote";
        public static String GALLERY_INTERACTION = "Gallery Interaction";
        public static String POLL_VOTE = "Tile_Poll_";
        public static String QUIZ_VOTE = "Tile_Trivia_";

        public static String BUTTON_ = " Button_";

        public static String AR_ENTERED = "AR Entered";
        public static String AR_OVERLAY_DISPLAYED = "AR Overlay Displayed";
        public static String AR_OVERLAY_INTERACTED = "AR Overlay Interacted";

        public static String WEBVIEW_ENTERED = "Web View Entered";
        public static String STORY_INTERACTION = "Story Interaction";

        public static String ON_SITE_EVENT_SCREEN_ = "On-Site Event Screen_";

        public static String PRIVACY_POLICY = "Privacy Policy";
        public static String EULA = "EULA";

    }
}
