package co.evrato.fancompanion.util;

import android.app.Activity;
import android.text.TextUtils;

import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ga.GATracker;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.lvis.LViSBridge;
import co.evrato.mercury.tools.ShareTools;

import java.util.regex.Matcher;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

/**
 * Shares an element's title with either the share_text setting, with every <<link>> replaced by
 * the element's deep link, or the deep link alone when that setting is empty. Article and gallery
 * shares are then reported to the global tracker.
 */
public class ShareHelper {
    public static void share(Activity activity, Event event, Element element) {
        String topicTitle = LViSBridge.Parser.getDataTitleText(element);
        String deepLink   = LViSBridge.Parser.getDataDeepLink(element);

        String defaultText = AppSettings.getString("share_text");

        // text placeholder not empty
        if(!TextUtils.isEmpty(defaultText)) {
            // Case-insensitive, so "Watch <<LINK>>" also becomes "Watch " plus the link;
            // quoteReplacement keeps any $ or \ in the link literal.
            defaultText = defaultText.replaceAll("(?i)<<link>>", Matcher.quoteReplacement(deepLink));

            ShareTools.share(activity, topicTitle, defaultText);
        } else {
            // text placeholder empty - use deeplink as default
            ShareTools.share(activity, topicTitle, deepLink);
        }

        // special case for article and gallery elements
        if(LViSBridge.isArticleElement(element)) {
            // Only articles and galleries are tracked; shares of other element types send no
            // event.
            RMApplication.globalTracker.trackEvent(GATracker.Category.ARTICLE, GATracker.Action.SHARE, topicTitle);

        } else if(LViSBridge.isGalleryElement(element)) {
            RMApplication.globalTracker.trackEvent(GATracker.Category.GALLERY, GATracker.Action.SHARE, topicTitle);
        }
    }
}
