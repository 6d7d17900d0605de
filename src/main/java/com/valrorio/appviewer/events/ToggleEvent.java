/*
 * Carries one on/off state fixed at creation: ofEnabled sets true, ofDisabled sets false, and
 * nothing changes it afterwards.
 */
package com.valrorio.appviewer.events;

public class ToggleEvent extends BusEvent {

    private boolean enabled;

    private ToggleEvent() {
        // Empty constructor
    }

    public static ToggleEvent ofEnabled() {
        ToggleEvent result = new ToggleEvent();
        result.enabled = true;
        return result;
    }

    public static ToggleEvent ofDisabled() {
        ToggleEvent result = new ToggleEvent();
        result.enabled = false;
        return result;
    }

    public boolean getEnabled() {
        return enabled;
    }

}
