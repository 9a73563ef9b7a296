package co.evrato.mercury.tools;

import java.net.URLDecoder;

public class HtmlTools {

    /**
     * URL-decodes UTF-8 text ("%20" and "+" become spaces); null, or text that does not decode,
     * comes back unchanged.
     */
    public static String decodeUrl(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
