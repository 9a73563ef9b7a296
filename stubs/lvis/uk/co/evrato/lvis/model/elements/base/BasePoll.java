// Stand-in for the LViS SDK's poll base (not available): question, options, results computed by
// the LViS stub server, stopped state and the user's vote, which is posted to the server.
package uk.co.evrato.lvis.model.elements.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.enmasse.util.ResultCallback;
import uk.co.evrato.lvis.core.LViS;

public abstract class BasePoll extends Frame
{
    protected JsonElement question = new JsonObject();
    protected JsonArray options = new JsonArray();
    protected String revealResultsMode;
    protected JsonArray results;
    protected boolean stopped;
    protected int[] userVote;

    public JsonElement getQuestion()
    {
        return question;
    }

    public JsonArray getOptions()
    {
        return options;
    }

    public String getRevealResultsMode()
    {
        return revealResultsMode;
    }

    /**
     * One {"votes", "percent"} object per option; null until the server has counted a vote.
     */
    public JsonArray getResults()
    {
        return results;
    }

    public boolean hasResults()
    {
        return results != null;
    }

    public int[] getUserVote()
    {
        return userVote;
    }

    public boolean hasUserVoted()
    {
        return userVote != null;
    }

    public boolean isStopped()
    {
        return stopped;
    }

    /**
     * Posts votes[i] for option indexes[i] (a missing weight counts 1). On the server's answer the
     * vote is kept, then the new results are taken. A refused vote (stopped poll) changes nothing.
     */
    public void vote(final int[] indexes, int[] votes)
    {
        JsonObject body = new JsonObject();
        body.addProperty("session", Enmasse.getInstance().getSessionId());
        body.add("indexes", Enmasse.getGson().toJsonTree(indexes));
        body.add("votes", Enmasse.getGson().toJsonTree(votes));
        LViS.getInstance().request("POST", "elements/" + id + "/vote", body, new ResultCallback()
        {
            @Override
            public void onSuccess(Object result)
            {
                userVote = indexes;
                onVoted();
                update(((JsonObject) result).getAsJsonObject("element"));
            }

            @Override
            public void onFailure(String error)
            {
            }
        });
    }

    @Override
    public void update(JsonObject json)
    {
        super.update(json);
        JsonArray oldResults = results;
        boolean wasStopped = stopped;
        question = json.has("question") ? json.get("question") : new JsonObject();
        options = json.has("options") ? json.getAsJsonArray("options") : new JsonArray();
        revealResultsMode = json.has("reveal_results_mode") ? json.get("reveal_results_mode").getAsString() : null;
        results = json.has("results") ? json.getAsJsonArray("results") : null;
        stopped = json.has("stopped") && json.get("stopped").getAsBoolean();
        if (results != null && !results.equals(oldResults))
        {
            onResultsChanged();
        }
        if (stopped && !wasStopped)
        {
            onStopped();
        }
    }

    protected void onVoted()
    {
    }

    protected void onResultsChanged()
    {
    }

    protected void onStopped()
    {
    }
}
