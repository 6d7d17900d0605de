/*
 * Carries no data; create() builds one and the inherited post() puts it on the default bus.
 */
package com.valrorio.appviewer.events;

public class DismissEvent extends BusEvent {
    private DismissEvent() {
        // Empty constructor
    }

    public static DismissEvent create() {
        return new DismissEvent();
    }
}
