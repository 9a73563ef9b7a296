// Plain stand-in of the React Native host (not available on the JVM): makes the maps and arrays passed to and from JS.
package com.facebook.react.bridge;

public class Arguments
{
    public static WritableMap createMap()
    {
        return new ReadableNativeMap();
    }

    public static WritableArray createArray()
    {
        return new ReadableNativeArray();
    }
}
