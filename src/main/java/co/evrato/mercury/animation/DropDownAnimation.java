/*
 * Animates a view's layout height linearly, from its height when the animation was built to a
 * target height, and requests a new layout on every frame.
 */
package co.evrato.mercury.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DropDownAnimation extends Animation
{
    public View view;
    public final int targetHeight;
    public final int startHeight;

    public DropDownAnimation(View view, int targetHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
        // The start height is read at construction, so building this before the view is laid out
        // gives a start of 0.
        this.startHeight = view.getHeight();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, start 100, target 300 and interpolatedTime 0.5 give 100 + 200 * 0.5 = 200;
        // the int cast drops any fraction.
        int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }
}
