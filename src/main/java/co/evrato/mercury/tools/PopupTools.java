/*
 * Shows the given text as a short toast through the context.
 */
package co.evrato.mercury.tools;

import android.content.Context;
import android.widget.Toast;

public class PopupTools {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
