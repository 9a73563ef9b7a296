package co.evrato.fancompanion.util;

public class DeepLinksHelper {

    /**
     * Without an appUri parameter, returns the text from the first '/' up to the first '&' or '?'.
     * For example, "app/home?x=1" gives "/home". A link with neither gives "".
     */
    public static String getAppUri(String url) {
        if (url.contains("appUri")) {
            return getUrlParameter(url, "appUri");
        }

        int start = url.indexOf("/");
        if (start < 0) {
            return "";
        }
        int end = start;
        while (end < url.length() && url.charAt(end) != '&' && url.charAt(end) != '?') {
            end++;
        }

        return url.substring(start, end);
    }

    public static String getUrlParameter(String url, String paramName) {
        if (!url.contains(paramName)) {
            return "";
        }

        // value starts after "paramName="
        int start = url.indexOf(paramName) + paramName.length() + 1;
        int end = start;
        while (end < url.length() && url.charAt(end) != '&' && url.charAt(end) != '?') {
            end++;
        }

        return url.substring(start, end);
    }

}
