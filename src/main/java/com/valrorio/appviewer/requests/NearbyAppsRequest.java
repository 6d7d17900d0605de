/*
 * Builds the request for an organization's apps near a location. The builder holds the
 * organization id and an android Location. The constructor copies out only the latitude and
 * longitude, getUrl puts them into the query, and parseResponse turns each element of "results"
 * into an App, keeping the server's order.
 */
package com.valrorio.appviewer.requests;

import android.location.Location;

import com.valrorio.appviewer.app.App;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the apps of an organization, nearest to the given location first.
 */
public class NearbyAppsRequest extends MeridianJSONRequest<List<App>> {

    private final String orgId;
    private final double latitude;
    private final double longitude;

    private NearbyAppsRequest(Builder builder) {
        super(builder);
        this.orgId = builder.orgId;
        // The coordinates are copied when build() runs, so later changes to the Location object do
        // not reach the request. A null location throws NullPointerException here.
        this.latitude = builder.location.getLatitude();
        this.longitude = builder.location.getLongitude();
    }

    @Override
    protected String getUrl() {
        // The doubles are concatenated in Java's default format: 52.5 gives lat=52.5. A value
        // smaller in magnitude than 0.001 comes out in exponent form, so 0.0001 gives 1.0E-4.
        return apiUrl("orgs/" + orgId + "/apps?lat=" + latitude + "&lng=" + longitude);
    }

    @Override
    protected List<App> parseResponse(JSONObject json) throws JSONException {
        // A missing "results" key throws JSONException from getJSONArray; an empty array gives an
        // empty list.
        List<App> apps = new ArrayList<>();
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            apps.add(App.fromJson(results.getJSONObject(i)));
        }
        return apps;
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private String orgId;
        private Location location;

        public Builder setOrgId(String orgId) {
            this.orgId = orgId;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public NearbyAppsRequest build() {
            return new NearbyAppsRequest(this);
        }
    }
}
