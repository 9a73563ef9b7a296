/*
 * newInstance packs the url, user agent, CSS and spinner flag into the fragment's arguments, and
 * onCreateView reads them back to build a FrameLayout holding the WebView and, when asked, a
 * centred ProgressBar. The webView and progressBar fields are shared by onCreateView, the
 * page-finished callback, handleBack and onDestroyView. They are set only while the view exists,
 * so the callback and handleBack check them for null.
 */
package co.evrato.mercury.fragm;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import co.evrato.mercury.MLog;

import com.google.gson.JsonPrimitive;

/**
 * A page holding one WebView: the url loads with the given user agent (the WebView's own when
 * empty), links stay inside, and the CSS, when given, is added to each page once it has loaded.
 */
public class SimpleWebViewFragment extends Fragment {

    public static final String TAG = "SimpleWebViewFragment";
    public static final String KEY_URL = "KEY_URL";
    public static final String KEY_USER_AGENT = "KEY_USER_AGENT";
    public static final String KEY_CSS_INJECT = "KEY_CSS_INJECT";
    public static final String KEY_SHOW_PROGRESS = "KEY_SHOW_PROGRESS";

    public WebView webView;
    public ProgressBar progressBar;

    /**
     * showProgress puts a spinner over the page until it has loaded.
     */
    public static SimpleWebViewFragment newInstance(String url, String userAgent, String cssInject, boolean showProgress) {
        SimpleWebViewFragment fragment = new SimpleWebViewFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putString(KEY_USER_AGENT, userAgent);
        args.putString(KEY_CSS_INJECT, cssInject);
        args.putBoolean(KEY_SHOW_PROGRESS, showProgress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on the arguments written by newInstance; cssInject is final so the WebViewClient
        // below can read it.
        Bundle args = getArguments();
        final String cssInject = args.getString(KEY_CSS_INJECT);
        FrameLayout root = new FrameLayout(getContext());

        webView = new WebView(getContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A null or empty user agent keeps the WebView's default one.
        if (!TextUtils.isEmpty(args.getString(KEY_USER_AGENT))) {
            settings.setUserAgentString(args.getString(KEY_USER_AGENT));
        }
        // Setting a WebViewClient makes the WebView load clicked links itself instead of handing
        // them to a browser app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                MLog.d(TAG, "onPageFinished url=" + url);
                // Null when no spinner was requested or after onDestroyView.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(cssInject)) {
                    // JsonPrimitive prints the CSS as a quoted, escaped JSON string, which is also
                    // a valid JavaScript string literal, so a{content:"x"} arrives as
                    // "a{content:\"x\"}" and cannot end the script early. onPageFinished runs for
                    // every page loaded in this WebView, so each page gets its own style element.
                    view.evaluateJavascript("(function(){var s=document.createElement('style');s.innerHTML="
                            + new JsonPrimitive(cssInject) + ";document.head.appendChild(s);})();", null);
                }
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the WebView so it draws on top of it.
        if (args.getBoolean(KEY_SHOW_PROGRESS)) {
            progressBar = new ProgressBar(getContext());
            root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        MLog.d(TAG, "load url=" + args.getString(KEY_URL));
        webView.loadUrl(args.getString(KEY_URL));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the WebView; nulling both fields makes handleBack return false from then on.
        webView.destroy();
        webView = null;
        progressBar = null;
    }

    /**
     * Goes one page back in the WebView history; false when there is none (or no view yet).
     */
    public boolean handleBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
