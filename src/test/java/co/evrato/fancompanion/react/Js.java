/*
 * Builds the maps and arrays that bridge methods receive from JS, and reads back the events the
 * app sent to JS from the log lines under the tag "RCTDeviceEventEmitter". Tests call a bridge
 * method with call(...) and then check emitted(...) for the event it should cause.
 */
package co.evrato.fancompanion.react;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** JS's side of the bridge in tests: the maps JS passes and the events it receives. */
final class Js
{
    private Js()
    {
    }

    /** {"is_live": live, "payload": [items]}. */
    static WritableMap call(boolean live, Object... payload)
    {
        WritableMap map = Arguments.createMap();
        map.putBoolean("is_live", live);
        map.putArray("payload", array(payload));
        return map;
    }

    static WritableArray array(Object... items)
    {
        WritableArray array = Arguments.createArray();
        for (Object item : items)
        {
            // Integers, arrays and maps are pushed as their own type, and anything else is cast to
            // String, so a Boolean or Double item would throw ClassCastException.
            if (item instanceof Integer)
            {
                array.pushInt((Integer) item);
            }
            else if (item instanceof ReadableArray)
            {
                array.pushArray((ReadableArray) item);
            }
            else if (item instanceof ReadableMap)
            {
                array.pushMap((ReadableMap) item);
            }
            else
            {
                array.pushString((String) item);
            }
        }
        return array;
    }

    static WritableMap map(String... keyValues)
    {
        WritableMap map = Arguments.createMap();
        // Arguments are read as key, value pairs: map("a", "1", "b", "2") gives {a: "1", b: "2"},
        // and an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2)
        {
            map.putString(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The data of each event of that name emitted to JS so far. */
    static List<String> emitted(String event)
    {
        List<String> data = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RCTDeviceEventEmitter"))
        {
            // The trailing space keeps "results" from matching an event such as "results-x"; the
            // line "voted {...}" for "voted" yields "{...}".
            if (item.msg.startsWith(event + " "))
            {
                data.add(item.msg.substring(event.length() + 1));
            }
        }
        return data;
    }
}
