/*
 * Shows the "ChallengeResults" React component inside a FrameLayout on a black background,
 * extending ReactFragment directly rather than the event-aware base. onCreateView builds the root
 * view and starts it with getLaunchOptions, which passes only is_tablet, app_setup and the
 * app-specific options as a JSON string under "payload". setIsTablet has to be called before the
 * view is created for its flag to reach JS.
 */
package co.evrato.fancompanion.react.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.react.core.ReactFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class ChallengeResultsFragment extends ReactFragment {
  public boolean isTablet;

  public static ChallengeResultsFragment newInstance() {
    return new ChallengeResultsFragment();
  }

  @Override
  public Bundle getLaunchOptions() {
    Bundle options = new Bundle();
    JsonObject payload = getSpecificLaunchOptions();
    // getSpecificLaunchOptions here always returns null, so the payload always starts empty.
    if (payload == null) payload = new JsonObject();
    try {
      payload.addProperty("is_tablet", isTablet);
      payload.add("app_setup", AppSettings.getSettings());

      JsonObject appSpecificOptions = getAppSpecificOptions();
      // App-specific options are merged last, so a key such as is_tablet set there replaces the
      // value added above.
      for (Map.Entry<String, JsonElement> property : appSpecificOptions.entrySet()) {
        payload.add(property.getKey(), property.getValue());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    options.putString("payload", payload.toString());
    return options;
  }

  public final JsonObject getSpecificLaunchOptions() {
    return null;
  }

  @Override
  public String getMainComponentName() {
    return "ChallengeResults";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FrameLayout frameLayout = new FrameLayout(getActivity());
    try {
      mReactRootView = createRootView();
      // Black is used directly, so rootViewColor and changeReactRootViewColor have no effect in
      // this fragment.
      mReactRootView.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.black));

      frameLayout.addView(mReactRootView);

      // Without an existing React instance the root view is still added but never started, leaving
      // only the black frame.
      if (getReactNativeHost() != null && getReactNativeHost().hasInstance()) {
        mReactRootView.startReactApplication(
                getReactNativeHost().getReactInstanceManager(),
                getMainComponentName(),
                getLaunchOptions());
      }
    } catch (Exception e) {
      e.printStackTrace();
      getActivity().finish();
      frameLayout.addView(new View(getActivity()));
    }
    return frameLayout;
  }

  public void setIsTablet(boolean is_tablet) {
    isTablet = is_tablet;
  }
}
