package com.valrorio.appviewer.events;

import android.view.View;

import com.valrorio.appviewer.models.Link;

/**
 * This event wraps a {@link Link} and, optionally, the view it belongs to.
 */
public class LinkEvent extends BusEvent {

    private Link link;
    private View view;

    private LinkEvent() {
        // Empty constructor
    }

    /**
     * The view stays null unless withView is chained, so listeners must allow a null view.
     */
    public static LinkEvent of(Link link) {
        LinkEvent result = new LinkEvent();
        result.link = link;
        return result;
    }

    public LinkEvent withView(View view) {
        this.view = view;
        return this;
    }

    public Link getLink() {
        return link;
    }

    public View getView() {
        return view;
    }

}
