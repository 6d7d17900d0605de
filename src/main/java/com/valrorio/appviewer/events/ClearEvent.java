/*
 * Carries no data; build it with create(), then call the inherited post().
 */
package com.valrorio.appviewer.events;

public class ClearEvent extends BusEvent {

    private ClearEvent() {
        // Empty constructor
    }

    public static ClearEvent create() {
        return new ClearEvent();
    }

}
