package co.evrato.mercury.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

import co.evrato.mercury.MLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FontTools {

    public static final String TAG = "FontTools";

    /**
     * Loaded typefaces by font name; a name whose asset is missing maps to null and is not tried
     * again.
     */
    public static final Map<String, Typeface> typefaces = new HashMap<>();

    /**
     * Sets the typeface from assets, looked up as the name itself ("fonts/a.ttf") and then under
     * "fonts/". A missing asset leaves the view's typeface as it is.
     */
    public static void setFont(Context context, TextView textView, String fontName) {
        if (textView == null || TextUtils.isEmpty(fontName)) {
            return;
        }
        Typeface typeface = getTypeface(context, fontName);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }

    public static synchronized Typeface getTypeface(Context context, String fontName) {
        if (typefaces.containsKey(fontName)) {
            return typefaces.get(fontName);
        }
        Typeface typeface = null;
        for (String path : new String[]{fontName, "fonts/" + fontName}) {
            try {
                context.getAssets().open(path).close();
                typeface = Typeface.createFromAsset(context.getAssets(), path);
                break;
            } catch (IOException | RuntimeException e) {
                // not at this path
            }
        }
        if (typeface == null) {
            MLog.e(TAG, "font not found in assets: " + fontName);
        }
        typefaces.put(fontName, typeface);
        return typeface;
    }
}
