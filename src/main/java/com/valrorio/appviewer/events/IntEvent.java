package com.valrorio.appviewer.events;

public class IntEvent extends BusEvent {

    private int value;

    private IntEvent() {
        // Empty constructor
    }

    /** Creates an event wrapping an int value */
    public static IntEvent of(int value) {
        // Built through the factory so value is set once and never changed afterwards.
        IntEvent result = new IntEvent();
        result.value = value;
        return result;
    }

    public int getValue() {
        return value;
    }

}
