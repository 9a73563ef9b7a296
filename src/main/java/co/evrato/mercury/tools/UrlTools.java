package co.evrato.mercury.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import co.evrato.mercury.MLog;

public class UrlTools {

    public static final String TAG = "UrlTools";

    /**
     * Trims the url and gives protocol-relative ("//host/a.png") and scheme-less ("host/a.png")
     * urls a scheme: https and http. Null and empty values come back unchanged.
     */
    public static String fixUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        url = url.trim();
        if (url.startsWith("//")) {
            return "https:" + url;
        }
        if (!url.isEmpty() && Uri.parse(url).getScheme() == null) {
            return "http://" + url;
        }
        return url;
    }

    /**
     * Hands the url to another app, usually the browser; an empty url or no app to take it is
     * only logged.
     */
    public static void openUrlExternally(Context context, String url) {
        MLog.d(TAG, "openUrlExternally url=" + url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fixUrl(url)));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MLog.e(TAG, "openUrlExternally no activity for url=" + url);
        }
    }

    /**
     * Shows the page in a full-screen dialog over the activity: a bar in the given colour with a
     * close button, above a WebView that keeps links inside. Back goes back in the page history,
     * then closes the dialog.
     */
    public static void openUrlInternally(Activity activity, String url, int colourRes) {
        MLog.d(TAG, "openUrlInternally url=" + url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        final WebView webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        ImageButton closeButton = new ImageButton(activity);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundColor(ContextCompat.getColor(activity, colourRes));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        LinearLayout bar = new LinearLayout(activity);
        bar.setBackgroundColor(ContextCompat.getColor(activity, colourRes));
        bar.addView(closeButton);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(root);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    webView.goBack();
                }
                return true;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                webView.destroy();
            }
        });
        webView.loadUrl(fixUrl(url));
        dialog.show();
    }
}
