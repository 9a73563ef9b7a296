// Stand-in for the LViS SDK's event (not available): an event with its custom fields, start and
// end (seconds, 0 = none) and element history as the LViS stub server sends them. LViS applies the
// server's live changes here and hands them to the one registered Event.Callback.
package uk.co.evrato.lvis.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.Prediction;
import uk.co.evrato.lvis.model.elements.RegularPoll;
import uk.co.evrato.lvis.model.elements.Trivia;
import uk.co.evrato.lvis.model.elements.base.Element;

public class Event
{
    /**
     * The stub server gives events no states of their own.
     */
    public enum State
    {
    }

    public interface Callback
    {
        void onUpdated();

        void onElementPublished(Element element);

        void onElementRevoked(Element element);

        void onElementUpdated(Element element);

        void onStateChanged(State state);
    }

    private String id;
    private String name;
    private JsonObject customFields;
    private long startAt;
    private long endAt;
    private final List<Element> history = new ArrayList<>();
    /**
     * Every element seen, by id, so one object stays the element's object while the app changes
     * the history list.
     */
    private final Map<String, Element> elements = new HashMap<>();
    private volatile Callback callback;
    private boolean subscribed;

    public Event(JsonObject json)
    {
        update(json);
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public JsonObject getCustomFields()
    {
        return customFields;
    }

    public long getStartAt()
    {
        return startAt;
    }

    public long getEndAt()
    {
        return endAt;
    }

    /**
     * The live list, filled by LViS.subscribe; the app may change it.
     */
    public List<Element> getHistory()
    {
        return history;
    }

    /**
     * Replaces the callback; null unregisters.
     */
    public void registerCallback(Callback callback)
    {
        this.callback = callback;
    }

    public boolean isSubscribed()
    {
        return subscribed;
    }

    public void update(JsonObject json)
    {
        id = json.get("id").getAsString();
        name = json.has("name") ? json.get("name").getAsString() : id;
        customFields = json.has("custom_fields") ? json.getAsJsonObject("custom_fields") : null;
        startAt = json.has("start_at") ? json.get("start_at").getAsLong() : 0;
        endAt = json.has("end_at") ? json.get("end_at").getAsLong() : 0;
    }

    /**
     * Refills the history from the server's list. With notify, elements that came or went since
     * the last load are reported as published or revoked.
     */
    public void loadHistory(JsonArray list, boolean notify)
    {
        Callback c = notify ? callback : null;
        Set<String> gone = new HashSet<>(elements.keySet());
        List<Element> loaded = new ArrayList<>();
        for (JsonElement item : list)
        {
            boolean known = elements.containsKey(item.getAsJsonObject().get("id").getAsString());
            Element element = put(item.getAsJsonObject());
            gone.remove(element.getId());
            loaded.add(element);
            if (!known && c != null)
            {
                c.onElementPublished(element);
            }
        }
        for (String goneId : gone)
        {
            Element element = elements.remove(goneId);
            if (c != null)
            {
                c.onElementRevoked(element);
            }
        }
        history.clear();
        history.addAll(loaded);
        subscribed = true;
    }

    /**
     * Applies one live change of the server: "published", "revoked", "updated" (element changed)
     * or "results" (votes counted; only the poll's own callback hears of it).
     */
    public void applyChange(String type, JsonObject data)
    {
        Callback c = callback;
        Element element = elements.get(data.get("id").getAsString());
        if ("published".equals(type))
        {
            element = put(data);
            if (!history.contains(element))
            {
                history.add(0, element);
            }
            if (c != null)
            {
                c.onElementPublished(element);
            }
        }
        else if (element == null)
        {
            return;
        }
        else if ("revoked".equals(type))
        {
            elements.remove(element.getId());
            history.remove(element);
            if (c != null)
            {
                c.onElementRevoked(element);
            }
        }
        else
        {
            element.update(data);
            if ("updated".equals(type) && c != null)
            {
                c.onElementUpdated(element);
            }
        }
    }

    private Element put(JsonObject json)
    {
        String elementId = json.get("id").getAsString();
        Element element = elements.get(elementId);
        if (element == null)
        {
            String kind = json.has("kind") ? json.get("kind").getAsString() : "data";
            element = "regular_poll".equals(kind) ? new RegularPoll() : "prediction".equals(kind) ? new Prediction()
                    : "trivia".equals(kind) ? new Trivia() : new Data();
            elements.put(elementId, element);
        }
        element.update(json);
        return element;
    }
}
