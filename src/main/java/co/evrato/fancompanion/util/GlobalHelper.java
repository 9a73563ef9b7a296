/*
 * Sizing and styling helpers for dialogs, menus, panels and titles, based on screen metrics and
 * resources. fixDialogWidth uses the static RMApplication.isTablet flag, while isTablet(Context)
 * reads the isTablet boolean resource.
 */
package co.evrato.fancompanion.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.mercury.tools.DeviceTools;

public class GlobalHelper {
    /**
     * Tablets get a fixed dimension width; phones get 87% of the screen width, truncated to an
     * int, so 1080 px gives 939. The current height is kept. The dialog must already have a
     * window, so this is called after create/show.
     */
    public static void fixDialogWidth(Context context, AlertDialog dialog) {
        int dialogWidth;

        if(RMApplication.isTablet) {
            dialogWidth = context.getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width);
        } else {
            DisplayMetrics dm = DeviceTools.getDeviceMetrics(context);
            dialogWidth = (int) (dm.widthPixels * 0.87);
        }
        dialog.getWindow().setLayout(dialogWidth, dialog.getWindow().getAttributes().height);
        // A transparent window background lets the layout's own background and shape show through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if(RMApplication.isTablet) {
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();

            // Moves the window along x by half the tab text image width, added to its current
            // offset.
            layoutParams.x += context.getResources().getDimensionPixelSize(R.dimen.tablet_tab_text_image_width) / 2;

            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    public static int getPhoneMoreMenuHeight(Activity activity, int menuItemsCount) {
        float itemHeight = 30.0F;

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // A quarter-ish slice of screen height plus 30 dp per item; for example 1920 px high, 3
        // items and a 3x density gives 1920/4.4 = 436.36 plus 270, truncated to 706.
        return (int) (metrics.heightPixels / 4.4 + menuItemsCount * DeviceTools.dpToPx(itemHeight));
    }

    public static int getTabletLeftPanelWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Multiplies before dividing in int arithmetic: 1080 * 4 = 4320, / 11 = 392.
        return metrics.widthPixels * 4 / 11;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public static void stylizeDialogTitle(Context context, TextView title) {
        int startColor = ContextCompat.getColor(context, R.color.gradient_red_start);
        int endColor   = ContextCompat.getColor(context, R.color.gradient_red_end);

        // The gradient spans the text width measured now, so the title text must be set before
        // this call.
        ShaderUtils.applyGradientShader(title, startColor, endColor);
        title.setShadowLayer(18, 1, 1, endColor);

    }
}
