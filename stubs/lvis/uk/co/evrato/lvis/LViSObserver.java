// Stand-in for the LViS SDK's session observer (not available): called on the client's worker thread.
package uk.co.evrato.lvis;

import uk.co.evrato.enmasse.model.Message;
import uk.co.evrato.lvis.model.Event;

public interface LViSObserver
{
    /**
     * @param wasInitialized false for the first init of a session, true after a reconnection.
     */
    void onInit(boolean wasInitialized);

    void onSettingsChanged();

    void onScheduleReinit(long backoffMillis);

    void onMessageReceived(Message message);

    void onEventPublished(Event event);
}
