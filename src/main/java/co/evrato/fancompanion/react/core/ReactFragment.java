package co.evrato.fancompanion.react.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.google.gson.JsonObject;

/**
 * Fragment hosting a {@link ReactRootView}. The hosting application must implement ReactApplication.
 * Subclasses implement the abstract methods to provide the component name and launch options.
 */
public abstract class ReactFragment extends Fragment implements DefaultHardwareBackBtnHandler {

  /**
   * Null until onCreateView runs and again after onDestroyView, so callers must check it before
   * use.
   */
  public ReactRootView mReactRootView;

  public @ColorRes
  int rootViewColor = android.R.color.white;

  public JsonObject appSpecificOptions = new JsonObject();

  /**
   * Change {@link ReactRootView} background color.
   * @param color Color resource id
   */
  public void changeReactRootViewColor(@ColorRes int color) {
    rootViewColor = color;
  }

  /**
   * Get Component name registered in the React AppRegistry.
   * @return name of registered component
   */
  public abstract String getMainComponentName();

  /**
   * Get component specific properties.
   * @return properties to create React component
   */
  public abstract Bundle getLaunchOptions();

  /**
   * Create the {@link ReactRootView} hosted by this fragment.
   * @return new root view
   */
  public ReactRootView createRootView() {
    return new ReactRootView(getActivity());
  }

  /**
   * Get application specific options.
   * @return properties that you wanna set to a React component.
   */
  public JsonObject getAppSpecificOptions() {
    return appSpecificOptions;
  }

  /**
   * Get current react context.
   * @return current react context in attached react app or null if app is not attached
   */
  public ReactContext getReactNativeContext() {
    // Returns null while detached or before the host has built a React instance.
    if (getReactNativeHost() != null && getReactNativeHost().hasInstance()) {
      return getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    } else {
      return null;
    }
  }

  /**
   * Get react native host.
   * @return the host or null if can't get host.
   */
  public ReactNativeHost getReactNativeHost() {
    if (getActivity() != null) {
      // The cast throws ClassCastException if the Application does not implement ReactApplication.
      return ((ReactApplication) getActivity().getApplication()).getReactNativeHost();
    }
    return null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Any failure here, including a null host while detached, finishes the activity and returns an
    // empty view so the fragment still has a view.
    try {
      mReactRootView = createRootView();

      mReactRootView.startReactApplication(
          getReactNativeHost().getReactInstanceManager(),
          getMainComponentName(),
          getLaunchOptions()
      );
      // The colour is read only when the view is created, so later calls to
      // changeReactRootViewColor or setRootViewColor do not recolour an existing view.
      mReactRootView.setBackgroundColor(ContextCompat.getColor(getActivity(), rootViewColor));

      return mReactRootView;
    } catch (Exception e) {
      e.printStackTrace();
      getActivity().finish();
      return new View(getActivity());
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Unmounting and clearing the field makes a repeated call do nothing.
    if (mReactRootView != null) {
      mReactRootView.unmountReactApplication();
      mReactRootView = null;
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Lifecycle is forwarded only when an instance already exists.
    if (getReactNativeHost() != null && getReactNativeHost().hasInstance()) {
      getReactNativeHost().getReactInstanceManager().onHostPause(getActivity());
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (getReactNativeHost() != null && getReactNativeHost().hasInstance()) {
      // Passing this as the back handler makes invokeDefaultOnBackPressed the fallback when JS
      // does not handle back.
      getReactNativeHost().getReactInstanceManager().onHostResume(getActivity(), this);
    }
  }

  /**
   * Back presses that JS leaves unhandled are dropped, so the activity is neither popped nor
   * finished.
   */
  @Override
  public void invokeDefaultOnBackPressed() {
    // Do nothing
  }

  /**
   * Change android root {@link ReactRootView} color.
   * @param backgroundColor new background color
   */
  public void setRootViewColor(@ColorRes int backgroundColor) {
    rootViewColor = backgroundColor;
  }

  /**
   * Set application specific options.
   * @param appSpecificOptions properties that you wanna set to a React component.
   */
  public void setAppSpecificOptions(JsonObject appSpecificOptions) {
    // A null argument keeps the previous options.
    if (appSpecificOptions != null) {
      this.appSpecificOptions = appSpecificOptions;
    }
  }
}
