// Plain stand-in of the React Native host (not available on the JVM): an array passed from JS.
package com.facebook.react.bridge;

public interface ReadableArray
{
    int size();

    boolean getBoolean(int index);

    int getInt(int index);

    String getString(int index);

    ReadableArray getArray(int index);

    ReadableMap getMap(int index);
}
