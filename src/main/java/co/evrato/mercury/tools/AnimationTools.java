package co.evrato.mercury.tools;

import android.view.View;

public class AnimationTools {

    public static final long DURATION_MILLIS = 300;

    /**
     * Fades the view in (made visible first) or out (gone at the end); a new call cancels a fade
     * still running.
     */
    public static void changeVisibilityWithAlpha(final View view, boolean visible) {
        view.animate().cancel();
        if (visible) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(1f).setDuration(DURATION_MILLIS);
        } else {
            view.animate().alpha(0f).setDuration(DURATION_MILLIS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            });
        }
    }
}
