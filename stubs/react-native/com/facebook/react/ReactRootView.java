// Plain stand-in of the React Native host (not available on the JVM): a view that keeps the
// component name and launch options it was started with until unmounted (nothing is rendered, there is no JS).
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout
{
    private String mJSModuleName;
    private Bundle mAppProperties;

    public ReactRootView(Context context)
    {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties)
    {
        mJSModuleName = moduleName;
        mAppProperties = initialProperties;
    }

    public void unmountReactApplication()
    {
        mJSModuleName = null;
        mAppProperties = null;
    }

    public String getJSModuleName()
    {
        return mJSModuleName;
    }

    public Bundle getAppProperties()
    {
        return mAppProperties;
    }
}
