package co.evrato.mercury.videoplayer.vast.model;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed VAST document and the media file picked from it; the URL lists are read from the
 * document, trimmed, with empty entries left out.
 */
public class VASTModel {

    public final Document vastsDocument;
    public final String pickedMediaFileURL;

    public VASTModel(Document vastsDocument, String pickedMediaFileURL) {
        this.vastsDocument = vastsDocument;
        this.pickedMediaFileURL = pickedMediaFileURL;
    }

    public Document getVastsDocument() {
        return vastsDocument;
    }

    /**
     * Null when the ad has no playable MediaFile.
     */
    public String getPickedMediaFileURL() {
        return pickedMediaFileURL;
    }

    public List<String> getImpressions() {
        return getUrls(vastsDocument.getElementsByTagName("Impression"));
    }

    public List<String> getErrorUrl() {
        return getUrls(vastsDocument.getElementsByTagName("Error"));
    }

    /**
     * The Tracking URLs of Linear creatives by event; events with no URL have no entry.
     */
    public Map<TRACKING_EVENTS_TYPE, List<String>> getTrackingUrls() {
        Map<TRACKING_EVENTS_TYPE, List<String>> trackingUrls = new EnumMap<>(TRACKING_EVENTS_TYPE.class);
        NodeList nodes = vastsDocument.getElementsByTagName("Tracking");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element tracking = (Element) nodes.item(i);
            Node linear = tracking.getParentNode().getParentNode();
            String url = tracking.getTextContent().trim();
            if (linear == null || !"Linear".equals(linear.getNodeName()) || url.isEmpty()) {
                continue;
            }
            TRACKING_EVENTS_TYPE type;
            try {
                type = TRACKING_EVENTS_TYPE.valueOf(tracking.getAttribute("event"));
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (!trackingUrls.containsKey(type)) {
                trackingUrls.put(type, new ArrayList<String>());
            }
            trackingUrls.get(type).add(url);
        }
        return trackingUrls;
    }

    public VideoClicks getVideoClicks() {
        VideoClicks videoClicks = new VideoClicks();
        List<String> clickThrough = getUrls(vastsDocument.getElementsByTagName("ClickThrough"));
        videoClicks.clickThrough = clickThrough.isEmpty() ? null : clickThrough.get(0);
        videoClicks.clickTracking = getUrls(vastsDocument.getElementsByTagName("ClickTracking"));
        return videoClicks;
    }

    public static List<String> getUrls(NodeList nodes) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            String url = nodes.item(i).getTextContent().trim();
            if (!url.isEmpty()) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * The VideoClicks of the ad: the click-through URL (null when absent) and the URLs to fire
     * on a click.
     */
    public static class VideoClicks {
        public String clickThrough;
        public List<String> clickTracking;

        public String getClickThrough() {
            return clickThrough;
        }

        public List<String> getClickTracking() {
            return clickTracking;
        }
    }
}
