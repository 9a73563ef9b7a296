// Plain stand-in of the React Native host (not available on the JVM): the React context native modules are built with.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext
{
    public ReactApplicationContext(Context context)
    {
        super(context);
    }
}
