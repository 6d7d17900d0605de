/*
 * Builds the request for the unread message count. The constructor adds the app and device ids to
 * the given URL and takes the current token from MeridianApplication. getHeaders sends that token
 * using UserInfoRequest.bearer, and parseResponse reads the number from "count".
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.user.AuthToken;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts the user's unread inbox messages at the organization's badge count URL, sending the app's
 * access token.
 */
public class UnreadCountRequest extends MeridianJSONRequest<Integer> {

    private final String url;
    private final AuthToken token;

    private UnreadCountRequest(Builder builder) {
        super(builder);
        this.url = Uri.parse(builder.url).buildUpon()
                .appendQueryParameter("app_id", builder.appId)
                .appendQueryParameter("device_id", builder.deviceId)
                .build().toString();
        // The token is taken once, when build() runs, so a token that changes later is not picked
        // up by a request that is already built.
        this.token = MeridianApplication.getAuthToken();
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected Map<String, String> getHeaders() {
        // The headers come from the token captured in the constructor, not from a fresh lookup.
        return UserInfoRequest.bearer(token);
    }

    @Override
    protected Integer parseResponse(JSONObject json) throws JSONException {
        // getInt also accepts a numeric string, so "3" gives 3. A missing or non-numeric "count"
        // throws JSONException.
        return json.getInt("count");
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private String url;
        private String appId;
        private String deviceId;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public UnreadCountRequest build() {
            return new UnreadCountRequest(this);
        }
    }
}
