// Stand-in for the LViS client SDK core (not available): talks HTTP + JSON to the project host set
// by setProject (the LViS stub server, uk.co.evrato.lvis.server.LViSStubServer). While open it asks
// the server every second for the changes since the last one it saw and hands them to the
// LViSObserver and the events' callbacks. All requests and callbacks run one at a time on one
// worker thread; a failed request gives onScheduleReinit(backoff) and, once the server answers
// again, onInit(true).
package uk.co.evrato.lvis.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.enmasse.util.ResultCallback;
import uk.co.evrato.lvis.LViSObserver;
import uk.co.evrato.lvis.model.Event;

public class LViS
{
    public static final long POLL_MILLIS = 1000;
    public static final long MAX_BACKOFF_MILLIS = 16000;

    private static final LViS instance = new LViS();

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r ->
    {
        Thread thread = new Thread(r, "lvis-worker");
        thread.setDaemon(true);
        return thread;
    });
    private String cacheDir;
    private volatile String host;
    private volatile String uuid;
    private boolean wssSupport = true;
    private volatile boolean reloadEventsHistory = true;
    private volatile JsonObject assets = new JsonObject();

    // The open session, null when closed; a session's state is only touched on the worker.
    private volatile Session session;

    public static LViS getInstance()
    {
        return instance;
    }

    /**
     * Kept only: this client caches nothing on disk.
     */
    public void setCacheDir(String cacheDir)
    {
        this.cacheDir = cacheDir;
    }

    public void setProject(String host, String uuid)
    {
        this.host = host;
        this.uuid = uuid;
    }

    /**
     * The project host, null until setProject.
     */
    public String getProject()
    {
        return host;
    }

    public String getProjectUuid()
    {
        return uuid;
    }

    /**
     * Kept only: this client always polls over HTTP.
     */
    public void setWssSupport(boolean wssSupport)
    {
        this.wssSupport = wssSupport;
    }

    /**
     * When true, every subscribe and every reconnection loads the history again; else a subscribed
     * event keeps the history it has.
     */
    public void setReloadEventsHistorySupport(boolean reload)
    {
        reloadEventsHistory = reload;
    }

    /**
     * The project's assets as of the last loadSettings, e.g. "content-tracker" -> [{"data": URL}].
     */
    public JsonObject getAssets()
    {
        return assets;
    }

    public long getServerTime()
    {
        return Enmasse.getInstance().getServerTime();
    }

    /**
     * Gives the settings object (one child per locale code) to the callback.
     */
    public void loadSettings(final ResultCallback callback)
    {
        worker.execute(() ->
        {
            try
            {
                JsonObject answer = call("GET", "settings", null);
                assets = answer.getAsJsonObject("assets");
                callback.onSuccess(answer.getAsJsonObject("settings"));
            }
            catch (IOException e)
            {
                callback.onFailure(e.toString());
            }
        });
    }

    public List<Event> getAllEvents()
    {
        Session current = session;
        if (current == null)
        {
            return new ArrayList<>();
        }
        synchronized (current.events)
        {
            return new ArrayList<>(current.events);
        }
    }

    /**
     * Fills the event's history, then calls back with the event.
     */
    public void subscribe(final Event event, final ResultCallback callback)
    {
        worker.execute(() ->
        {
            try
            {
                if (reloadEventsHistory || !event.isSubscribed())
                {
                    event.loadHistory(call("GET", "events/" + event.getId() + "/history", null).getAsJsonArray("history"), false);
                }
                callback.onSuccess(event);
            }
            catch (IOException e)
            {
                callback.onFailure(e.toString());
            }
        });
    }

    /**
     * Starts a session: loads the events, calls onInit and follows the server's changes until
     * close. An open session is closed first.
     */
    public void open(LViSObserver observer)
    {
        final Session opened = new Session(observer);
        session = opened;
        worker.execute(() -> tick(opened));
    }

    /**
     * Ends the session; the client stays usable and a later open starts afresh.
     */
    public void close()
    {
        session = null;
    }

    /**
     * Runs a request to the project (path relative to <host>/projects/<uuid>/) on the worker and
     * gives the answer's JSON object to the callback.
     */
    public void request(final String method, final String path, final JsonObject body, final ResultCallback callback)
    {
        worker.execute(() ->
        {
            try
            {
                callback.onSuccess(call(method, path, body));
            }
            catch (IOException e)
            {
                callback.onFailure(e.toString());
            }
        });
    }

    private void tick(Session current)
    {
        if (current != session)
        {
            return;
        }
        long delay = POLL_MILLIS;
        try
        {
            if (current.connected)
            {
                poll(current);
            }
            else
            {
                init(current);
            }
        }
        catch (IOException e)
        {
            current.connected = false;
            current.backoff = Math.min(current.backoff == 0 ? POLL_MILLIS : current.backoff * 2, MAX_BACKOFF_MILLIS);
            delay = current.backoff;
            if (current == session)
            {
                current.observer.onScheduleReinit(current.backoff);
            }
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
        if (current == session)
        {
            worker.schedule(() -> tick(current), delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Loads the events; on a reinit, new events are published and subscribed histories reloaded.
     */
    private void init(Session current) throws IOException
    {
        JsonObject answer = call("GET", "events", null);
        List<Event> added = new ArrayList<>();
        for (JsonElement item : answer.getAsJsonArray("events"))
        {
            JsonObject json = item.getAsJsonObject();
            Event event = current.find(json.get("id").getAsString());
            if (event == null)
            {
                added.add(current.add(new Event(json)));
            }
            else
            {
                event.update(json);
                if (reloadEventsHistory && event.isSubscribed())
                {
                    event.loadHistory(call("GET", "events/" + event.getId() + "/history", null).getAsJsonArray("history"), true);
                }
            }
        }
        current.since = answer.get("seq").getAsLong();
        current.boot = answer.get("boot").getAsString();
        current.connected = true;
        current.backoff = 0;
        if (current != session)
        {
            return;
        }
        if (current.initialized)
        {
            for (Event event : added)
            {
                current.observer.onEventPublished(event);
            }
        }
        current.observer.onInit(current.initialized);
        current.initialized = true;
    }

    private void poll(Session current) throws IOException
    {
        JsonObject answer = call("GET", "changes?since=" + current.since, null);
        if (!answer.get("boot").getAsString().equals(current.boot))
        {
            // The server was restarted: its change numbers start again, so load everything anew.
            init(current);
            return;
        }
        for (JsonElement item : answer.getAsJsonArray("changes"))
        {
            if (current != session)
            {
                return;
            }
            JsonObject change = item.getAsJsonObject();
            String type = change.get("type").getAsString();
            current.since = change.get("seq").getAsLong();
            Event event = change.has("event") ? current.find(change.get("event").getAsString()) : null;
            if ("settings".equals(type))
            {
                current.observer.onSettingsChanged();
            }
            else if ("event".equals(type))
            {
                if (event == null)
                {
                    current.observer.onEventPublished(current.add(new Event(change.getAsJsonObject("data"))));
                }
            }
            else if (event != null)
            {
                event.applyChange(type, change.getAsJsonObject("data"));
            }
        }
    }

    private JsonObject call(String method, String path, JsonObject body) throws IOException
    {
        if (host == null)
        {
            throw new IOException("no project set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(host + "/projects/" + uuid + "/" + path).openConnection();
        try
        {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            if (body != null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            JsonObject answer;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
            {
                answer = JsonParser.parseReader(reader).getAsJsonObject();
            }
            catch (RuntimeException e)
            {
                // no body, or not a JSON object (e.g. an error page)
                throw new IOException("HTTP " + code, e);
            }
            if (code != 200)
            {
                throw new IOException("HTTP " + code + " " + answer);
            }
            if (answer.has("time"))
            {
                Enmasse.getInstance().setServerTime(answer.get("time").getAsLong());
            }
            return answer;
        }
        finally
        {
            connection.disconnect();
        }
    }

    private static class Session
    {
        final LViSObserver observer;
        final List<Event> events = new ArrayList<>();
        boolean connected;
        boolean initialized;
        long backoff;
        long since;
        String boot;

        Session(LViSObserver observer)
        {
            this.observer = observer;
        }

        Event find(String id)
        {
            synchronized (events)
            {
                for (Event event : events)
                {
                    if (event.getId().equals(id))
                    {
                        return event;
                    }
                }
            }
            return null;
        }

        Event add(Event event)
        {
            synchronized (events)
            {
                events.add(event);
            }
            return event;
        }
    }
}
