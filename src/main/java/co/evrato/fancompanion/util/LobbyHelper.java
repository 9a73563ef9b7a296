package co.evrato.fancompanion.util;

import android.text.TextUtils;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.model.lobby.LobbyItem;

/**
 * Finds lobby items in AppSettings' lobby list, returning the first match or null.
 */
public class LobbyHelper {
    /**
     * For each item, its custom experience id is checked before its experience, so the first item
     * in list order matching either wins. A null experience returns null.
     */
    public static LobbyItem getLobbyItemByARExperience(String experience) {
        if(experience != null) {
            for (LobbyItem lobbyElement : AppSettings.getLobbyElements()) {
                if(experience.equals(lobbyElement.getExperienceCustomId())) {
                    return lobbyElement;
                }

                if(experience.equals(lobbyElement.getExperience())) {
                    return lobbyElement;
                }
            }
        }

        return null;
    }

    public static LobbyItem getLobbyItemByElementId(String elementId) {
        // A null or empty id returns null; items without an element id are skipped.
        if(!TextUtils.isEmpty(elementId)) {
            for (LobbyItem lobbyElement : AppSettings.getLobbyElements()) {
                if (lobbyElement.getElementId() != null) {
                    try {
                        if (elementId.contentEquals(lobbyElement.getElementId())) {
                            return lobbyElement;
                        }
                    } catch (NumberFormatException exc) {
                        return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns null for a null item.
     */
    public static String getTrackingValueByLobbyItem(LobbyItem item) {
        if(item != null) {
            return item.getTrackingValue();
        }

        return null;
    }
}
