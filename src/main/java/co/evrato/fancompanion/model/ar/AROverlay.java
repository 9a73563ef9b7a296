/*
 * Map from string key to AROverlayState. The no-argument constructor sets nothing, so the map
 * stays null until setElements is called.
 */
package co.evrato.fancompanion.model.ar;

import java.util.HashMap;

public class AROverlay {

    public HashMap<String, AROverlayState> elements;

    public AROverlay() {

    }

    public HashMap<String, AROverlayState> getElements() {
        return elements;
    }

    public void setElements(HashMap<String, AROverlayState> elements) {
        this.elements = elements;
    }
}
