/*
 * Turns event elements into grid cells for the timeline layout. Hero-flagged elements become Hero
 * cells. Two adjacent standard tiles become a pair of Square cells, and anything else becomes a
 * Rectangle. Notification elements never produce a cell. wrapHistoryElements lays out a whole
 * list; wrapPublishedElement wraps one element, without pairing.
 */
package co.evrato.fancompanion.util;

import co.evrato.fancompanion.lvis.LViSBridge;
import co.evrato.fancompanion.model.GridCell;

import java.util.ArrayList;
import java.util.List;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.model.elements.base.Frame;

public class GridHelper {

    /**
     *  filter out all notification elements
     */
    public static List<GridCell> filterNotificationCells(List<GridCell> cells) {
        // Returns a new list in the original order; the input list is not changed.
        List<GridCell> result = new ArrayList<>();

        for(int i = 0; i < cells.size(); i++) {
            if(!LViSBridge.isNotificationElement(cells.get(i).getElement())) {
                result.add(cells.get(i));
            }
        }

        return result;
    }

    // standard tiles = everything apart from video tiles, mpu tiles, and promo tiles
    public static boolean isStandardTileElement(Element element) {
        return !LViSBridge.isVideoElement(element) && !LViSBridge.isMPUElement(element) && !LViSBridge.isPromoTileElement(element);
    }

    // check if element is hero (can be tracked by custom field)
    public static boolean isHeroElement(Element element) {
        // A non-Frame element makes this cast throw, while null passes the cast and yields false.
        // Hero means the custom field "hero" exists and reads as true.
        Frame frame = (Frame)element;

        return frame != null
                && frame.getCustomFields() != null
                && frame.getCustomFields().has("hero")
                && frame.getCustomFields().get("hero").getAsBoolean();
    }

    /**
     * Example: [standard A, standard B, video C, standard D] gives Square A, Square B, Rectangle
     * C, Rectangle D, since D is last and has no partner. A hero or notification as the next
     * element breaks a pair.
     */
    public static List<GridCell> wrapHistoryElements(Event event, List<Element> historyElements) {
        List<GridCell> resultCells = new ArrayList<>();

        for(int i = 0; i < historyElements.size(); i++) {
            if(LViSBridge.isNotificationElement(historyElements.get(i))) {
                continue;
            }

            Element element = historyElements.get(i);

            if(isHeroElement(element)) {
                resultCells.add(new GridCell(GridCell.Type.Hero, event, historyElements.get(i)));
            } else {
                // if current and next elements are standard tiles, insert them as square cells
                if(isStandardTileElement(historyElements.get(i))
                        && i != historyElements.size() - 1
                        && isStandardTileElement(historyElements.get(i + 1))
                        && !isHeroElement(historyElements.get(i + 1))
                        && !LViSBridge.isNotificationElement(historyElements.get(i + 1))) {
                    resultCells.add(new GridCell(GridCell.Type.Square, event, historyElements.get(i)));
                    resultCells.add(new GridCell(GridCell.Type.Square, event, historyElements.get(i + 1)));

                    // Skips the partner that was just used; the loop's own increment then moves
                    // past it.
                    i += 1;
                } else {
                    resultCells.add(new GridCell(GridCell.Type.Rectangle, event, historyElements.get(i)));
                }
            }
        }

        // Notifications are skipped above and never taken as a Square partner; this pass removes
        // any notification cell that is left.
        resultCells = filterNotificationCells(resultCells);

        return resultCells;
    }

    /**
     * A single published element is never paired and is never filtered for notifications; it is
     * only Hero or Rectangle.
     */
    public static GridCell wrapPublishedElement(Event event, Element element) {
        GridCell cell;

        if(isHeroElement(element)) {
            cell = new GridCell(GridCell.Type.Hero, event, element);
        } else {
            cell = new GridCell(GridCell.Type.Rectangle, event, element);
        }

        return cell;
    }
}
