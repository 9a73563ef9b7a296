package co.evrato.mercury.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its measured width times the aspect ratio (height over
 * width); a ratio of 0 keeps the normal measuring.
 */
public class SimpleAspectRatioImageView extends ImageView {

    public float aspectRatio;

    public SimpleAspectRatioImageView(Context context) {
        super(context);
    }

    public SimpleAspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, Math.round(width * aspectRatio));
        }
    }
}
