/*
 * Holds one placemark parsed from JSON. fromJson reads the fields with Page's helpers, so missing
 * strings are null and links is an empty list. It also turns the category string into a
 * Facility.Type. toString prints the identifying fields for logs.
 */
package com.valrorio.appviewer.models;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A placemark of the app as its pages show it. Its type is the facility type of its category, which
 * also gives its icon.
 */
public class Placemark {

    private String id;
    private String name;
    private String mapId;
    /**
     * The parsed category, which Facility.Type.parse derives from the "type" string.
     */
    private Facility.Type type;
    /**
     * The category's display text, taken as sent; it is independent of the parsed type.
     */
    private String typeName;
    private String url;
    private String email;
    private String phone;
    private String imageUrl;
    private String location;
    private String description;
    private List<Link> links;

    public static Placemark fromJson(JSONObject object) throws JSONException {
        Placemark placemark = new Placemark();
        placemark.id = Page.optString(object, "id");
        placemark.name = Page.optString(object, "name");
        // The JSON key is "map", not "map_id".
        placemark.mapId = Page.optString(object, "map");
        // An unknown or missing category becomes GENERIC.
        placemark.type = Facility.Type.parse(Page.optString(object, "type"));
        placemark.typeName = Page.optString(object, "type_name");
        placemark.url = Page.optString(object, "url");
        placemark.email = Page.optString(object, "email");
        placemark.phone = Page.optString(object, "phone");
        placemark.imageUrl = Page.optString(object, "image");
        placemark.location = Page.optString(object, "location");
        placemark.description = Page.optString(object, "description");
        // Uses linksFromJson, so a missing "links" array gives an empty list rather than null.
        placemark.links = Page.linksFromJson(object.optJSONArray("links"));
        return placemark;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMapId() {
        return mapId;
    }

    public Facility.Type getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getUrl() {
        return url;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public List<Link> getLinks() {
        return links;
    }

    @Override
    public String toString() {
        // Leaves out url, contact details, description and links. Null fields print as the text
        // null inside the quotes.
        return "Placemark{id='" + id + "', name='" + name + "', map='" + mapId + "', type=" + type + '}';
    }
}
