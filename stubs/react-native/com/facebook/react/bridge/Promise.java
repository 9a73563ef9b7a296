// Plain stand-in of the React Native host (not available on the JVM): the promise a native method settles for JS.
package com.facebook.react.bridge;

public interface Promise
{
    void resolve(Object value);
}
