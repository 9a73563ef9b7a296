// Plain stand-in of the React Native host (not available on the JVM): base of native modules that use the React context.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule
{
    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext)
    {
        mReactApplicationContext = reactContext;
    }

    public final ReactApplicationContext getReactApplicationContext()
    {
        return mReactApplicationContext;
    }

    public final Activity getCurrentActivity()
    {
        return mReactApplicationContext.getCurrentActivity();
    }
}
