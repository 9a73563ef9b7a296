/*
 * Turns raw LViS elements and events into typed values for the app. Parser reads named entries
 * from an element's custom fields, or from a poll's question object, and returns "" when the
 * element is null or the key is absent. Image keys are passed through UrlTools.fixUrl. The
 * is...Element checks classify an element by its runtime class (Data or RegularPoll) plus its
 * content-type string, compared with the ContentType constants. The event checks do the same with
 * the "event_type" custom field and the EventType constants. Every method is static and none keeps
 * state, so calls can come in any order.
 */
package co.evrato.fancompanion.lvis;

import android.text.TextUtils;

import co.evrato.mercury.tools.UrlTools;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.RegularPoll;
import uk.co.evrato.lvis.model.elements.base.BasePoll;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.model.elements.base.Frame;

public class LViSBridge {

    /**
     * Content-type strings that the is...Element checks compare, case-sensitively, with
     * getContentType() of a Data or RegularPoll element.
     */
    public class ContentType {

        public static final String NOTIFICATION = "notification";
        public static final String ARTICLE = "article";
        public static final String VIDEO = "video";
        public static final String QUIZ = "quiz";
        public static final String GALLERY = "image_gallery";
        public static final String SWINGOMETER = "swingometer";
        public static final String MPU = "mpu";
        public static final String AR_MOMENT = "ar_moment";
        public static final String AR_OVERLAY = "ar_overlay";
        public static final String PROMO_TILE = "promo_tile";


    }

    /**
     * Values of an event's "event_type" custom field that isLatestEvent and isLatest24PlusEvent
     * match exactly.
     */
    public class EventType {

        public static final String LATEST = "latest";
        public static final String LATEST_24_PLUS = "latest_24_plus";

    }

    public class CellType {

        public static final String HERO= "hero";

    }

    /**
     * Each accessor goes through getCustomField or getPollQuestionValue, so a missing key gives ""
     * rather than null and callers can test emptiness instead of null.
     */
    public static class Parser {

        // Data title elements
        public static String getDataTitleImage(Element rawElement) {
            return UrlTools.fixUrl(getCustomField(rawElement, "title_image"));
        }

        public static String getDataTitleText(Element rawElement) {
            return getCustomField(rawElement, "title_text");
        }

        // Data video elements
        public static String getDataVideoUrl(Element rawElement) {
            return getCustomField(rawElement, "video_url");
        }

        public static String getVideoWarningTitle(Element rawElement) {
            return getCustomField(rawElement, "guidance_warning");
        }

        /**
         * True only when the field is exactly "true". "TRUE", "1" or a missing field (read as "")
         * all give false, because String.equals is case-sensitive.
         */
        public static boolean getVideoAutoplay(Element rawElement) {
            String val = getCustomField(rawElement, "autoplay");
            return String.valueOf(true).equals(val);
        }

        /**
         * Same exact "true" match as getVideoAutoplay, here on the "360_video" key.
         */
        public static boolean getDataVideo360(Element rawElement) {
            String val = getCustomField(rawElement, "360_video");
            return String.valueOf(true).equals(val);
        }

        /**
         * Same exact "true" match, on the "noads" key; a missing key means ads are not switched
         * off.
         */
        public static boolean getDataVideoNoads(Element rawElement) {
            String val = getCustomField(rawElement, "noads");
            return String.valueOf(true).equals(val);
        }

        // MPU elements
        public static String getMPUImageUrl(Element rawElement) {
            // Reads the same "title_image" key as the data-title, AR and promo-tile image getters,
            // so one field serves every content type.
            return UrlTools.fixUrl(getCustomField(rawElement, "title_image"));
        }

        public static String getMPUClickUrl(Element rawElement) {
            return getCustomField(rawElement, "click_url");
        }

        public static String getMPUClickTarget(Element rawElement) {
            String target = getCustomField(rawElement, "click_target");
            // An empty or missing click_target falls back to "external". For example, "" from
            // getCustomField returns "external", while "internal" is returned unchanged.
            return TextUtils.isEmpty(target) ? "external" : target;
        }

        public static String getMPUName(Element rawElement) {
            return getCustomField(rawElement, "name");
        }

        // Banner ad elements
        public static String getBannerAdTitle(Element rawElement) {
            return getCustomField(rawElement, "banner_title");
        }

        // Deep link
        public static String getDataDeepLink(Element rawElement) {
            return getCustomField(rawElement, "deep_link");
        }

        // Short title
        public static String getShortTitle(Element rawElement) {
            return getCustomField(rawElement, "short_title_text");
        }

        // AR Moment elements
        public static String getARMomentText(Element rawElement) {
            // AR moment and AR overlay share the keys "text", "title_image" and the two
            // transparent-layer keys, so both getter groups read identical fields; only the
            // caller's chosen content type differs.
            return getCustomField(rawElement, "text");
        }

        public static String getARMomentImageUpload(Element rawElement) {
            return UrlTools.fixUrl(getCustomField(rawElement, "title_image"));
        }

        public static String getARMomentTransparentLayer1(Element rawElement) {
            return UrlTools.fixUrl(getCustomField(rawElement, "transparent_layer_1"));
        }

        public static String getARMomentTransparentLayer2(Element rawElement) {
            return UrlTools.fixUrl(getCustomField(rawElement, "transparent_layer_2"));
        }

        /**
         * Used for both AR moments and AR overlays, as its name shows; it returns the raw
         * experience string without URL fixing.
         */
        public static String getARMomentOrOverlayExperience(Element rawElement) {
            return getCustomField(rawElement, "experience");
        }

        public static String getARMomentOrOverlayExperienceCustomId(Element rawElement) {
            return getCustomField(rawElement, "experience_custom_id");
        }

        // AR Overlay elements
        public static String getAROverlayText(Element rawElement) {
            return getCustomField(rawElement, "text");
        }

        public static String getAROverlayImageUpload(Element rawElement) {
            return UrlTools.fixUrl(getCustomField(rawElement, "title_image"));
        }

        public static String getAROverlayTransparentLayer1(Element rawElement) {
            return UrlTools.fixUrl(getCustomField(rawElement, "transparent_layer_1"));
        }

        public static String getAROverlayTransparentLayer2(Element rawElement) {
            return UrlTools.fixUrl(getCustomField(rawElement, "transparent_layer_2"));
        }

        // Promo tile elements
        public static String getPromoTileImageUrl(Element rawElement) {
            return UrlTools.fixUrl(getCustomField(rawElement, "title_image"));
        }

        public static String getPromoTileUrl(Element rawElement) {
            return getCustomField(rawElement, "uri");
        }

        public static String getPromoTileLabel(Element rawElement) {
            return getCustomField(rawElement, "label");
        }

        // Poll question elements
        public static String getPollQuestionValue(Element poll, String attribute) {
            // Any element that is not a BasePoll, including null, fails instanceof and yields "".
            // The question must be readable as a JSON object, and a present attribute must be
            // readable as a string.
            if(poll instanceof BasePoll){
                BasePoll basePoll = (BasePoll) poll;
                if (basePoll.getQuestion().getAsJsonObject().has(attribute))
                    return basePoll.getQuestion().getAsJsonObject().get(attribute).getAsString();
            }
            return "";
        }

        public static String getQuestionShortTitle(Element element) {
            return getPollQuestionValue(element, "short_title_text");
        }

        public static String getQuestionImageUrl(Element element) {
            // Poll question images use the key "url" inside the question object, unlike the
            // custom-field image getters, which use "title_image".
            return UrlTools.fixUrl(getPollQuestionValue(element, "url"));
        }

        public static String getQuestionImageText(Element element) {
            return getPollQuestionValue(element, "text");
        }

        // Generic accessor for custom fields of element objects
        public static String getCustomField(Element rawElement, String attribute) {
            // A null element yields "". A non-null one must be a Frame, or the cast on the next
            // line throws ClassCastException.
            if (rawElement != null) {
                Frame element = (Frame) rawElement;
                if (element.getCustomFields().has(attribute))
                    return element.getCustomFields().get(attribute).getAsString();
            }
            return "";
        }
    }

    // Type of content posted to LViS
    public static boolean isNotificationElement(Element thisElement) {
        // equals is called on the content type itself, so a Data element with a null content type
        // throws here. The video, MPU, AR and promo-tile checks call equals on the constant and
        // return false instead.
        return (thisElement instanceof Data) && ((Data) thisElement).getContentType().equals(ContentType.NOTIFICATION);
    }

    public static boolean isArticleElement(Element thisElement) {
        return (thisElement instanceof Data) && ((Data)thisElement).getContentType().equals(ContentType.ARTICLE);
    }

    public static boolean isVideoElement(Element thisElement) {
        return (thisElement instanceof Data) && ContentType.VIDEO.equals(((Data) thisElement).getContentType());
    }

    public static boolean isQuizElement(Element thisElement) {
        // Quizzes and swingometers are identified as RegularPoll content types, not Data, so a
        // Data element whose content type is "quiz" returns false.
        return (thisElement instanceof RegularPoll) && ((RegularPoll) thisElement).getContentType().equals(ContentType.QUIZ);
    }

    public static boolean isSwingometerElement(Element thisElement) {
        return (thisElement instanceof RegularPoll) && ((RegularPoll) thisElement).getContentType().equals(ContentType.SWINGOMETER);
    }

    public static boolean isGalleryElement(Element thisElement) {
        return (thisElement instanceof Data) && ((Data)thisElement).getContentType().equals(ContentType.GALLERY);
    }

    public static boolean isMPUElement(Element thisElement) {
        return (thisElement instanceof Data) && ContentType.MPU.equals(((Data) thisElement).getContentType());
    }

    public static boolean isARMomentElement(Element thisElement) {
        return (thisElement instanceof Data) && ContentType.AR_MOMENT.equals(((Data) thisElement).getContentType());
    }

    public static boolean isAROverlayElement(Element thisElement) {
        return (thisElement instanceof Data) && ContentType.AR_OVERLAY.equals(((Data) thisElement).getContentType());
    }

    public static boolean isPromoTileElement(Element thisElement) {
        return (thisElement instanceof Data) && ContentType.PROMO_TILE.equals(((Data) thisElement).getContentType());
    }

    /**
     * Matches any RegularPoll, so an element that passes isQuizElement or isSwingometerElement
     * also passes this check.
     */
    public static boolean isPollElement(Element thisElement) {
        return (thisElement instanceof  RegularPoll);
    }

    /**
     * data must be non-null. A missing custom-field map or a missing "is_profile" key gives false;
     * a present value is read as a boolean.
     */
    public static boolean isProfileElement(Data data) {
        if (data.getCustomFields() != null && data.getCustomFields().has("is_profile")) {
            return data.getCustomFields().get("is_profile").getAsBoolean();
        }

        return false;
    }

    // Event type (regular or '24 Plus')
    public static boolean isLatestEvent(Event event) {
        // event must be non-null. The && chain short-circuits, so a null map or an absent key
        // returns false before getAsString runs. For example, "latest_24_plus" matches only
        // isLatest24PlusEvent, not this check, because equals compares whole strings.
        return event.getCustomFields() != null
                && event.getCustomFields().has("event_type")
                && event.getCustomFields()
                .get("event_type")
                .getAsString()
                .equals(EventType.LATEST);
    }

    public static boolean isLatest24PlusEvent(Event event) {
        return event.getCustomFields() != null
                && event.getCustomFields().has("event_type")
                && event.getCustomFields()
                .get("event_type")
                .getAsString()
                .equals(EventType.LATEST_24_PLUS);
    }
}
