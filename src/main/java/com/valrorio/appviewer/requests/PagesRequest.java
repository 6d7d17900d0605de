/*
 * Builds the request for several pages of an app in one call. The constructor joins the id array
 * once into a comma list, getUrl puts that list into the query, and parseResponse turns each
 * element of "results" into a Page. The constructor is protected so that PagesRequestFactory can
 * reuse it from its own builder.
 */
package com.valrorio.appviewer.requests;

import android.text.TextUtils;

import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads several pages of an app at once, in the order of the ids; unknown ids are left out.
 */
public class PagesRequest extends MeridianJSONRequest<List<Page>> {

    private final String appId;
    private final String pageIds;

    /**
     * The parameters come in directly rather than from a specific builder class. A null appKey
     * throws NullPointerException here, and so does a null pageIds array when TextUtils.join reads
     * it.
     */
    protected PagesRequest(MeridianRequest.Builder<?> builder, EditorKey appKey, String[] pageIds) {
        super(builder);
        this.appId = appKey.getId();
        // Joined once at construction: {"p1","p2"} gives "p1,p2", and an empty array gives "", so
        // the query becomes ids= with nothing after it.
        this.pageIds = TextUtils.join(",", pageIds);
    }

    @Override
    protected String getUrl() {
        // The joined ids go into the query without encoding, so a comma inside an id would look
        // like a separator.
        return apiUrl("apps/" + appId + "/pages?ids=" + pageIds);
    }

    @Override
    protected List<Page> parseResponse(JSONObject json) throws JSONException {
        // The list follows the order of "results". A missing "results" key throws JSONException.
        List<Page> pages = new ArrayList<>();
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            pages.add(Page.fromJson(results.getJSONObject(i)));
        }
        return pages;
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private EditorKey appKey;
        private String[] pageIds;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setPageIds(String[] pageIds) {
            this.pageIds = pageIds;
            return this;
        }

        public PagesRequest build() {
            return new PagesRequest(this, appKey, pageIds);
        }
    }
}
