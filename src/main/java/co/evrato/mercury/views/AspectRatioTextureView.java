package co.evrato.mercury.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView whose height follows its measured width times the aspect ratio (height over
 * width); a ratio of 0 keeps the normal measuring.
 */
public class AspectRatioTextureView extends TextureView {

    public float aspectRatio;

    public AspectRatioTextureView(Context context) {
        super(context);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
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
