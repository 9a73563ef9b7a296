/*
 * Feeds accelerometer readings to the home screen through Robolectric's shadow sensor manager. It
 * checks that each turn reaches React as one orientation-changed event, read back from the log
 * under the RCTDeviceEventEmitter tag. It also checks that a reading sent after the activity is
 * destroyed adds no event.
 */
package co.evrato.fancompanion.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.evrato.fancompanion.TestApp;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest
{
    @Rule
    public final TestRule app = TestApp.rule();

    @Test
    public void turningTheDeviceTellsReact()
    {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is registered before the home screen starts, so it is already present when
        // the activity starts.
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<HomeActivity> controller = TestApp.startHome();
        // Clears whatever startup logged, so the list built below holds only what the two readings
        // cause.
        ShadowLog.clear();
        // gravity along x: the right side is up (270 degrees); along y: upright
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RCTDeviceEventEmitter"))
        {
            events.add(item.msg);
        }
        // Exactly two entries: one event per reading, in the order the readings were sent.
        assertEquals(Arrays.asList("orientation-changed {\"payload\":\"LANDSCAPE\"}", "orientation-changed {\"payload\":\"PORTRAIT\"}"), events);

        // Once the screen is gone, turning tells nothing more.
        controller.pause().stop().destroy();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
        // The log was not cleared after the check above, so a count still at 2 means the third
        // reading emitted nothing.
        assertEquals(2, ShadowLog.getLogsForTag("RCTDeviceEventEmitter").size());
    }
}
