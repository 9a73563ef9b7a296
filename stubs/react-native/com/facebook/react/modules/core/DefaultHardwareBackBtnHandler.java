// Plain stand-in of the React Native host (not available on the JVM): handles back when JS does not.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler
{
    void invokeDefaultOnBackPressed();
}
