package co.evrato.fancompanion.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.evrato.fancompanion.R;

/**
 * Colors text and images with two-color linear gradients. Text gets a horizontal shader on its
 * paint that spans the measured text width. Images get a vertical gradient sized to the view's
 * content height. It is computed after layout and painted over the bitmap with SRC_ATOP, so only
 * opaque pixels are tinted, and the image is replaced by the new bitmap. The gold, purple and red
 * presets only choose the two colors.
 */
public class ShaderUtils {

    public static void applyShaderToImage(ImageView imageView, Shader shader) {
        paintShaderOnImage(imageView, shader);
    }

    public static void applyGoldGradientShader(final ImageView imageView) {
        int startColor = ContextCompat.getColor(imageView.getContext(), R.color.gradient_gold);
        int endColor   = ContextCompat.getColor(imageView.getContext(), R.color.white);

        applyVerticalGradientShader(imageView, startColor, endColor);
    }

    public static void applyGradientShader(TextView textView, int startColor, int endColor) {
        // The gradient runs from x 0 to the text's measured width, and CLAMP holds the end color
        // beyond it; text changed later keeps the old span.
        Shader textShader = new LinearGradient(0, 0, measureTextWidth(textView), 0,

                new int[]{
                        startColor,
                        endColor
                },
                new float[]{ 0, 1}, Shader.TileMode.CLAMP);

        textView.getPaint().setShader(textShader);
    }

    public static void applyPurpleGradientShader(final ImageView imageView) {
        int startColor = ContextCompat.getColor(imageView.getContext(), R.color.gradient_pink);
        int endColor   = ContextCompat.getColor(imageView.getContext(), R.color.gradient_blue2);

        applyVerticalGradientShader(imageView, startColor, endColor);
    }

    public static void applyRedGradientShader(final ImageView imageView) {
        int startColor = ContextCompat.getColor(imageView.getContext(), R.color.gradient_red_start);
        int endColor   = ContextCompat.getColor(imageView.getContext(), R.color.gradient_red_end);

        applyVerticalGradientShader(imageView, startColor, endColor);
    }

    public static void applyVerticalGradientShader(final ImageView imageView, final int startColor, final int endColor) {
        // Posting defers the work until the view has been laid out; before layout getHeight()
        // returns 0.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                // Content height without padding: a 300 px view with 10 px top and bottom padding
                // gives 280. The gradient covers the first 280 bitmap rows and is clamped below
                // them.
                int height = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();

                Shader shader = new LinearGradient(0, 0, 0, height,

                        new int[]{
                                startColor,
                                endColor,
                        }, // integers representing the colors

                        new float[]{ 0, 1}, // numbers from 0-1 that represent the percentage where the corresponding color should be fully used

                        Shader.TileMode.CLAMP);

                applyShaderToImage(imageView, shader);
            }
        });
    }

    public static void paintShaderOnImage(ImageView v, Shader shader) {
        // Only BitmapDrawable images are recolored; other drawables are left as they are.
        if (v.getDrawable() instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable)v.getDrawable()).getBitmap();
            // Draws onto a new ARGB_8888 bitmap of the same size, so the source bitmap's pixels
            // are left untouched.
            Bitmap bitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // SRC_ATOP paints the shader only where the source bitmap drawn just before it already
            // has alpha, so the image's shape and transparency are kept.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            paint.setShader(shader);
            canvas.drawBitmap(b, 0, 0, null);
            canvas.drawRect(0, 0, b.getWidth(), b.getHeight(), paint);
            v.setImageBitmap(bitmap);
        }
    }

    public static int measureTextWidth(TextView textView) {
        Rect bounds  = new Rect();
        String text  = textView.getText().toString();
        TextPaint p  = textView.getPaint();

        // Measures the bounds of the drawn glyphs rather than the advance width; empty text yields
        // 0.
        p.getTextBounds(text, 0, text.length(), bounds);

        return bounds.width();
    }
}
