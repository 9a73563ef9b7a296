package co.evrato.mercury.util;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Turns the device's rotation in degrees into a screen orientation and tells the listener each
 * time it changes, by the name of a ScreenOrientation value.
 */
public class OrientationManager extends OrientationEventListener {

    public enum ScreenOrientation {
        PORTRAIT, REVERSED_PORTRAIT, LANDSCAPE, REVERSED_LANDSCAPE
    }

    public final OrientationListener listener;
    public ScreenOrientation screenOrientation;

    public OrientationManager(Context context, int rate, OrientationListener listener) {
        super(context, rate);
        this.listener = listener;
    }

    /**
     * 0 degrees is the natural (portrait) position; 90 has the left side up, which shows reversed
     * landscape, and 270 has the right side up, which shows landscape.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        ScreenOrientation newOrientation;
        if (orientation >= 45 && orientation < 135) {
            newOrientation = ScreenOrientation.REVERSED_LANDSCAPE;
        } else if (orientation >= 135 && orientation < 225) {
            newOrientation = ScreenOrientation.REVERSED_PORTRAIT;
        } else if (orientation >= 225 && orientation < 315) {
            newOrientation = ScreenOrientation.LANDSCAPE;
        } else {
            newOrientation = ScreenOrientation.PORTRAIT;
        }
        if (newOrientation != screenOrientation) {
            screenOrientation = newOrientation;
            if (listener != null) {
                listener.onOrientationChange(newOrientation.name());
            }
        }
    }

    public interface OrientationListener {
        void onOrientationChange(String screenOrientation);
    }
}
