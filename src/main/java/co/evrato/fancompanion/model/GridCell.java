/*
 * Pairs one element with its event and a layout type, and tracks whether it has been viewed. The
 * viewed flag is loaded from ContentTracker by element id when the cell is built, and written back
 * through view(). Two cells are equal when their elements have the same id.
 */
package co.evrato.fancompanion.model;

import co.evrato.fancompanion.lvis.ContentTracker;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.base.Element;

/**
 * GridCell wraps an element with its event and cell type
 *
 */
public class GridCell {

    public enum Type {
        Square, Rectangle, Hero
    }

    public Event event;
    public Element element;
    public Type type;
    public boolean viewed;

    public GridCell(Type type, Event event, Element element) {
        this.type = type;
        this.event = event;
        this.element = element;
        // element must be non-null, since its id is looked up in ContentTracker at construction.
        this.viewed = ContentTracker.isViewed(element.getId());
    }

    public Type getType() {
        return type;
    }

    public Event getEvent() {
        return event;
    }

    public Element getElement() {
        return element;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void view() {
        // Sets the local flag first, then records the view with both the event id and the element
        // id; event must therefore be non-null.
        viewed = true;
        ContentTracker.view(event.getId(), element.getId());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (element instanceof Data) {
            sb.append(((Data)element).getContentType());
        } else {
            sb.append(element.getClass().getSimpleName());
        }
        // The result is the content type (or the class name for non-Data elements), a newline,
        // then the cell type, for example "video\nHero".
        sb.append("\n").append(type.toString());
        return sb.toString();
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // An exact class match is required, so an instance of any GridCell subclass is never equal
        // to a GridCell.
        if (GridCell.class != obj.getClass()) return false;

        GridCell otherCell = (GridCell) obj;
        return this.element.getId().contentEquals(otherCell.element.getId());
    }

    @Override public int hashCode() {
        return element.hashCode();
    }
}
