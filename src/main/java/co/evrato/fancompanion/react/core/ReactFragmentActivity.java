package co.evrato.fancompanion.react.core;

import androidx.appcompat.app.AppCompatActivity;

import co.evrato.fancompanion.RMApplication;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * Activity hosting React fragments: it hands its lifecycle and back presses to the application's
 * React instance, once the host has built one.
 */
public class ReactFragmentActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler {

  public ReactNativeHost getReactNativeHost() {
    return ((RMApplication) getApplication()).reactNativeHost;
  }

  @Override
  public void onResume() {
    super.onResume();

    if (getReactNativeHost().hasInstance()) {
      getReactNativeHost().getReactInstanceManager().onHostResume(this, this);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    if (getReactNativeHost().hasInstance()) {
      getReactNativeHost().getReactInstanceManager().onHostPause(this);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (getReactNativeHost().hasInstance()) {
      getReactNativeHost().getReactInstanceManager().onHostDestroy(this);
    }
  }

  /**
   * JS gets the back press first and hands it back through invokeDefaultOnBackPressed.
   */
  @Override
  public void onBackPressed() {
    if (getReactNativeHost().hasInstance()) {
      getReactNativeHost().getReactInstanceManager().onBackPressed();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
