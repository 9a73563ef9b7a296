// Plain stand-in of the React Native host (not available on the JVM): the React context; active once
// the instance manager has built its modules, its current activity is the resumed host activity, and
// getJSModule gives the JS module stand-in (e.g. RCTDeviceEventEmitter, which logs).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;

public class ReactContext extends ContextWrapper
{
    private volatile boolean mActive;
    private WeakReference<Activity> mCurrentActivity;

    public ReactContext(Context base)
    {
        super(base);
    }

    public void initialize()
    {
        mActive = true;
    }

    public boolean hasActiveCatalystInstance()
    {
        return mActive;
    }

    public <T> T getJSModule(Class<T> jsInterface)
    {
        try
        {
            return jsInterface.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("No JS module " + jsInterface.getName(), e);
        }
    }

    public Activity getCurrentActivity()
    {
        return mCurrentActivity == null ? null : mCurrentActivity.get();
    }

    public void onHostResume(Activity activity)
    {
        mCurrentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy()
    {
        mCurrentActivity = null;
    }
}
