/*
 * Builds the request for a single app, looked up by id. The builder holds only the id, getUrl puts
 * it into the API path, and the whole JSON answer goes to App.fromJson.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.appviewer.app.App;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one app by its id.
 */
public class AppLookupRequest extends MeridianJSONRequest<App> {

    private final String appId;

    private AppLookupRequest(Builder builder) {
        super(builder);
        this.appId = builder.appId;
    }

    @Override
    protected String getUrl() {
        // The id is put into the path as is: "abc" gives apps/abc. A null id gives apps/null.
        return apiUrl("apps/" + appId);
    }

    @Override
    protected App parseResponse(JSONObject json) throws JSONException {
        // The answer object itself is the app, not a results wrapper.
        return App.fromJson(json);
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private String appId;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public AppLookupRequest build() {
            return new AppLookupRequest(this);
        }
    }
}
