// Plain stand-in of Google VR's video widget listener (the VR renderer is not available on the JVM).
package com.google.vr.sdk.widgets.video;

public class VrVideoEventListener
{
    public void onClick()
    {
    }

    public void onLoadSuccess()
    {
    }

    public void onLoadError(String errorMessage)
    {
    }

    public void onCompletion()
    {
    }
}
