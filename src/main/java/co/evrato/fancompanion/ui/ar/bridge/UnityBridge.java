/*
 * Routes JSON messages between the Android side and the Unity player through one lazily created,
 * shared UnityBridge. Outgoing strings go straight to UnityPlayer.UnitySendMessage. Incoming
 * strings arrive at the static onUnityMessage, are parsed into a JSONObject and passed to
 * whichever delegate was last set.
 */
package co.evrato.fancompanion.ui.ar.bridge;

import co.evrato.mercury.MLog;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityBridge extends Observable {

  public static final String TAG = UnityBridge.class.getSimpleName();

  public static UnityBridge mInstance = null;

  public WeakReference<UnityDelegate> mDelegate;

  public interface UnityDelegate {
    void onUnityMessage(JSONObject jsonObject);
  }

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized UnityBridge getInstance() {
    if (mInstance == null) {
      mInstance = new UnityBridge();
    }
    return mInstance;
  }

  public static void onUnityMessage(String jsonString) {
    MLog.d(TAG, "onUnityMessage jsonString=" + jsonString);
    // The delegate is held weakly. Before one is set, once its owner is collected, or after
    // removeDelegate runs, messages are dropped silently. Malformed JSON is only logged.
    WeakReference<UnityDelegate> reference = UnityBridge.getInstance().mDelegate;
    UnityBridge.UnityDelegate delegate = reference != null ? reference.get() : null;
    if (delegate != null) {
      try {
        JSONObject actionJsonObject = new JSONObject(jsonString);
        delegate.onUnityMessage(actionJsonObject);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public void removeDelegate() {
    mDelegate.clear();
  }

  public void sendMessage(String jsonString) {
    MLog.d(TAG, "sendMessage jsonString=" + jsonString);
    // Targets the Unity object named NativeBridge and calls its OnNativeMessage method with the
    // raw string; no JSON check is made on this side.
    UnityPlayer.UnitySendMessage("NativeBridge", "OnNativeMessage", jsonString);
  }

  public void setDelegate(UnityBridge.UnityDelegate delegate) {
    // Each call replaces the previous delegate, so only one receiver gets messages.
    mDelegate = new WeakReference<>(delegate);
  }
}
