// Plain stand-in of the React Native host (not available on the JVM): the map JS hands to native
// methods, a plain HashMap holder (also writable, so JS's part - a test or run - can build one).
// A missing key reads as null; reading it as a primitive throws.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class ReadableNativeMap implements WritableMap
{
    private final HashMap<String, Object> mValues = new HashMap<>();

    @Override
    public boolean hasKey(String name)
    {
        return mValues.containsKey(name);
    }

    @Override
    public boolean getBoolean(String name)
    {
        return (Boolean) mValues.get(name);
    }

    @Override
    public int getInt(String name)
    {
        return ((Number) mValues.get(name)).intValue();
    }

    @Override
    public String getString(String name)
    {
        return (String) mValues.get(name);
    }

    @Override
    public ReadableArray getArray(String name)
    {
        return (ReadableArray) mValues.get(name);
    }

    @Override
    public ReadableMap getMap(String name)
    {
        return (ReadableMap) mValues.get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap()
    {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : mValues.entrySet())
        {
            map.put(entry.getKey(), toJava(entry.getValue()));
        }
        return map;
    }

    /** Nested maps and arrays become HashMap and ArrayList. */
    static Object toJava(Object value)
    {
        if (value instanceof ReadableMap)
        {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof ReadableNativeArray)
        {
            return ((ReadableNativeArray) value).toArrayList();
        }
        return value;
    }

    @Override
    public void putBoolean(String key, boolean value)
    {
        mValues.put(key, value);
    }

    @Override
    public void putInt(String key, int value)
    {
        mValues.put(key, value);
    }

    @Override
    public void putString(String key, String value)
    {
        mValues.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value)
    {
        mValues.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value)
    {
        mValues.put(key, value);
    }

    @Override
    public String toString()
    {
        return mValues.toString();
    }
}
