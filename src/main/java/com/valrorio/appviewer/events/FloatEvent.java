/*
 * Wraps one float; the private constructor leaves amount unset and of() fills it, so the value is
 * fixed at creation.
 */
package com.valrorio.appviewer.events;

public class FloatEvent extends BusEvent {

    private float amount;

    private FloatEvent() {
        // Empty constructor
    }

    public static FloatEvent of(float amount) {
        FloatEvent result = new FloatEvent();
        result.amount = amount;
        return  result;
    }

    public float getAmount() {
        return amount;
    }

}
