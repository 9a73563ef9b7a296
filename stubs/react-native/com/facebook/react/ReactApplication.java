// Plain stand-in of the React Native host (not available on the JVM): the Application that owns the host.
package com.facebook.react;

public interface ReactApplication
{
    ReactNativeHost getReactNativeHost();
}
