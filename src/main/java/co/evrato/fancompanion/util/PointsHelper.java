package co.evrato.fancompanion.util;

import android.text.TextUtils;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.PrefsTools;

import java.util.Set;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

/**
 * Keeps per-event interaction counts and points in preferences as strings, plus the set of element
 * ids that earned points. Counts are stored under the event id and points under the id plus
 * "_points"; a missing or empty value counts as 0. getStars turns a count into 0 to 5 stars using
 * AppSettings thresholds.
 */
public class PointsHelper {
    public static final String logTag = "PointsHelper";

    public static int getInteractions(Event event) {
        if(event == null) {
            return 0;
        }

        int interactions = 0;
        String interactionsString = PrefsTools.readString(String.valueOf(event.getId()));
        if(!TextUtils.isEmpty(interactionsString)) {
            // The stored text must parse as an int, or Integer.valueOf throws
            // NumberFormatException.
            interactions = Integer.valueOf(interactionsString);
        }

        return interactions;
    }

    public static void increaseInteractions(Event event) {
        MLog.d(logTag, "increaseInteractions event=" + event);

        if(event == null) {
            return;
        }

        int interactions = 0;
        String interactionsString = PrefsTools.readString(String.valueOf(event.getId()));
        if(!TextUtils.isEmpty(interactionsString)){
            interactions = Integer.valueOf(interactionsString);
        }

        // The pre-increment writes the new count: a stored "4" becomes "5", and no stored value
        // becomes "1".
        PrefsTools.writeString(String.valueOf(event.getId()), String.valueOf(++interactions));

        MLog.d(logTag, "increaseInteractions interactions=" + interactions);
    }

    public static int getPoints(Event event) {
        if(event == null) {
            return 0;
        }

        int points = 0;
        String pointsString = PrefsTools.readString(event.getId() + "_points");
        if(!TextUtils.isEmpty(pointsString)) {
            points = Integer.valueOf(pointsString);
        }

        return points;
    }

    /**
     * Tries levels 5 down to 1 and returns the first whose threshold is met. With thresholds 1, 3,
     * 6, 10, 15, a count of 5 plus oneMoreInteraction makes 6, which gives 3 stars; if none is
     * met, the result is 0.
     */
    public static int getStars(int interactions, boolean oneMoreInteraction) {
        int stars = 0;

        for(int i = 5; i > 0; i--) {
            if(interactions + (oneMoreInteraction ? 1 : 0) >= AppSettings.getNumberOfInteractionsToGetStars(i)) {
                stars = i;
                break;
            }
        }

        return stars;
    }

    public static void increasePoints(Event event, int points) {
        if(event == null) {
            return;
        }

        int resultPoints = 0;

        String pointsString = PrefsTools.readString(event.getId() + "_points");
        if(!TextUtils.isEmpty(pointsString)) {
            resultPoints = Integer.valueOf(pointsString);
        }

        // Read, add, write; a negative amount lowers the stored total.
        resultPoints += points;
        PrefsTools.writeString(event.getId() + "_points", String.valueOf(resultPoints));
    }

    private final static String KEY_ELEMENTS_WITH_POINTS = "key_elements_with_points";

    public static boolean isElementHasPoints(Element element) {
        if(element == null) return false;

        Set<String> elementsWithPoints = PrefsTools.readSet(KEY_ELEMENTS_WITH_POINTS);
        // Membership is checked by element id.
        return elementsWithPoints.contains(element.getId());
    }

    public static void markElementHasPoints(Element element) {
        if(element == null) return;

        Set<String> elementsWithPoints = PrefsTools.readSet(KEY_ELEMENTS_WITH_POINTS);
        // The set is written back only when the id is new, so repeat calls for the same element
        // change nothing.
        if(!elementsWithPoints.contains(element.getId())) {
            elementsWithPoints.add(element.getId());
            PrefsTools.writeSet(KEY_ELEMENTS_WITH_POINTS, elementsWithPoints);
        }
    }
}
