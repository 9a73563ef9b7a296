// Plain stand-in of the React Native host (not available on the JVM): a native module JS reaches by name.
package com.facebook.react.bridge;

public interface NativeModule
{
    String getName();
}
