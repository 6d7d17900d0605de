package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.user.AuthToken;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the profile of the logged-in user from the organization's user info URL, sending the
 * app's access token.
 */
public class UserInfoRequest extends MeridianJSONRequest<UserInfo> {

    private final String url;
    private final AuthToken token;

    private UserInfoRequest(Builder builder) {
        super(builder);
        this.url = builder.url;
        // Read once at build time; a request built before login sends no Authorization header.
        this.token = MeridianApplication.getAuthToken();
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected Map<String, String> getHeaders() {
        return bearer(token);
    }

    @Override
    protected UserInfo parseResponse(JSONObject json) throws JSONException {
        // A response that UserInfo.fromJson cannot read fails with its JSONException.
        return UserInfo.fromJson(json);
    }

    /**
     * The Authorization header of the token, or none without a token.
     */
    static Map<String, String> bearer(AuthToken token) {
        // Returns null, not an empty map, without a token. For an access token "abc" the header is
        // "Authorization: Bearer abc". The singleton map cannot be changed by the caller.
        return token == null ? null : Collections.singletonMap("Authorization", "Bearer " + token.getAccessToken());
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private String url;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Taken for the callers; the token is the one the application holds.
         */
        public Builder setContext(Context context) {
            // The context is ignored.
            return this;
        }

        public UserInfoRequest build() {
            return new UserInfoRequest(this);
        }
    }
}
