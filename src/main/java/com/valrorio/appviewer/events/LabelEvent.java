package com.valrorio.appviewer.events;

public class LabelEvent extends BusEvent {

    private String label;
    private boolean requiresLogin;

    private LabelEvent(String label , boolean requiresLogin ){
        this.label = label;
        this.requiresLogin = requiresLogin;
    }

    /**
     * Plain label; getRequiresLogin returns false, while ofLabelRequiringLogin returns true.
     */
    public static LabelEvent ofLabel(String label) {
        LabelEvent result = new LabelEvent(label, false);
        return result;
    }

    public static LabelEvent ofLabelRequiringLogin(String label) {
        LabelEvent result = new LabelEvent(label, true);
        return result;
    }

    public String getLabel() {
        return label;
    }

    public boolean getRequiresLogin() {
        return requiresLogin;
    }

}
