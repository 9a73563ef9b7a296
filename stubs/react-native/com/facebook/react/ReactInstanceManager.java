// Plain stand-in of the React Native host (not available on the JVM): builds the React context and
// the packages' native modules (synchronously, there is no JS to load) and passes the host
// activity's lifecycle on to the context. Back goes straight to the default handler (no JS to consume it).
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.List;

public class ReactInstanceManager
{
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private volatile ReactContext mCurrentReactContext;
    private Activity mResumedActivity;
    private DefaultHardwareBackBtnHandler mBackBtnHandler;

    ReactInstanceManager(Application application, List<ReactPackage> packages)
    {
        mApplication = application;
        mPackages = packages;
    }

    public void createReactContextInBackground()
    {
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        for (ReactPackage reactPackage : mPackages)
        {
            reactPackage.createNativeModules(context);
            reactPackage.createViewManagers(context);
        }
        context.initialize();
        if (mResumedActivity != null)
        {
            context.onHostResume(mResumedActivity);
        }
        mCurrentReactContext = context;
    }

    public ReactContext getCurrentReactContext()
    {
        return mCurrentReactContext;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl)
    {
        mResumedActivity = activity;
        mBackBtnHandler = defaultBackButtonImpl;
        if (mCurrentReactContext != null)
        {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    public void onHostPause(Activity activity)
    {
        if (activity == mResumedActivity)
        {
            mBackBtnHandler = null;
        }
    }

    public void onHostDestroy(Activity activity)
    {
        if (activity == mResumedActivity)
        {
            mResumedActivity = null;
            mBackBtnHandler = null;
            if (mCurrentReactContext != null)
            {
                mCurrentReactContext.onHostDestroy();
            }
        }
    }

    public void onBackPressed()
    {
        if (mBackBtnHandler != null)
        {
            mBackBtnHandler.invokeDefaultOnBackPressed();
        }
    }
}
