// Plain stand-in of the React Native host (not available on the JVM): a native view type JS can use
// (none is made here: nothing is rendered).
package com.facebook.react.uimanager;

public abstract class ViewManager
{
}
