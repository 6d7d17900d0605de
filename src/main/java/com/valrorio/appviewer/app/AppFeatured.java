/*
 * Parses the featured block of an app into an image URL, an optional home-page style and a list of
 * links. Style.fromLabel maps the JSON label to a constant and throws on any label it does not
 * know.
 */
package com.valrorio.appviewer.app;

import com.valrorio.appviewer.models.Link;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFeatured {

    /**
     * An empty string when "image" is missing, because optString returns "" instead of null.
     */
    private String imageUrl;
    /**
     * Initialised here, so the list is empty rather than null when "links" is absent.
     */
    private List<Link> links = new ArrayList<Link>();
    private Style style;

    private AppFeatured() {
    }

    public static AppFeatured fromJson(final JSONObject jsonObject) throws JSONException {
        final AppFeatured featured = new AppFeatured();
        featured.setImageUrl(jsonObject.optString("image"));
        // An unknown label throws IllegalStateException, which is not a JSONException, so it
        // escapes callers that catch only JSONException.
        if (jsonObject.has("style")) {
            featured.setStyle(Style.fromLabel(jsonObject.getString("style")));
        }
        if (jsonObject.has("links")) {
            final JSONArray jsonArray = jsonObject.getJSONArray("links");
            for (int i = 0; i < jsonArray.length(); i++) {
                // The cast throws ClassCastException if an element is not a JSON object.
                featured.addLink(Link.fromJson((JSONObject) jsonArray.get(i)));
            }
        }
        return featured;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setStyle(final Style style) {
        this.style = style;
    }

    public void addLink(final Link link) {
        this.links.add(link);
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public List<Link> getLinks() {
        return links;
    }

    public Style getStyle() {
        return style;
    }

    @Override public String toString() {
        return "AppFeatured{" +
                "imageUrl='" + imageUrl + '\'' +
                ", links=" + links +
                '}';
    }

    /**
     * Labels are not in declaration order, e.g. "home_style_2" maps to SMOKEY_GLASS and
     * "home_style_3" maps to GLASS.
     */
    public enum Style {
        CLASSIC("home_style_1"), GLASS("home_style_3"), SMOKEY_GLASS("home_style_2"), FROSTED_GLASS("home_style_4"), IMAGE_GRID("home_style_5");
        private String label;

        Style(String label) {
            this.label = label;
        }

        /**
         * Linear, case-sensitive match against each label, so "HOME_STYLE_1" does not match
         * CLASSIC.
         */
        static Style fromLabel(final String label) {
            for (Style style : Style.values()) {
                if (style.label.equals(label)) {
                    return style;
                }
            }
            throw new IllegalStateException("Style " + label + " not supported for the home page");
        }

    }
}
