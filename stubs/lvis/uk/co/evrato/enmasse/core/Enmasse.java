// Stand-in for the Enmasse client core of the LViS SDK (not available): one session id per process,
// the server clock (kept from the "time" of the LViS stub server's answers) and the shared Gson.
package uk.co.evrato.enmasse.core;

import com.google.gson.Gson;

import java.util.UUID;

public class Enmasse
{
    private static final Enmasse instance = new Enmasse();
    private static final Gson gson = new Gson();

    private final String sessionId = UUID.randomUUID().toString();
    private volatile long offsetMillis;

    public static Enmasse getInstance()
    {
        return instance;
    }

    public static Gson getGson()
    {
        return gson;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    /**
     * Server time in milliseconds: local time plus the offset seen at the last server answer.
     */
    public long getServerTime()
    {
        return System.currentTimeMillis() + offsetMillis;
    }

    public void setServerTime(long serverMillis)
    {
        offsetMillis = serverMillis - System.currentTimeMillis();
    }
}
