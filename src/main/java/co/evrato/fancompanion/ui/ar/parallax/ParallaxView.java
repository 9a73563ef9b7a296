package co.evrato.fancompanion.ui.ar.parallax;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image layer that follows the device's tilt: the accelerometer's change since the listener was
 * registered, times the movement multiplier, is the layer's offset in pixels.
 */
public class ParallaxView extends AppCompatImageView implements SensorEventListener {

    public SensorManager sensorManager;

    public int minimumMovedPixelsToUpdate;

    public float movementMultiplier = 1f;

    /**
     * First reading after registering; null until it comes.
     */
    public float[] startTilt;

    public ParallaxView(Context context) {
        super(context);
    }

    public ParallaxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init() {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public void setMinimumMovedPixelsToUpdate(int minimumMovedPixelsToUpdate) {
        this.minimumMovedPixelsToUpdate = minimumMovedPixelsToUpdate;
    }

    public void setMovementMultiplier(float movementMultiplier) {
        this.movementMultiplier = movementMultiplier;
    }

    /**
     * Does nothing before init() or on a device without an accelerometer.
     */
    public void registerSensorListener() {
        if (sensorManager == null) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            startTilt = null;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unregisterSensorListener() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (startTilt == null) {
            startTilt = new float[] {event.values[0], event.values[1]};
            return;
        }
        // x grows as the right edge rises and y as the top rises, so the layer slides toward the
        // lower edge.
        float moveX = (startTilt[0] - event.values[0]) * movementMultiplier;
        float moveY = (event.values[1] - startTilt[1]) * movementMultiplier;
        if (Math.abs(moveX - getTranslationX()) >= minimumMovedPixelsToUpdate
                || Math.abs(moveY - getTranslationY()) >= minimumMovedPixelsToUpdate) {
            setTranslationX(moveX);
            setTranslationY(moveY);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
