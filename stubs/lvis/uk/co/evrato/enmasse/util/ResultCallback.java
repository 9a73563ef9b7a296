// Stand-in for the LViS SDK's result callback (not available): called on the client's worker thread.
package uk.co.evrato.enmasse.util;

public interface ResultCallback
{
    void onSuccess(Object result);

    void onFailure(String error);
}
