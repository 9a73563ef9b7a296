/*
 * ViewPager that can switch to vertical paging and can have touch paging turned off. In vertical
 * mode, each touch event has its X and Y swapped and rescaled before the horizontal ViewPager
 * logic reads it. A page transformer cancels the horizontal slide and moves pages along Y instead.
 */
package co.evrato.mercury.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages can slide vertically and whose swiping can be switched off.
 */
public class VerticalViewPager extends ViewPager {

    public boolean vertical;
    public boolean pagingEnabled = true;

    public VerticalViewPager(Context context) {
        super(context);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Vertical pages are laid on top of each other and moved along Y, and swipes are read with X
     * and Y swapped.
     */
    public void setIsVertical(boolean vertical) {
        this.vertical = vertical;
        setPageTransformer(false, vertical ? new VerticalPageTransformer() : null);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) {
            // With paging off, touches are neither intercepted nor consumed here, so child views
            // still get them.
            return false;
        }
        if (!vertical) {
            return super.onInterceptTouchEvent(ev);
        }
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // The same event object goes on to the children, so its coordinates are swapped back after
        // interception; swapping twice restores the original values.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) {
            return false;
        }
        return super.onTouchEvent(vertical ? swapXY(ev) : ev);
    }

    public MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Each coordinate is scaled to the other axis: on a 1080x1920 view, (270, 1440) becomes
        // (810, 480). An upward swipe therefore reads as a leftward drag, which moves to the next
        // page.
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    public static class VerticalPageTransformer implements PageTransformer {
        @Override
        public void transformPage(@NonNull View page, float position) {
            if (position < -1 || position > 1) {
                // Pages more than one page away from the current one are hidden.
                page.setAlpha(0f);
            } else {
                page.setAlpha(1f);
                // TranslationX undoes ViewPager's horizontal offset so pages stay in place, and
                // TranslationY slides them: at position 0.5 a page sits half its height lower.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        }
    }
}
