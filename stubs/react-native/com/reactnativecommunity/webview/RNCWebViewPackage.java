// Plain stand-in of react-native-webview's package (React Native host not available on the JVM): no modules or views, as MainReactPackage.
package com.reactnativecommunity.webview;

import com.facebook.react.shell.MainReactPackage;

public class RNCWebViewPackage extends MainReactPackage
{
}
