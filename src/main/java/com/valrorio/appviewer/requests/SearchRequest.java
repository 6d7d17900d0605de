/*
 * Builds the request for a text search within one app. The builder collects the app key and the
 * query text, getUrl encodes the query into the search path, and parseResponse turns each hit in
 * "results" into a Link.
 */
package com.valrorio.appviewer.requests;

import android.net.Uri;

import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the pages and placemarks of an app; the hits come as links.
 */
public class SearchRequest extends MeridianJSONRequest<List<Link>> {

    private final String appId;
    private final String query;

    private SearchRequest(Builder builder) {
        super(builder);
        // A missing app key fails here with NullPointerException, when build() runs.
        this.appId = builder.appKey.getId();
        this.query = builder.query;
    }

    @Override
    protected String getUrl() {
        // Uri.encode escapes the query: "gate 5" becomes "gate%205", and "&" becomes "%26", so it
        // cannot start a new parameter.
        return apiUrl("apps/" + appId + "/search?q=" + Uri.encode(query));
    }

    @Override
    protected List<Link> parseResponse(JSONObject json) throws JSONException {
        // The hits stay in the server's order. An empty "results" array gives an empty list, and a
        // missing one throws JSONException.
        List<Link> links = new ArrayList<>();
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            links.add(Link.fromJson(results.getJSONObject(i)));
        }
        return links;
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private EditorKey appKey;
        private String query;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(this);
        }
    }
}
