// Stand-in for the LViS SDK's content element (not available): custom fields, content type and
// duration (seconds) as the LViS stub server sends them.
package uk.co.evrato.lvis.model.elements.base;

import com.google.gson.JsonObject;

public abstract class Frame extends Element
{
    protected JsonObject customFields = new JsonObject();
    protected String contentType;
    protected long duration;

    public JsonObject getCustomFields()
    {
        return customFields;
    }

    public String getContentType()
    {
        return contentType;
    }

    public long getDuration()
    {
        return duration;
    }

    @Override
    public void update(JsonObject json)
    {
        super.update(json);
        customFields = json.has("custom_fields") ? json.getAsJsonObject("custom_fields") : new JsonObject();
        contentType = json.has("content_type") ? json.get("content_type").getAsString() : null;
        duration = json.has("duration") ? json.get("duration").getAsLong() : 0;
    }
}
