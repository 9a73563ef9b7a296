// Plain stand-in of the React Native host (not available on the JVM): the array JS hands to native
// methods, a plain ArrayList holder (also writable, so JS's part - a test or run - can build one).
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Values are held in a plain Java ArrayList, and this class also takes the push methods of
 * WritableArray, unlike React Native, where ReadableNativeArray is read-only and
 * WritableNativeArray adds the push methods.
 */
public class ReadableNativeArray implements WritableArray
{
    private final ArrayList<Object> mValues = new ArrayList<>();

    @Override
    public int size()
    {
        return mValues.size();
    }

    @Override
    public boolean getBoolean(int index)
    {
        return (Boolean) mValues.get(index);
    }

    @Override
    public int getInt(int index)
    {
        return ((Number) mValues.get(index)).intValue();
    }

    @Override
    public String getString(int index)
    {
        return (String) mValues.get(index);
    }

    @Override
    public ReadableArray getArray(int index)
    {
        return (ReadableArray) mValues.get(index);
    }

    @Override
    public ReadableMap getMap(int index)
    {
        return (ReadableMap) mValues.get(index);
    }

    public ArrayList<Object> toArrayList()
    {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : mValues)
        {
            list.add(ReadableNativeMap.toJava(value));
        }
        return list;
    }

    @Override
    public void pushNull()
    {
        mValues.add(null);
    }

    @Override
    public void pushBoolean(boolean value)
    {
        mValues.add(value);
    }

    @Override
    public void pushInt(int value)
    {
        mValues.add(value);
    }

    @Override
    public void pushString(String value)
    {
        mValues.add(value);
    }

    @Override
    public void pushArray(ReadableArray value)
    {
        mValues.add(value);
    }

    @Override
    public void pushMap(ReadableMap value)
    {
        mValues.add(value);
    }

    @Override
    public String toString()
    {
        return mValues.toString();
    }
}
