// Plain stand-in of the React Native host (not available on the JVM): an array built for or by JS.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray
{
    void pushNull();

    void pushBoolean(boolean value);

    void pushInt(int value);

    void pushString(String value);

    void pushArray(ReadableArray value);

    void pushMap(ReadableMap value);
}
