// Stand-in for the LViS SDK's regular poll (not available): a poll (content type poll, quiz or
// swingometer) that tells one registered callback about the user's vote, new results and its stop.
package uk.co.evrato.lvis.model.elements;

import uk.co.evrato.lvis.model.elements.base.BasePoll;

public class RegularPoll extends BasePoll
{
    public enum State
    {
        Stopped
    }

    public interface Callback
    {
        void onVote();

        void onResults();

        void onStateChanged(State state);
    }

    private volatile Callback callback;

    /**
     * Replaces the callback; null unregisters.
     */
    public void registerCallback(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onVoted()
    {
        Callback c = callback;
        if (c != null)
        {
            c.onVote();
        }
    }

    @Override
    protected void onResultsChanged()
    {
        Callback c = callback;
        if (c != null)
        {
            c.onResults();
        }
    }

    @Override
    protected void onStopped()
    {
        Callback c = callback;
        if (c != null)
        {
            c.onStateChanged(State.Stopped);
        }
    }
}
