/*
 * Builds a form login request that sends user name and password and reads a token from the answer.
 * The builder collects the full login URL and the credentials. getBody and getHeaders form an
 * URL-encoded form body with a matching content type, and parseResponse hands the answer to
 * AuthToken.fromJson.
 */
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
 * Logs in with user name and password at the organization's login URL. The answer is the token,
 * or null when it holds no access token.
 */
public class PasswordLoginRequest extends MeridianJSONRequest<AuthToken> {

    private final String url;
    private final String username;
    private final String password;

    private PasswordLoginRequest(Builder builder) {
        super(builder);
        this.url = builder.url;
        this.username = builder.username;
        this.password = builder.password;
    }

    @Override
    protected String getUrl() {
        // The URL is used as given, without apiUrl, so the caller passes the organization's full
        // login address.
        return url;
    }

    @Override
    protected String getBody() {
        // Each value is encoded separately, so an & or = inside the password cannot split the
        // form: "a&b" is sent as a%26b. A null field is sent as the text null.
        return "username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
    }

    @Override
    protected Map<String, String> getHeaders() {
        // The content type declares the encoding that getBody uses; it is the only header set
        // here.
        return Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    protected AuthToken parseResponse(JSONObject json) {
        // Any result, including null, comes from AuthToken.fromJson; there is no checking here.
        return AuthToken.fromJson(json);
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private String url;
        private String username;
        private String password;

        /**
         * Taken for the callers; the login needs nothing from the context.
         */
        public Builder setContext(Context context) {
            // The context is neither stored nor used, so passing null is harmless.
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public PasswordLoginRequest build() {
            return new PasswordLoginRequest(this);
        }
    }
}
