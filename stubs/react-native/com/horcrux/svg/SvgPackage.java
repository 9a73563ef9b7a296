// Plain stand-in of react-native-svg's package (React Native host not available on the JVM): no modules or views, as MainReactPackage.
package com.horcrux.svg;

import com.facebook.react.shell.MainReactPackage;

public class SvgPackage extends MainReactPackage
{
}
