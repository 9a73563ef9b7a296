// Plain stand-in of the React Native host (not available on the JVM): holds the one
// ReactInstanceManager of the Application; the getters are the app's settings (no JS is loaded).
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost
{
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application)
    {
        mApplication = application;
    }

    public ReactInstanceManager getReactInstanceManager()
    {
        if (mReactInstanceManager == null)
        {
            mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
        }
        return mReactInstanceManager;
    }

    public boolean hasInstance()
    {
        return mReactInstanceManager != null;
    }

    public abstract boolean getUseDeveloperSupport();

    public abstract List<ReactPackage> getPackages();

    public abstract String getJSMainModuleName();

    public abstract String getBundleAssetName();
}
