/*
 * Carries no data; create() builds one and the inherited post() puts it on the default bus.
 */
package com.valrorio.appviewer.events;

public class RefreshEvent extends BusEvent {

    private RefreshEvent() {
        // Empty constructor
    }

    public static RefreshEvent create() {
        return new RefreshEvent();
    }

}
