package com.valrorio.appviewer.events;

import de.greenrobot.event.EventBus;

/**
 * Base class for the events of the application; {@link #post()} hands the event to the default {@link EventBus}.
 */
public abstract class BusEvent {

    public void post() {
        // Every post goes to the single default bus, so all registered subscribers see it.
        EventBus.getDefault().post(this);
    }

}
