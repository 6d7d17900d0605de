/*
 * Holds one slide of a slideshow page, parsed from JSON with Page.optString, so a missing url or
 * caption is null.
 */
package com.valrorio.appviewer.models;

import org.json.JSONObject;

/**
 * One image of a slideshow page.
 */
public class Slide {

    private String url;
    private String caption;

    /**
     * Unlike the other fromJson methods, it cannot throw JSONException, since it only calls
     * optString.
     */
    public static Slide fromJson(JSONObject object) {
        Slide slide = new Slide();
        slide.url = Page.optString(object, "url");
        slide.caption = Page.optString(object, "caption");
        return slide;
    }

    public String getUrl() {
        return url;
    }

    public String getCaption() {
        return caption;
    }
}
