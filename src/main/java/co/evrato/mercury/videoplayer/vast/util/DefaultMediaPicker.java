package co.evrato.mercury.videoplayer.vast.util;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Picks the MediaFile to play: of the types the player handles (MP4, 3GPP, WebM files and HLS),
 * the one whose size is nearest the screen's, then the higher bitrate.
 */
public class DefaultMediaPicker {

    public static final List<String> SUPPORTED_TYPES = Arrays.asList("video/mp4", "video/3gpp", "video/webm",
            "application/x-mpegurl", "application/vnd.apple.mpegurl");

    public final long screenArea;

    public DefaultMediaPicker(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenArea = (long) metrics.widthPixels * metrics.heightPixels;
    }

    /**
     * The trimmed URL of the picked MediaFile element, or null when none is supported.
     */
    public String pickMediaFileURL(NodeList mediaFiles) {
        String pickedUrl = null;
        long pickedDistance = Long.MAX_VALUE;
        int pickedBitrate = -1;
        for (int i = 0; i < mediaFiles.getLength(); i++) {
            Element mediaFile = (Element) mediaFiles.item(i);
            String url = mediaFile.getTextContent().trim();
            if (url.isEmpty() || !isSupported(mediaFile.getAttribute("type"), url)) {
                continue;
            }
            long distance = Math.abs((long) toInt(mediaFile.getAttribute("width")) * toInt(mediaFile.getAttribute("height")) - screenArea);
            int bitrate = toInt(mediaFile.getAttribute("bitrate"));
            if (distance < pickedDistance || (distance == pickedDistance && bitrate > pickedBitrate)) {
                pickedUrl = url;
                pickedDistance = distance;
                pickedBitrate = bitrate;
            }
        }
        return pickedUrl;
    }

    /**
     * A known type, or without a type a URL path ending in .mp4 or .m3u8.
     */
    public static boolean isSupported(String type, String url) {
        if (type != null && !type.isEmpty()) {
            return SUPPORTED_TYPES.contains(type.trim().toLowerCase(Locale.US));
        }
        String path = Uri.parse(url).getPath();
        return path != null && (path.endsWith(".mp4") || path.endsWith(".m3u8"));
    }

    public static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
