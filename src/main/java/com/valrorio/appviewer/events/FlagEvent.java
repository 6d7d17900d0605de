package com.valrorio.appviewer.events;

/** This event is used to pass a boolean flag, which may be optional (withFlag vs. withoutFlag factory methods) */
public class FlagEvent extends BusEvent {

    private boolean value;
    private boolean flag;

    private FlagEvent(boolean value, boolean flag) {
        this.value = value;
        this.flag = flag;
    }

    /**
     * Marks the value as not carrying a flag; getFlag then returns false.
     */
    public static FlagEvent withoutFlag(boolean value) {
        return new FlagEvent(value, false);
    }

    /**
     * The value repeats the flag and getFlag returns true, so listeners can tell it from
     * withoutFlag.
     */
    public static FlagEvent withFlag(boolean flag) {
        return new FlagEvent(flag, true);
    }

    public boolean getValue() {
        return value;
    }

    public boolean getFlag() {
        return flag;
    }

}
