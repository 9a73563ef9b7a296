// Plain stand-in of the React Native host (not available on the JVM): the device event emitter that
// carries events to JS. There is no JS, so emit logs them (tag "RCTDeviceEventEmitter", message
// "<event name> <data>") and keeps nothing.
package com.facebook.react.modules.core;

import android.util.Log;

public class DeviceEventManagerModule
{
    public static class RCTDeviceEventEmitter
    {
        public static final String TAG = "RCTDeviceEventEmitter";

        public void emit(String eventName, Object data)
        {
            Log.d(TAG, eventName + " " + data);
        }
    }
}
