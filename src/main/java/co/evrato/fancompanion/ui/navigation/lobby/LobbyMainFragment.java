/*
 * Supplies the launch options for the React "Lobby" component. They form a single "payload" string
 * of JSON, holding the app settings under "app_setup" plus every app-specific option at the top
 * level.
 */
package co.evrato.fancompanion.ui.navigation.lobby;

import android.os.Bundle;

import androidx.annotation.NonNull;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.react.core.ReactFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

public class LobbyMainFragment extends ReactFragment {

    @NonNull
    @Override
    public Bundle getLaunchOptions() {
        final Bundle launchOptions = new Bundle();
        final JsonObject object = new JsonObject();
        object.add("app_setup", AppSettings.getSettings());

        // JsonObject.add replaces existing keys, so an app-specific option named "app_setup"
        // overrides the settings.
        Set<Map.Entry<String, JsonElement>> moduleEntries = getAppSpecificOptions().entrySet();
        for (Map.Entry<String, JsonElement> entry : moduleEntries) {
            object.add(entry.getKey(), entry.getValue());
        }

        launchOptions.putString("payload", object.toString());
        return launchOptions;
    }

    @NonNull
    @Override
    public String getMainComponentName() {
        return "Lobby";
    }
}
