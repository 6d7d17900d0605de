/*
 * Builds an App model from a server JSON object, delegating each part to its own fromJson parser.
 * App info comes from "properties", while organization, featured content, maps and facilities come
 * from top-level keys. The theme comes from a top-level "theme" or, failing that, from
 * "properties.theme". After fromJson the maps and facilities lists are never null (empty when
 * their key is absent), but the other parts are null when their keys are missing. fromProperties
 * wraps a bare properties object so it goes through the same path.
 */
package com.valrorio.appviewer.app;

import com.valrorio.appviewer.models.EntityId;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.utils.collections.ListFactory;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App {
    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("App");

    /**
     * Package-private so other classes in this package can read them directly, not only through
     * the getters.
     */
    AppInfo appInfo;
    Organization organization;
    AppTheme appTheme;
    AppFeatured appFeatured;
    List<EntityId> maps;
    List<Facility> facilities;

    /**
     * Logs the whole incoming JSON at debug level before parsing. A JSONException from any nested
     * parser propagates out, so no partial App is returned.
     */
    public static App fromJson(JSONObject object) throws JSONException {
        logger.debug("Got this JSON for an app object: %s", object.toString());
        final App app = new App();
        // Without "properties" the app info stays null.
        if (object.has("properties")) {
            app.setAppInfo(AppInfo.fromJson(object.getJSONObject("properties")));
        }
        app.setOrganization(parseOrganization(object));
        app.setAppTheme(parseTheme(object));
        app.setAppFeatured(parseFeatured(object));
        app.setMaps(parseMaps(object));
        app.setFacilities(parseFacilities(object));
        logger.debug("GOT THIS APP: %s", app);
        return app;
    }

    /**
     * Because only "properties" is present, the result has app info and possibly a theme from
     * "properties.theme". Organization and featured stay null, and maps and facilities are empty
     * lists.
     */
    public static App fromProperties(JSONObject properties) throws JSONException {
        final JSONObject object = new JSONObject();
        object.put("properties", properties);
        return App.fromJson(object);
    }

    /**
     * A top-level "theme" wins over "properties.theme". For example
     * {"theme":{...},"properties":{"theme":{...}}} uses the first, and the nested one is only
     * reached when the top-level key is absent.
     */
    private static AppTheme parseTheme(JSONObject object) throws JSONException {
        if (object.has("theme")) {
            return AppTheme.fromJson(object.getJSONObject("theme"));
        } else if (object.has("properties")) {
            JSONObject properties = object.getJSONObject("properties");
            if (properties.has("theme")) {
                return AppTheme.fromJson(properties.getJSONObject("theme"));
            }
        }
        return null;
    }

    private static Organization parseOrganization(JSONObject object) throws JSONException {
        return object.has("organization") ? Organization.fromJson(object.getJSONObject("organization"))
                : null;
    }

    private static AppFeatured parseFeatured(JSONObject object) throws JSONException {
        return object.has("featured") ? AppFeatured.fromJson(object.getJSONObject("featured"))
                : null;
    }

    /**
     * Every element of "maps" must be a JSON object, or getJSONObject throws JSONException.
     */
    private static List<EntityId> parseMaps(JSONObject object) throws JSONException {
        List<EntityId> entityIds;
        if (object.has("maps")) {
            final JSONArray array = object.getJSONArray("maps");
            entityIds = ListFactory.newList();
            for (int i = 0; i < array.length(); i++) {
                entityIds.add(EntityId.fromJson(array.getJSONObject(i)));
            }
        } else {
            entityIds = ListFactory.newList();
        }
        return entityIds;
    }

    /**
     * "facilities" is an object whose values are arrays, and the keys themselves are dropped. For
     * example {"a":[f1,f2],"b":[f3]} flattens to [f1,f2,f3], with groups in the order keys()
     * returns them.
     */
    private static List<Facility> parseFacilities(JSONObject object) throws JSONException {
        List<Facility> facilities;
        if (object.has("facilities")) {
            final JSONObject facilitiesByKey = object.getJSONObject("facilities");
            final Iterator<String> iterator = facilitiesByKey.keys();
            facilities = ListFactory.newList();
            while (iterator.hasNext()) {
                final String currentKey = iterator.next();
                JSONArray arr = facilitiesByKey.getJSONArray(currentKey);
                for (int i = 0; i < arr.length(); i++) {
                    facilities.add(Facility.fromJson(arr.getJSONObject(i)));
                }
            }
        } else {
            facilities = ListFactory.newList();
        }
        return facilities;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setAppFeatured(final AppFeatured appFeatured) {
        this.appFeatured = appFeatured;
    }

    public void setAppInfo(final AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setAppTheme(final AppTheme appTheme) {
        this.appTheme = appTheme;
    }

    public void setOrganization(final Organization organization) {
        this.organization = organization;
    }

    public void setMaps(final List<EntityId> maps) {
        this.maps = maps;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setFacilities(final List<Facility> facilities) {
        this.facilities = facilities;
    }

    public AppTheme getAppTheme() {
        return appTheme;
    }

    public AppFeatured getAppFeatured() {
        return appFeatured;
    }

    public List<EntityId> getMaps() {
        return maps;
    }

    public List<Facility> getFacilities() {
        return facilities;
    }

    @Override public String toString() {
        return "App{" +
                "appInfo=" + appInfo +
                ", organization=" + organization +
                ", appTheme=" + appTheme +
                ", appFeatured=" + appFeatured +
                ", maps=" + maps +
                ", facilities=" + facilities +
                '}';
    }


    /**
     * AppInfo.fromJson matches these by their exact upper-cased names, so renaming a constant
     * changes which JSON strings are recognised.
     */
    public enum Feature {
        APP_MAKER,
        APPLE_LOCATION,
        BEACONS,
        BLU_DOT_KIT,
        DEMO,
        LEGACY_PLACEMARKS,
        LEGACY_ROUTING,
        NAV_KIT,
        NEW_SDK,
        REPORTS,
        TRIAL,
        ZONES,
    }
}
