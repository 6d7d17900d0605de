/*
 * Carries a label plus a login flag; the two factories differ only in that flag, ofLabel giving
 * false and ofLabelRequiringLogin giving true.
 */
package com.valrorio.appviewer.events;

public class LabelEvent extends BusEvent {

    /**
     * Taken without checks, so a null label is passed through as null.
     */
    private String label;
    private boolean requiresLogin;

    private LabelEvent(String label , boolean requiresLogin ){
        this.label = label;
        this.requiresLogin = requiresLogin;
    }

    public static LabelEvent ofLabel(String label) {
        return new LabelEvent(label, false);
    }

    public static LabelEvent ofLabelRequiringLogin(String label) {
        return new LabelEvent(label, true);
    }

    public String getLabel() {
        return label;
    }

    public boolean getRequiresLogin() {
        return requiresLogin;
    }

}
