// Stand-in for the LViS server (not available): a small HTTP server (com.sun.net.httpserver) for
// one project loaded from sample-project.json. It serves the app config, the project's settings and
// assets, events with their element histories, the live changes since a number, votes with results
// computed from them and the content tracker's view counts, all kept in memory. Admin calls play the
// producer. Run: java ... uk.co.evrato.lvis.server.LViSStubServer [port] (0 or none = any free port).
package uk.co.evrato.lvis.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class LViSStubServer
{
    public final int port;
    /**
     * Base URL, e.g. http://127.0.0.1:8080; the config is at url + "/config.json".
     */
    public final String url;

    private final HttpServer http;
    private final String boot = UUID.randomUUID().toString();
    private final JsonObject project;
    private final List<JsonObject> changes = new ArrayList<>();
    private final Map<String, long[]> tallies = new HashMap<>();
    private final Map<String, Integer> views = new HashMap<>();
    private int nextId;

    private LViSStubServer(int port) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = http.getAddress().getPort();
        url = "http://127.0.0.1:" + this.port;
        String text;
        try (InputStream in = LViSStubServer.class.getResourceAsStream("sample-project.json"))
        {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // "{now}", "{now-3600}", "{now+60}" become epoch seconds; "{host}" becomes this server's URL.
        long now = System.currentTimeMillis() / 1000;
        Matcher matcher = Pattern.compile("\"\\{now([+-]\\d+)?\\}\"").matcher(text);
        StringBuilder resolved = new StringBuilder();
        while (matcher.find())
        {
            matcher.appendReplacement(resolved, String.valueOf(now + (matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1)))));
        }
        matcher.appendTail(resolved);
        project = JsonParser.parseString(resolved.toString().replace("{host}", url)).getAsJsonObject();
        http.createContext("/", this::handle);
    }

    public static LViSStubServer start(int port) throws IOException
    {
        LViSStubServer server = new LViSStubServer(port);
        server.http.start();
        return server;
    }

    public void stop()
    {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        LViSStubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url);
    }

    /**
     * Views posted to the content tracker for <type>/<id>.
     */
    public synchronized int views(String type, String id)
    {
        return views.getOrDefault(type + "/" + id, 0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String type = "application/json";
        int code = 200;
        byte[] answer;
        try
        {
            if (path.startsWith("/img/"))
            {
                type = "image/png";
                answer = image(path);
            }
            else if (path.startsWith("/web/"))
            {
                type = "text/html";
                answer = ("<html><body><h1>" + path.substring(5) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            }
            else
            {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = call(path + (query == null ? "" : "?" + query), body).getBytes(StandardCharsets.UTF_8);
            }
        }
        catch (RuntimeException e)
        {
            code = e instanceof Failure ? ((Failure) e).code : 400;
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e.getMessage()));
            answer = error.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * Answers one JSON call (the HTTP method does not matter); a run or test may also call it
     * directly. Throws Failure (with an HTTP code) for an unknown path, event or element.
     */
    public synchronized String call(String pathAndQuery, String body)
    {
        String[] split = pathAndQuery.split("\\?", 2);
        String[] path = split[0].split("/");
        JsonObject in = body == null || body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        JsonObject out = new JsonObject();
        if (split[0].equals("/config.json"))
        {
            JsonObject entry = new JsonObject();
            entry.add("name", project.get("name"));
            entry.add("uuid", project.get("uuid"));
            entry.addProperty("host", url);
            JsonArray projects = new JsonArray();
            projects.add(entry);
            JsonObject lvis = new JsonObject();
            lvis.add("projects", projects);
            out.add("lvis", lvis);
            return out.toString();
        }
        out.addProperty("time", System.currentTimeMillis());
        String area = path.length > 2 ? path[1] : "";
        String what = path.length > 3 ? path[3] : "";
        if (area.equals("projects") && !path[2].equals(project.get("uuid").getAsString()))
        {
            throw new Failure(404, "no project " + path[2]);
        }
        if (area.equals("projects") && what.equals("settings"))
        {
            out.add("settings", project.get("settings"));
            JsonObject tracker = new JsonObject();
            tracker.addProperty("data", url + "/tracker");
            JsonArray trackers = new JsonArray();
            trackers.add(tracker);
            JsonObject assets = new JsonObject();
            assets.add("content-tracker", trackers);
            out.add("assets", assets);
        }
        else if (area.equals("projects") && what.equals("events") && path.length == 4)
        {
            JsonArray list = new JsonArray();
            for (JsonElement event : events())
            {
                list.add(withoutHistory(event.getAsJsonObject()));
            }
            out.add("events", list);
            out.addProperty("boot", boot);
            out.addProperty("seq", changes.size());
        }
        else if (area.equals("projects") && what.equals("events") && path.length == 6 && path[5].equals("history"))
        {
            JsonArray list = new JsonArray();
            for (JsonElement element : event(path[4]).getAsJsonArray("history"))
            {
                list.add(render(element.getAsJsonObject()));
            }
            out.add("history", list);
        }
        else if (area.equals("projects") && what.equals("changes"))
        {
            int since = Integer.parseInt(split.length > 1 ? split[1].replaceAll(".*since=(\\d+).*", "$1") : "0");
            JsonArray list = new JsonArray();
            for (int i = Math.min(Math.max(since, 0), changes.size()); i < changes.size(); i++)
            {
                list.add(changes.get(i));
            }
            out.add("changes", list);
            out.addProperty("boot", boot);
            out.addProperty("seq", changes.size());
        }
        else if (area.equals("projects") && what.equals("elements") && path.length == 6 && path[5].equals("vote"))
        {
            out.add("element", vote(path[4], in));
        }
        else if (area.equals("tracker") && path.length == 5 && path[4].equals("view"))
        {
            String key = path[2] + "/" + path[3];
            views.merge(key, 1, Integer::sum);
            out.addProperty("views", views.get(key));
        }
        else if (area.equals("admin"))
        {
            admin(path[2], in, out);
        }
        else
        {
            throw new Failure(404, "no such call " + split[0]);
        }
        return out.toString();
    }

    /**
     * /admin/publish {"event", "element"}, /admin/revoke {"element": id}, /admin/update {"element":
     * fields with id}, /admin/stop-poll {"element": id}, /admin/settings {locale: {key: value}},
     * /admin/event {event fields}, /admin/views.
     */
    private void admin(String action, JsonObject in, JsonObject out)
    {
        if (action.equals("publish"))
        {
            JsonObject element = in.getAsJsonObject("element");
            String eventId = in.get("event").getAsString();
            if (!element.has("id"))
            {
                element.addProperty("id", "published-" + ++nextId);
            }
            if (!element.has("published_at"))
            {
                element.addProperty("published_at", System.currentTimeMillis() / 1000);
            }
            if (find(element.get("id").getAsString()) != null)
            {
                throw new Failure(409, "element exists " + element.get("id"));
            }
            event(eventId).getAsJsonArray("history").add(element);
            out.add("element", change("published", eventId, render(element)));
        }
        else if (action.equals("revoke"))
        {
            JsonObject[] found = element(in.get("element").getAsString());
            found[0].getAsJsonArray("history").remove(found[1]);
            out.add("element", change("revoked", found[0].get("id").getAsString(), render(found[1])));
        }
        else if (action.equals("update") || action.equals("stop-poll"))
        {
            JsonObject fields = action.equals("update") ? in.getAsJsonObject("element") : new JsonObject();
            JsonObject[] found = element(action.equals("update") ? fields.get("id").getAsString() : in.get("element").getAsString());
            if (action.equals("stop-poll"))
            {
                fields.addProperty("stopped", true);
            }
            merge(found[1], fields);
            out.add("element", change("updated", found[0].get("id").getAsString(), render(found[1])));
        }
        else if (action.equals("settings"))
        {
            merge(project.getAsJsonObject("settings"), in);
            change("settings", null, null);
            out.add("settings", project.get("settings"));
        }
        else if (action.equals("event"))
        {
            if (!in.has("id"))
            {
                in.addProperty("id", "event-" + ++nextId);
            }
            if (!in.has("start_at"))
            {
                in.addProperty("start_at", System.currentTimeMillis() / 1000);
            }
            if (!in.has("history"))
            {
                in.add("history", new JsonArray());
            }
            events().add(in);
            out.add("event", change("event", in.get("id").getAsString(), withoutHistory(in)));
        }
        else if (action.equals("views"))
        {
            for (Map.Entry<String, Integer> entry : views.entrySet())
            {
                out.addProperty(entry.getKey(), entry.getValue());
            }
        }
        else
        {
            throw new Failure(404, "no admin call " + action);
        }
    }

    /**
     * Adds votes[i] (1 when missing) to option indexes[i] and returns the poll with its results.
     */
    private JsonObject vote(String id, JsonObject in)
    {
        JsonObject[] found = element(id);
        JsonObject poll = found[1];
        if (!poll.has("options"))
        {
            throw new Failure(400, "not a poll " + id);
        }
        if (poll.has("stopped") && poll.get("stopped").getAsBoolean())
        {
            throw new Failure(409, "poll stopped " + id);
        }
        int size = poll.getAsJsonArray("options").size();
        JsonArray indexes = in.getAsJsonArray("indexes");
        JsonArray votes = in.has("votes") ? in.getAsJsonArray("votes") : new JsonArray();
        long[] added = new long[size];
        for (int i = 0; i < indexes.size(); i++)
        {
            int index = indexes.get(i).getAsInt();
            if (index < 0 || index >= size)
            {
                throw new Failure(400, "no option " + index);
            }
            added[index] += i < votes.size() ? votes.get(i).getAsLong() : 1;
        }
        long[] tally = tallies.computeIfAbsent(id, k -> new long[size]);
        for (int i = 0; i < size; i++)
        {
            tally[i] += added[i];
        }
        return change("results", found[0].get("id").getAsString(), render(poll));
    }

    /**
     * A copy of the stored element with "results" (votes and percent per option) once it has votes.
     */
    private JsonObject render(JsonObject element)
    {
        JsonObject copy = element.deepCopy();
        long[] tally = tallies.get(element.get("id").getAsString());
        if (tally != null)
        {
            long total = 0;
            for (long count : tally)
            {
                total += count;
            }
            JsonArray results = new JsonArray();
            for (long count : tally)
            {
                JsonObject result = new JsonObject();
                result.addProperty("votes", count);
                result.addProperty("percent", total == 0 ? 0 : Math.round(100.0 * count / total));
                results.add(result);
            }
            copy.add("results", results);
        }
        return copy;
    }

    private JsonObject change(String type, String eventId, JsonObject data)
    {
        JsonObject change = new JsonObject();
        change.addProperty("seq", changes.size() + 1);
        change.addProperty("type", type);
        if (eventId != null)
        {
            change.addProperty("event", eventId);
            change.add("data", data);
        }
        changes.add(change);
        return data;
    }

    /**
     * Sets each field; an object field is merged into the object already there.
     */
    private static void merge(JsonObject target, JsonObject fields)
    {
        for (Map.Entry<String, JsonElement> entry : fields.entrySet())
        {
            JsonElement old = target.get(entry.getKey());
            if (old != null && old.isJsonObject() && entry.getValue().isJsonObject())
            {
                merge(old.getAsJsonObject(), entry.getValue().getAsJsonObject());
            }
            else
            {
                target.add(entry.getKey(), entry.getValue());
            }
        }
    }

    private JsonArray events()
    {
        return project.getAsJsonArray("events");
    }

    private JsonObject event(String id)
    {
        for (JsonElement event : events())
        {
            if (event.getAsJsonObject().get("id").getAsString().equals(id))
            {
                return event.getAsJsonObject();
            }
        }
        throw new Failure(404, "no event " + id);
    }

    /**
     * {event, element} for the element id, or null.
     */
    private JsonObject[] find(String id)
    {
        for (JsonElement event : events())
        {
            for (JsonElement element : event.getAsJsonObject().getAsJsonArray("history"))
            {
                if (element.getAsJsonObject().get("id").getAsString().equals(id))
                {
                    return new JsonObject[]{event.getAsJsonObject(), element.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    private JsonObject[] element(String id)
    {
        JsonObject[] found = find(id);
        if (found == null)
        {
            throw new Failure(404, "no element " + id);
        }
        return found;
    }

    private static JsonObject withoutHistory(JsonObject event)
    {
        JsonObject copy = event.deepCopy();
        copy.remove("history");
        return copy;
    }

    /**
     * A 16x16 PNG of one colour taken from the path, so every image URL of the sample loads.
     */
    private static byte[] image(String path) throws IOException
    {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++)
        {
            for (int y = 0; y < 16; y++)
            {
                image.setRGB(x, y, new Color(path.hashCode() | 0x404040).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static class Failure extends RuntimeException
    {
        public final int code;

        public Failure(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }
}
