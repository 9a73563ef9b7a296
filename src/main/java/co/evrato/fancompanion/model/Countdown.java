/*
 * Wraps an AppSettings.Countdown in a Data subclass so it can travel wherever a Data element is
 * expected, such as a GridCell.
 */
package co.evrato.fancompanion.model;

import co.evrato.fancompanion.lvis.AppSettings;

import uk.co.evrato.lvis.model.elements.Data;

public class Countdown extends Data {

    public AppSettings.Countdown countdown;

    public Countdown(AppSettings.Countdown countdown) {
        this.countdown = countdown;
    }

    public AppSettings.Countdown getCountdown() {
        return countdown;
    }
}
