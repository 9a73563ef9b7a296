/*
 * Carries JSON action strings inside the app as broadcasts, using one shared receiver instance.
 * sendUnityAppBridgeBroadcast puts the string in an intent extra whose action is the class's
 * simple name. onReceive takes the string back out and hands it to the listener stored by
 * registerReceiver. Messages reach a listener only after registerReceiver has run.
 * unregisterReceiver stops delivery but leaves the listener field set.
 */
package co.evrato.fancompanion.ui.ar.bridge.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class UnityAppBridgeReceiver extends BroadcastReceiver {

  public static final String UNITY_APP_BRIDGE_BROADCAST_ACTION = UnityAppBridgeReceiver.class.getSimpleName();

  public static final String PARAM_JSON_ACTION = "param_json_action";

  /**
   * Only a suffix; registerReceiver prepends the package name to form the full permission name.
   */
  public static final String BRIDGE_PERMISSION = ".permission.UNITY_APP_BRIDGE";

  public static UnityAppBridgeReceiver sUnityAppBridgeReceiver;

  public UnityAppBridgeReceiver.OnUnityAppBridgeListener mOnUnityAppBridgeListener;

  public static UnityAppBridgeReceiver getInstance() {
    if (sUnityAppBridgeReceiver == null) {
      sUnityAppBridgeReceiver = new UnityAppBridgeReceiver();
    }
    return sUnityAppBridgeReceiver;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A broadcast without the extra yields null, which is passed on unchanged.
    String jsonActionString = intent.getStringExtra(PARAM_JSON_ACTION);
    if (mOnUnityAppBridgeListener != null) {
      mOnUnityAppBridgeListener.onUnityAppBridgeMessage(jsonActionString);
    }
  }

  public void registerReceiver(Context context, UnityAppBridgeReceiver.OnUnityAppBridgeListener onUnityAppBridgeListener) {
    // A later call replaces the listener for all broadcasts.
    mOnUnityAppBridgeListener = onUnityAppBridgeListener;
    IntentFilter filter = new IntentFilter(UNITY_APP_BRIDGE_BROADCAST_ACTION);
    // RECEIVER_NOT_EXPORTED exists from API 33. It restricts the receiver to broadcasts sent by
    // this app. Before that, only senders holding the app's signature permission are accepted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(sUnityAppBridgeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(sUnityAppBridgeReceiver, filter, context.getPackageName() + BRIDGE_PERMISSION, null);
    }
  }

  public void sendUnityAppBridgeBroadcast(Context context, String jsonActionString) {
    Intent intent = new Intent(UNITY_APP_BRIDGE_BROADCAST_ACTION);
    // Restricting the intent to this package keeps it from being delivered to other apps'
    // receivers.
    intent.setPackage(context.getPackageName());
    intent.putExtra(PARAM_JSON_ACTION, jsonActionString);
    context.sendBroadcast(intent);
  }

  public void unregisterReceiver(Context context) {
    if (context != null) {
      try {
        context.unregisterReceiver(sUnityAppBridgeReceiver);
      } catch (RuntimeException e) {
        // ignored, e.g. when the receiver is not registered
      }
    }
  }

  public interface OnUnityAppBridgeListener {
    void onUnityAppBridgeMessage(String jsonActionString);
  }

}
