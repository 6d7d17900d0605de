/*
 * Reads an app's basic properties (ids, name, version, level, location, distance and feature
 * flags) from JSON through optional getters, so a missing key gives a default value instead of an
 * error. Feature names are matched to App.Feature constants, and unknown names are logged and
 * skipped.
 */
package com.valrorio.appviewer.app;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("AppInfo");

    private String appId;
    private String domain;
    private String orgId;
    private String name;
    private String versionName;
    private int appLevel;
    private boolean standardUi;
    private String location;
    private String address;
    private double distance;
    /**
     * A set, so a feature listed twice in the JSON is stored once.
     */
    private Set<App.Feature> features = new HashSet<>();

    private AppInfo() {
        // Add a private constructor so that it can only be created from the json factory method
    }

    /**
     * Missing keys become "" for strings, 0 for app_level, false for standard_ui and NaN for
     * distance, because optDouble returns NaN by default.
     */
    public static AppInfo fromJson(final JSONObject json) throws JSONException {
        final AppInfo appInfo = new AppInfo();
        appInfo.setAppId(json.optString("id"));
        appInfo.setDomain(json.optString("domain"));
        appInfo.setOrgId(json.optString("org_id"));
        appInfo.setName(json.optString("name"));
        appInfo.setVersionName(json.optString("version_name"));
        appInfo.setAppLevel(json.optInt("app_level"));
        appInfo.setStandardUi(json.optBoolean("standard_ui"));
        appInfo.setLocation(json.optString("location"));
        appInfo.setAddress(json.optString("address"));
        appInfo.setDistance(json.optDouble("distance"));
        final JSONArray featuresJson = json.optJSONArray("features");
        if (featuresJson != null) {
            for (int i = 0; i < featuresJson.length(); i++) {
                try {
                    // Upper-casing with Locale.ENGLISH turns "nav_kit" into NAV_KIT on any device
                    // locale, whereas some default locales would change the letter i differently.
                    // valueOf throws IllegalArgumentException for names that match no constant,
                    // which is logged and skipped.
                    appInfo.addFeature(App.Feature.valueOf(featuresJson.getString(i).toUpperCase(Locale.ENGLISH)));
                } catch (IllegalArgumentException iae) {
                    logger.warn("Couldnt find feature %s", featuresJson.getString(i));
                }
            }
        }
        return appInfo;
    }

    public String getAppId() {
        return appId;
    }

    public void setDistance(final double distance) {
        this.distance = distance;
    }

    public void setAppLevel(final int appLevel) {
        this.appLevel = appLevel;
    }

    public void addFeature(final App.Feature feature) {
        this.features.add(feature);
    }

    public void setAppId(final String appId) {
        this.appId = appId;
    }

    public void setStandardUi(final boolean standardUi) {
        this.standardUi = standardUi;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(final String domain) {
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public void setOrgId(final String orgId) {
        this.orgId = orgId;
    }

    public double getDistance() {
        return distance;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setVersionName(final String versionName) {
        this.versionName = versionName;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    @Override public String toString() {
        return "App{" +
                "appId='" + appId + '\'' +
                ", domain='" + domain + '\'' +
                ", orgId='" + orgId + '\'' +
                ", name='" + name + '\'' +
                ", versionName='" + versionName + '\'' +
                ", appLevel=" + appLevel +
                ", standardUI=" + standardUi +
                ", location='" + location + '\'' +
                ", address='" + address + '\'' +
                ", distance=" + distance +
                ", features=" + features +
                '}';
    }
}
