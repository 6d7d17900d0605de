/*
 * Wraps one string, set once by of() and never changed; a null text stays null.
 */
package com.valrorio.appviewer.events;

public class TextEvent extends BusEvent {

    private String text;

    private TextEvent() {
        // Empty constructor
    }

    public static TextEvent of(String text) {
        TextEvent result = new TextEvent();
        result.text = text;
        return result;
    }

    public String getText() {
        return text;
    }

}
