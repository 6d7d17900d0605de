/*
 * Holds one content page parsed from JSON, together with its sections, tabs and slides. fromJson
 * fills every field in one pass, reading the links of both the page and its sections through
 * linksFromJson. The static helpers optString and linksFromJson are package-level so that
 * Placemark and Slide parse their JSON the same way. A page is only filled by fromJson, since its
 * fields have no setters.
 */
package com.valrorio.appviewer.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A content page of the app. Missing strings are null; the lists are never null.
 */
public class Page {

    /**
     * The page's "type" string, matched case-insensitively: "event_list" becomes EVENT_LIST. Any
     * other string makes valueOf throw.
     */
    public enum Type {
        DEFAULT,
        LIST,
        TABS,
        EVENT_LIST,
        WEBPAGE,
        SLIDESHOW,
        FLIGHTSTATS
    }

    /**
     * One titled group of links within the page's "sections" array. Its links list comes from
     * linksFromJson, so it is empty rather than null when the JSON has no "links".
     */
    public static class Section {
        private String title;
        private List<Link> links;

        public String getTitle() {
            return title;
        }

        public List<Link> getLinks() {
            return links;
        }
    }

    /**
     * One entry of the page's "tabs" array; it holds only the id of the page that the tab shows.
     */
    public static class Tab {
        private String pageId;

        public String getPageId() {
            return pageId;
        }
    }

    private String id;
    private String name;
    private String title;
    private Type type;
    private Link.Mode mode;
    private String url;
    private String imageUrl;
    private String layout;
    private String email;
    private String phone;
    private String description;
    private String style;
    private boolean requiresLogin;
    /**
     * Unlike the three lists below, this field has no initializer, so it is non-null only once
     * fromJson has assigned it.
     */
    private List<Link> links;
    private List<Section> sections = new ArrayList<>();
    private List<Tab> tabs = new ArrayList<>();
    private List<Slide> slides = new ArrayList<>();

    /**
     * Reads each key independently, so a missing key just leaves that field null or empty. A
     * "sections", "tabs" or "slides" element that is not a JSON object makes getJSONObject throw
     * JSONException, and no page is returned.
     */
    public static Page fromJson(JSONObject object) throws JSONException {
        Page page = new Page();
        page.id = optString(object, "id");
        page.name = optString(object, "name");
        page.title = optString(object, "title");
        // isNull also covers a missing key, so type stays null then. A present but unknown name
        // such as "grid" throws IllegalArgumentException instead of JSONException. Locale.US keeps
        // the upper-casing independent of the device language.
        if (!object.isNull("type")) page.type = Type.valueOf(object.getString("type").toUpperCase(Locale.US));
        // Follows the same rules as type: it stays null when absent, and an unknown name throws
        // IllegalArgumentException.
        if (!object.isNull("mode")) page.mode = Link.Mode.valueOf(object.getString("mode").toUpperCase(Locale.US));
        page.url = optString(object, "url");
        page.imageUrl = optString(object, "image");
        page.layout = optString(object, "layout");
        page.email = optString(object, "email");
        page.phone = optString(object, "phone");
        page.description = optString(object, "description");
        page.style = optString(object, "style");
        // A missing key gives false. So does a value that is neither a boolean nor the string
        // "true" or "false".
        page.requiresLogin = object.optBoolean("requires_login", false);
        page.links = linksFromJson(object.optJSONArray("links"));

        JSONArray sections = object.optJSONArray("sections");
        // A missing or non-array "sections" gives null from optJSONArray; the null check in the
        // condition then skips the loop.
        for (int i = 0; sections != null && i < sections.length(); i++) {
            Section section = new Section();
            section.title = optString(sections.getJSONObject(i), "title");
            section.links = linksFromJson(sections.getJSONObject(i).optJSONArray("links"));
            page.sections.add(section);
        }

        JSONArray tabs = object.optJSONArray("tabs");
        for (int i = 0; tabs != null && i < tabs.length(); i++) {
            Tab tab = new Tab();
            tab.pageId = optString(tabs.getJSONObject(i), "page_id");
            page.tabs.add(tab);
        }

        JSONArray slides = object.optJSONArray("slides");
        for (int i = 0; slides != null && i < slides.length(); i++) {
            page.slides.add(Slide.fromJson(slides.getJSONObject(i)));
        }
        return page;
    }

    /**
     * Parses an array of links; null gives an empty list.
     */
    static List<Link> linksFromJson(JSONArray array) throws JSONException {
        List<Link> links = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            links.add(Link.fromJson(array.getJSONObject(i)));
        }
        return links;
    }

    /**
     * The string under key, or null when the key is missing or JSON null.
     */
    static String optString(JSONObject object, String key) {
        // isNull is true both for an absent key and for JSON null, so both give null. Any other
        // value comes back as its string form: 42 gives "42".
        return object.isNull(key) ? null : object.optString(key);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public Type getType() {
        return type;
    }

    public Link.Mode getMode() {
        return mode;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLayout() {
        return layout;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getDescription() {
        return description;
    }

    public String getStyle() {
        return style;
    }

    public boolean getRequiresLogin() {
        return requiresLogin;
    }

    public List<Link> getLinks() {
        return links;
    }

    public List<Section> getSections() {
        return sections;
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    public List<Slide> getSlides() {
        return slides;
    }
}
