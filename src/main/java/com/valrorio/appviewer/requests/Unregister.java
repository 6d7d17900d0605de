package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.user.AuthToken;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * Logs the user out at the organization's logout URL, so the server forgets the access token.
 * The token is taken when the request is built, as the caller drops it right after sending.
 */
public class Unregister extends MeridianJSONRequest<JSONObject> {

    /**
     * The address is fixed when the request is built; setUrl after build has no effect on this
     * request.
     */
    private final String url;
    private final AuthToken token;

    private Unregister(Builder builder) {
        super(builder);
        this.url = builder.url;
        // Read once here, so later changes to the application's token do not reach a request
        // already built.
        this.token = MeridianApplication.getAuthToken();
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected String getBody() {
        // An empty body; the request carries only the bearer header.
        return "";
    }

    @Override
    protected Map<String, String> getHeaders() {
        // With no token at build time there is no Authorization header.
        return UserInfoRequest.bearer(token);
    }

    @Override
    protected JSONObject parseResponse(JSONObject json) {
        return json;
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private String url;

        /**
         * Taken for the callers; the token is the one the application holds.
         */
        public Builder setContext(Context context) {
            // The context is ignored.
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Unregister build() {
            return new Unregister(this);
        }
    }
}
