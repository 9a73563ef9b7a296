/*
 * Collapses a view's height to zero when content scrolls forward and restores its original height
 * when scrolling settles. Collapse and expand share a single ValueAnimator, and each installs its
 * own update listener. Each does nothing while the animator is running, so a request that arrives
 * mid-animation is dropped rather than reversed. Callers pass scroll deltas to animate and scroll
 * state changes to onScrollStateChanged.
 */
package co.evrato.mercury.animation;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

public class HideOnScrollAnimation {

    @NonNull
    public final ValueAnimator animator = ValueAnimator.ofInt(0, 1);
    public final int originalHeight;
    @NonNull
    public View view;

    public HideOnScrollAnimation(@NonNull View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Stores the layout parameter value, not the measured height; expand animates back toward
        // this value.
        this.originalHeight = params.height;
        this.view = view;
    }

    public void animate(int dy) {
        // A dy of zero or less does nothing here; expanding is driven by onScrollStateChanged
        // instead.
        if (dy > 0) {
            collapse();
        }
    }

    public final void collapse() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!animator.isRunning()) {
            animator.setIntValues(params.height, 0);
            animator.setDuration(300);
            // Clears the earlier listener so the collapse and expand listeners never both write
            // the height.
            animator.removeAllUpdateListeners();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = (Integer) valueAnimator.getAnimatedValue();
                    view.setLayoutParams(params);
                }
            });
            animator.start();
        }
    }

    public final void expand() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!animator.isRunning()) {
            animator.setIntValues(params.height, originalHeight);
            animator.setDuration(300);
            animator.removeAllUpdateListeners();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = (Integer) valueAnimator.getAnimatedValue();
                    view.setLayoutParams(params);
                }
            });
            animator.start();
        }
    }

    public void onScrollStateChanged(int newState, int totalScroll) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Acts only when the view is fully collapsed; a partly hidden view is left as it is.
        if (params.height != 0) return;

        // 0 is the idle scroll state
        if (newState == 0) {
            expand();
        } else if (newState == -1 && totalScroll == 0) {
            expand();
        }
    }
}
