/*
 * Identifies a lobby target in one of two ways: an event id plus an element id, or an experience
 * name. Each constructor fills only its own fields and leaves the rest null, and the setters can
 * change any field afterwards.
 */
package co.evrato.fancompanion.model.lobby;

public class LobbyElement {

    public String elementId;
    public String eventId;
    public String experience;


    public LobbyElement(String eventId, String elementId) {
        this.eventId = eventId;
        this.elementId = elementId;

    }

    /**
     * eventId and elementId stay null with this constructor, so callers must check which form they
     * hold.
     */
    public LobbyElement(String experience) {
        this.experience = experience;
    }

    public String getElementId() {
        return elementId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getExperience() {
        return experience;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setExperience(String experience) {
        this.experience = experience;
    }
}
