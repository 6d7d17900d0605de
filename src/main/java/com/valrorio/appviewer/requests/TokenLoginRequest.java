package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.valrorio.appviewer.user.AuthToken;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Logs in again with a stored refresh token (the access grant) at the organization's login URL.
 * The answer is the new token, or null when it holds no access token.
 */
public class TokenLoginRequest extends MeridianJSONRequest<AuthToken> {

    private final String url;
    private final String accessGrant;

    private TokenLoginRequest(Builder builder) {
        super(builder);
        this.url = builder.url;
        this.accessGrant = builder.accessGrant;
    }

    @Override
    protected String getUrl() {
        // The full login URL, used as it is rather than through apiUrl.
        return url;
    }

    @Override
    protected String getBody() {
        // The grant goes out under the field name refresh_token. Uri.encode escapes "+", "/" and
        // "=", so a token ending "ab=" is sent as "ab%3D".
        return "refresh_token=" + Uri.encode(accessGrant);
    }

    @Override
    protected Map<String, String> getHeaders() {
        // Must agree with the form encoding of getBody.
        return Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    protected AuthToken parseResponse(JSONObject json) {
        return AuthToken.fromJson(json);
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private String url;
        private String accessGrant;

        /**
         * Taken for the callers; the login needs nothing from the context.
         */
        public Builder setContext(Context context) {
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setAccessGrant(String accessGrant) {
            this.accessGrant = accessGrant;
            return this;
        }

        public TokenLoginRequest build() {
            return new TokenLoginRequest(this);
        }
    }
}
