/*
 * Shows a single non-cancelable warning dialog built from the dialog_be_careful layout. The dialog
 * on screen is kept in the static currentDialog, so a new one replaces the old one and dismiss()
 * or the default button can close it. The show overloads go through showDialogDelayed, which reads
 * the title and text from AppSettings and posts after a delay; showDialog then hands off to
 * showDialogOnUiThread, which builds the dialog on the activity's UI thread. The context is cast
 * to HomeActivity, so it must be one. Separately, a "was splash" flag is stored in preferences as
 * the string "true" or "false".
 */
package co.evrato.fancompanion.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.mercury.tools.PrefsTools;

public class BeCarefulHelper {
    /**
     * Shared slot for the most recently created dialog; each showDialogOnUiThread call replaces
     * it, and dismiss, isShowingDialog and the default Continue listener all read it.
     */
    public static AlertDialog currentDialog;

    public static AlertDialog getCurrentDialog() {
        return currentDialog;
    }

    /**
     * Returns its argument so the caller can store and use the dialog in one expression.
     */
    public static AlertDialog setCurrentDialog(AlertDialog currentDialog) {
        BeCarefulHelper.currentDialog = currentDialog;

        return currentDialog;
    }

    public static void showDialog(final Context context, final String title, final String text, final boolean isDialogAnimated, final View.OnClickListener clickListener) {
        showDialogOnUiThread(context, title, text, isDialogAnimated, clickListener);

    }

    public static void showDialogOnUiThread(final Context context, final String title, final String text,
                                            final boolean  isDialogAnimated, final View.OnClickListener clickListener) {
        // A null context shows nothing and reports nothing.
        if(context == null) {
            return ;
        }

        ((HomeActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The runnable may run after the activity has gone, so the request is dropped when
                // the activity is already destroyed.
                if(((HomeActivity) context).isDestroyed()) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                LayoutInflater inflater = ((HomeActivity) context).getLayoutInflater();

                // Back presses and outside touches do not close it; only the button's listener or
                // dismiss() can.
                builder.setCancelable(false);

                View dialogLayout = inflater.inflate(R.layout.dialog_be_careful, null);

                TextView titleTextView  = dialogLayout.findViewById(R.id.title);
                TextView textTextView   = dialogLayout.findViewById(R.id.text);
                Button   buttonOneButton = dialogLayout.findViewById(R.id.button);

                // Resolved in pixels, then negated when there is no title: if it resolves to 20,
                // the text's top margin is 20 with a title and -20 without.
                int dialogTextTopMarginPixels = (int) context.getResources().getDimension(R.dimen.be_careful_text_dialog_top_margin_default);

                // without a title the text is pulled up into the title's space
                if(title == null || title.isEmpty()) {
                    dialogTextTopMarginPixels = -dialogTextTopMarginPixels;
                }

                // The cast requires the text view's parent in dialog_be_careful to be a
                // LinearLayout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textTextView.getLayoutParams();

                layoutParams.topMargin = dialogTextTopMarginPixels;

                textTextView.setLayoutParams(layoutParams);

                titleTextView.setText(title);
                textTextView.setText(text);

                // The label is fixed; the caller supplies only the click action, and the dialog
                // stays open unless that listener dismisses it.
                buttonOneButton.setText(R.string._continue);
                buttonOneButton.setOnClickListener(clickListener);

                builder.setView(dialogLayout);

                // The previous dialog is closed before its reference is overwritten; otherwise it
                // would stay on screen with nothing able to dismiss it.
                if(getCurrentDialog() != null) {
                    getCurrentDialog().dismiss();
                }

                setCurrentDialog(builder.create());

                // The window animation is set before show() so it applies when the dialog enters.
                if(isDialogAnimated) {
                    Window window = BeCarefulHelper.getCurrentDialog().getWindow();

                    if (window != null) {
                        window.getAttributes().windowAnimations = R.style.DialogAnimation;
                    }
                }

                getCurrentDialog().show();

                // Width and background are adjusted after show(), on the window that is now
                // displayed.
                GlobalHelper.fixDialogWidth(context, getCurrentDialog());
            }
        });
    }

    /**
     * Nothing happens when no dialog is stored or the stored one is hidden.
     */
    public static void dismiss() {
        if(isShowingDialog()) {
            currentDialog.dismiss();
        }
    }

    public static void showDialogDelayed(final Context context, long delay, final boolean  isDialogAnimated, final View.OnClickListener clickListener) {
        // Title and description are read when this is called, not when the delay expires.
        final String title       = AppSettings.getString("ar_safety_warning_title");
        final String description = AppSettings.getString("ar_safety_warning_description");

        // A Handler with no arguments binds to the calling thread's Looper, so this must be called
        // from a thread that has one; the delay is in milliseconds.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialog(context, title, description, isDialogAnimated, clickListener);
            }
        }, delay);
    }

    public static boolean isShowingDialog() {
        // Reads the static field once, so the null check and isShowing() see the same instance.
        Dialog dialog = currentDialog;
        return dialog != null && dialog.isShowing();
    }


    public static boolean isWasSplash() {
        String wasSplashState = PrefsTools.readString("key_was_splash_state");

        // True only when the stored text is exactly "true", as written by markStateWasSplash;
        // resetStateWasSplash writes "false".
        return wasSplashState.equals("true");
    }

    public static void markStateWasSplash() {
        PrefsTools.writeString("key_was_splash_state", String.valueOf(true));
    }

    public static void resetStateWasSplash() {
        PrefsTools.writeString("key_was_splash_state", String.valueOf(false));
    }

    /* shortcuts methods */
    public static void show(final Context context) {
        // Default: no delay, animated.
        BeCarefulHelper.show(context, 0, true);
    }

    public static void show(final Context context, final boolean isDialogAnimated) {
        BeCarefulHelper.show(context, 0, isDialogAnimated);
    }

    /**
     * Every show overload ends here; the listener closes whichever dialog is current at click
     * time, not necessarily the one it was created for.
     */
    public static void show(final Context context, long delayMillis, final boolean isDialogAnimated) {

        BeCarefulHelper.showDialogDelayed(context, delayMillis, isDialogAnimated, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCurrentDialog() != null) {
                    getCurrentDialog().dismiss();
                }
            }
        });
    }

}
