// Plain stand-in of react-native-linear-gradient's package (React Native host not available on the JVM): no modules or views, as MainReactPackage.
package com.BV.LinearGradient;

import com.facebook.react.shell.MainReactPackage;

public class LinearGradientPackage extends MainReactPackage
{
}
