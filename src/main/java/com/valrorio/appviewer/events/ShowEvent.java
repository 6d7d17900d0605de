/*
 * Carries no data; create() builds one and the inherited post() sends it.
 */
package com.valrorio.appviewer.events;

public class ShowEvent extends BusEvent {
    private ShowEvent() {
        // Empty constructor
    }

    public static ShowEvent create() {
        return new ShowEvent();
    }
}
