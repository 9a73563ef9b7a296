// Plain stand-in of the Unity player (the Unity engine is not available on the JVM): an empty view
// whose lifecycle and input calls do nothing; UnitySendMessage logs what the app sends to Unity
// (tag "UnityPlayer", message "<gameObject>.<method> <message>").
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static final String TAG = "UnityPlayer";

    public UnityPlayer(Context context)
    {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.d(TAG, gameObject + "." + method + " " + message);
    }

    /** No engine consumes input. */
    public boolean injectEvent(InputEvent event)
    {
        return false;
    }

    public void configurationChanged(Configuration newConfig)
    {
    }

    public void windowFocusChanged(boolean hasFocus)
    {
    }

    public void pause()
    {
    }

    public void resume()
    {
    }

    public void lowMemory()
    {
    }

    public void quit()
    {
    }
}
