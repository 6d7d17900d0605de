/*
 * Carries a Uri with either a title or a subtitle: each factory sets one text field and leaves the
 * other null, and withUri chains the Uri onto the same instance.
 */
package com.valrorio.appviewer.events;

import android.net.Uri;

public class UriEvent extends BusEvent {

    private String title;
    private String subtitle;
    /**
     * Null unless withUri is chained.
     */
    private Uri uri;

    private UriEvent() {
        // Empty Constructor
    }

    public static UriEvent ofTitle(String title) {
        UriEvent result = new UriEvent();
        result.title = title;
        return result;
    }

    public static UriEvent ofSubtitle(String subtitle) {
        UriEvent result = new UriEvent();
        result.subtitle = subtitle;
        return result;
    }

    public UriEvent withUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Uri getUri() {
        return uri;
    }

}
