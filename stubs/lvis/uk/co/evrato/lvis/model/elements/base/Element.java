// Stand-in for the LViS SDK's element base (not available): an item of an event's history, read
// from the LViS stub server's element JSON.
package uk.co.evrato.lvis.model.elements.base;

import com.google.gson.JsonObject;

public abstract class Element
{
    /**
     * An element built locally (not from server JSON) has an empty id.
     */
    protected String id = "";
    /**
     * Seconds.
     */
    protected long publishedAt;

    public String getId()
    {
        return id;
    }

    public long getPublishedAt()
    {
        return publishedAt;
    }

    /**
     * Takes the fields from the server's JSON; called again with each later version of the element.
     */
    public void update(JsonObject json)
    {
        id = json.get("id").getAsString();
        publishedAt = json.has("published_at") ? json.get("published_at").getAsLong() : 0;
    }
}
