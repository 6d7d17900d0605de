/*
 * Builds the request for one placemark of an app by its id. The builder collects the app key and
 * the placemark id, getUrl builds the path from them, and the whole answer goes to
 * Placemark.fromJson.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.appviewer.models.Placemark;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one placemark of an app.
 */
public class PlacemarkRequest extends MeridianJSONRequest<Placemark> {

    private final String appId;
    private final String placemarkId;

    private PlacemarkRequest(Builder builder) {
        super(builder);
        // The app id is read at build time, so a missing setAppKey call throws
        // NullPointerException there.
        this.appId = builder.appKey.getId();
        this.placemarkId = builder.placemarkId;
    }

    @Override
    protected String getUrl() {
        // The ids are put into the path as is: app "a1" and placemark "m7" give
        // apps/a1/placemarks/m7.
        return apiUrl("apps/" + appId + "/placemarks/" + placemarkId);
    }

    @Override
    protected Placemark parseResponse(JSONObject json) throws JSONException {
        // The answer object itself is the placemark, not a results wrapper.
        return Placemark.fromJson(json);
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private EditorKey appKey;
        private String placemarkId;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setPlacemarkId(String placemarkId) {
            this.placemarkId = placemarkId;
            return this;
        }

        public PlacemarkRequest build() {
            return new PlacemarkRequest(this);
        }
    }
}
