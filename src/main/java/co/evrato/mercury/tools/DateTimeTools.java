package co.evrato.mercury.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeTools {

    /**
     * How long ago a publish time (in seconds) was: "just now" under a minute (or in the future),
     * "5 min ago" under an hour, "2 h ago" under a day, else the date, e.g. "3 Mar 2024".
     */
    public static String getFormattedDateNick(long publishedAtSeconds) {
        long ago = System.currentTimeMillis() / 1000 - publishedAtSeconds;
        if (ago < 60) {
            return "just now";
        } else if (ago < 60 * 60) {
            return (ago / 60) + " min ago";
        } else if (ago < 24 * 60 * 60) {
            return (ago / (60 * 60)) + " h ago";
        }
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(publishedAtSeconds * 1000));
    }

    /**
     * Today's date as a label for promo tile events, e.g. "2024-03-03".
     */
    public static String getPromoTileDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
