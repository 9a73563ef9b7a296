// Stand-in for the Enmasse message type of the LViS SDK (not available). The app only names it in
// LViSObserver.onMessageReceived and reads nothing from it; the stub server sends no messages.
package uk.co.evrato.enmasse.model;

public class Message
{
}
