package com.valrorio.meridian.requests;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A GET (or a POST when getBody gives a body) whose answer is a JSON object, parsed on the
 * background thread. Bad JSON reaches the error listener as a JSONException.
 */
public abstract class MeridianJSONRequest<T> extends MeridianRequest<T> {

    protected MeridianJSONRequest(Builder<?> builder) {
        super(builder);
    }

    protected abstract String getUrl();

    protected abstract T parseResponse(JSONObject json) throws JSONException;

    protected String getBody() {
        return null;
    }

    /**
     * null sends no extra headers, and http skips its header loop.
     */
    protected Map<String, String> getHeaders() {
        return null;
    }

    @Override
    protected T perform() throws Exception {
        String body = getBody();
        // Whether there is a body decides the method: null means GET. The answer must be a JSON
        // object; a top-level array throws JSONException.
        return parseResponse(new JSONObject(http(body == null ? "GET" : "POST", getUrl(), getHeaders(), body)));
    }
}
