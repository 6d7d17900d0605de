/*
 * Builds the request for one app's placemarks in a given category. The builder collects the app
 * key and the category, and the private constructor copies them. getUrl then builds the API path,
 * and parseResponse reuses PlacemarksRequest's result parsing.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.Placemark;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the placemarks of an app that are of one category, e.g. "restroom".
 */
public class AmenitiesRequest extends MeridianJSONRequest<List<Placemark>> {

    private final String appId;
    private final String category;

    private AmenitiesRequest(Builder builder) {
        super(builder);
        // The app id is read when build() runs, so a builder without setAppKey fails there with a
        // NullPointerException.
        this.appId = builder.appKey.getId();
        this.category = builder.category;
    }

    @Override
    protected String getUrl() {
        // Uri.encode escapes the category for the query string: "rest room" becomes "rest%20room".
        // A null category ends in the text null in the URL.
        return apiUrl("apps/" + appId + "/placemarks?category=" + Uri.encode(category));
    }

    @Override
    protected List<Placemark> parseResponse(JSONObject json) throws JSONException {
        // Shares the {"results":[...]} parsing with PlacemarksRequest, so a missing "results" key
        // throws JSONException here as well.
        return PlacemarksRequest.fromResults(json);
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private EditorKey appKey;
        private String category;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public AmenitiesRequest build() {
            return new AmenitiesRequest(this);
        }
    }
}
