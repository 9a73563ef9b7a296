/*
 * Mutable record of whether one AR overlay entry has been shown, plus a long click timestamp.
 * AROverlay stores these by key, and both fields can be replaced through the setters.
 */
package co.evrato.fancompanion.model.ar;

public class AROverlayState {

    public boolean showed;
    public long timeStampClicked;

    public AROverlayState(boolean showed, long timeStampClicked) {
        this.showed = showed;
        this.timeStampClicked = timeStampClicked;
    }

    public long getTimeStampClicked() {
        return timeStampClicked;
    }

    public boolean isShowed() {
        return showed;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }

    public void setTimeStampClicked(long timeStampClicked) {
        this.timeStampClicked = timeStampClicked;
    }
}
