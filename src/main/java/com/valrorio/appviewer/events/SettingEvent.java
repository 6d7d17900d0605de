/*
 * Names a setting and, optionally, a value of any type, built by ofName and then withValue on the
 * same instance; post() refuses to send it when the name is null or empty.
 */
package com.valrorio.appviewer.events;

import com.valrorio.meridian.internal.util.Strings;

public class SettingEvent extends BusEvent {

    private String name;
    /**
     * Stays null when withValue is not chained.
     */
    private Object value;

    private SettingEvent() {
        // Empty constructor
    }

    public static final SettingEvent ofName(String name) {
        SettingEvent result = new SettingEvent();
        result.name = name;
        return result;
    }

    public SettingEvent withValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public void post() {
        // Throws before reaching the bus, so an event built with ofName(null) or ofName("") is
        // never posted.
        if (Strings.isNullOrEmpty(name)) {
            throw new IllegalStateException("Setting has to have a name in order to post this event");
        }
        super.post();
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

}
