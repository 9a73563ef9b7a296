/*
 * Adds fixed string constants for event categories and actions to the base Google Analytics
 * tracker, meant to be passed as the category and action arguments of trackEvent.
 */
package co.evrato.fancompanion.ga;

import android.content.Context;

public class GATracker extends GoogleAnalyticsTracker {

    /**
     * The base constructor builds the tracker from the given code, configures dispatch and
     * sessions, and sends an opening screen view.
     */
    public GATracker(Context mContext, String uacode) {
        super(mContext, uacode);
    }

    /*
    Event Category
     */
    public static class Category {
        /**
         * The constants are public static but not final, so any code can reassign them at runtime,
         * changing the strings later events carry.
         */
        public static String ARTICLE = "Article";
        public static String VIDEO = "Video";
        public static String GALLERY = "Gallery";
        public static String HEADER_AD = "Header (SPONSOR)";
        public static String MORE = "More";
        public static String MPU = "MPU";
        public static String PROMO_TILE = "Promo tile";
        public static String GRID = "Grid";
        public static String AD_BANNER = "Ad Banner";
        public static String SPLASH = "Splash screen";
        public static String AUTOPLAY_VIDEO = "Autoplay video";
    }

    /*
    Event Action
     */
    public static class Action {
        /**
         * Action strings pair with the Category strings above, for example
         * trackEvent(Category.VIDEO, Action.PLAY).
         */
        public static String PLAY = "Play";
        public static String CLICK = "Click";
        public static String MUTE = "Mute";
        public static String UMUTE = "Umute";
        public static String SHARE = "Share";

        public static String VIEW = "View";
        public static String IMPRESSION = "Impression";

        /**
         * These action names are the literal percentage strings shown.
         */
        public static String VIDEO_25_PERCENT = "25%";
        public static String VIDEO_50_PERCENT = "50%";
        public static String VIDEO_75_PERCENT = "75%";
        public static String VIDEO_100_PERCENT = "100%";

        public static String ERROR = "Error";
    }

}
