/*
 * Mutable holder for one lobby entry's string attributes: title, image, size, type, link data,
 * tracking value, and the event, element or experience it points to. Every field is public and
 * starts null, because the no-argument constructor assigns nothing. Values therefore come only
 * from direct field writes or the setters, and each getter returns null for anything never set.
 * Field names use snake_case while the accessors use camelCase; for example, getElementId reads
 * element_id.
 */
package co.evrato.fancompanion.model.lobby;

public class LobbyItem {

    public String title;
    public String experience;
    /**
     * Code that reads or writes these fields by name must use the snake_case spellings as written;
     * the camelCase accessor names do not match any field.
     */
    public String experience_custom_id;
    public String event_uuid;
    public String element_id;
    public String size;
    public String image;
    public String type;
    public String link_type;
    public String url_link;
    public String url_link_type;
    public String tracking_value;


    /**
     * Leaves all twelve fields null so the object can be filled afterwards through the setters or
     * direct field writes.
     */
    public LobbyItem() {

    }

    public String getElementId() {
        return element_id;
    }

    public String getEventUuid() {
        return event_uuid;
    }

    public String getExperience() {
        return experience;
    }

    public String getExperienceCustomId() {
        return experience_custom_id;
    }

    public String getImage() {
        return image;
    }

    public String getLinkType() {
        return link_type;
    }

    public String getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }

    public String getTrackingValue() {
        return tracking_value;
    }

    public String getType() {
        return type;
    }

    public String getUrlLink() {
        return url_link;
    }

    public String getUrlLinkType() {
        return url_link_type;
    }

    public void setElementId(String element_id) {
        this.element_id = element_id;
    }

    public void setEventUuid(String event_uuid) {
        this.event_uuid = event_uuid;
    }

    public void setExperience(String experience) {
        this.experience = experience;
    }

    public void setExperienceCustomId(String experience_custom_id) {
        this.experience_custom_id = experience_custom_id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLinkType(String link_type) {
        this.link_type = link_type;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackingValue(String tracking_value) {
        this.tracking_value = tracking_value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrlLink(String url_link) {
        this.url_link = url_link;
    }

    public void setUrlLinkType(String url_link_type) {
        this.url_link_type = url_link_type;
    }
}
