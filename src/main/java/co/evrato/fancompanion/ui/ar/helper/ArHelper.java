/*
 * Supports AR entry points in navigation. It chooses which experience id an element opens and
 * inserts an AR tab into the middle of the tab bar.
 */
package co.evrato.fancompanion.ui.ar.helper;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.lvis.LViSBridge;

import java.util.ArrayList;
import java.util.List;

import uk.co.evrato.lvis.model.elements.base.Element;

public class ArHelper {

  public static final String DEEPLINK_PREFIX_AR = "ar/";

  public static String getARMomentOrOverlayRightExperience(Element element) {
    String experienceCustomId = LViSBridge.Parser.getARMomentOrOverlayExperienceCustomId(element);
    // The custom id takes precedence; the plain experience value is used only when the custom id
    // is empty.
    if (experienceCustomId.isEmpty()) {
      experienceCustomId = LViSBridge.Parser.getARMomentOrOverlayExperience(element);
    }
    return experienceCustomId;
  }

  public static List<AppSettings.Tab> getTabsWithCenterButton(List<AppSettings.Tab> appTabList) {
    int appTabsAndArButtonCount = appTabList.size() + 1;
    AppSettings.Tab arTabItem = new AppSettings.Tab();
    arTabItem.type = "ar";
    arTabItem.uri = "/ar";
    arTabItem.caption = "AR";
    arTabItem.icon = null;
    arTabItem.selected_icon = null;
    arTabItem.webviewUrl = null;
    arTabItem.baseUrl = null;
    // For n tabs the AR tab goes at index (n+1)/2. Four tabs give index 2, so [t0, t1, AR, t2,
    // t3]; an empty list yields just [AR].
    int arButtonIndex = appTabsAndArButtonCount / 2;

    int oldListTabIndex = 0;
    boolean isArSettingsInserted = false;
    List<AppSettings.Tab> result = new ArrayList<>();
    for (int i = 0; i < appTabsAndArButtonCount; i++) {
      if (!isArSettingsInserted && (i == arButtonIndex)) {
        isArSettingsInserted = true;
        result.add(i, arTabItem);
      } else {
        result.add(i, appTabList.get(oldListTabIndex));
        oldListTabIndex++;
      }
    }

    return result;
  }

}
