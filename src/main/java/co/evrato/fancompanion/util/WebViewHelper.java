/*
 * Reads the WebView user agent from app settings under "webview_ua", giving null when the setting
 * is empty. It also keeps a lazily created shared instance holding three user agent strings that
 * other code sets and reads.
 */
package co.evrato.fancompanion.util;

import android.text.TextUtils;

import co.evrato.fancompanion.lvis.AppSettings;

public class WebViewHelper {

    public static WebViewHelper instance;

    public static String getWebViewUserAgent() {
        return AppSettings.getString("webview_ua");
    }

    /**
     * A null or empty setting counts as absent, which lets getUserAgentIfAvailable return null
     * instead of an empty string.
     */
    public static boolean hasWebViewUserAgent() {
        return !TextUtils.isEmpty(AppSettings.getString("webview_ua"));
    }

    /**
     * Created on the first call and reused afterwards, unless the public field is reassigned.
     */
    public static WebViewHelper getInstance() {
        if(instance == null) {
            instance = new WebViewHelper();
        }

        return instance;
    }

    public static String getUserAgentIfAvailable() {
        return hasWebViewUserAgent() ? getWebViewUserAgent() : null;
    }

    /**
     * These have no defaults and stay null until their setters are called.
     */
    public String latestUserAgent;
    public String moreUserAgent;
    public String otherUserAgent;

    public String getLatestUserAgent() {
        return latestUserAgent;
    }

    public String getMoreUserAgent() {
        return moreUserAgent;
    }

    public String getOtherUserAgent() {
        return otherUserAgent;
    }

    public void setLatestUserAgent(String latestUserAgent) {
        this.latestUserAgent = latestUserAgent;
    }

    public void setMoreUserAgent(String moreUserAgent) {
        this.moreUserAgent = moreUserAgent;
    }

    public void setOtherUserAgent(String otherUserAgent) {
        this.otherUserAgent = otherUserAgent;
    }
}
