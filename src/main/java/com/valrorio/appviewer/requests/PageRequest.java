/*
 * Builds the request for one page of an app and parses the answer with Page.fromJson. Its
 * constructor is protected and takes the ids directly, so SectionsRequestFactory can reuse the
 * same URL and parsing from its own builder type.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one page of an app with its sections, tabs, slides and links.
 */
public class PageRequest extends MeridianJSONRequest<Page> {

    private final String appId;
    private final String pageId;

    /**
     * It accepts any MeridianRequest builder, because the superclass needs only the common
     * settings; the ids come in as plain arguments.
     */
    protected PageRequest(MeridianRequest.Builder<?> builder, String appId, String pageId) {
        super(builder);
        this.appId = appId;
        this.pageId = pageId;
    }

    @Override
    protected String getUrl() {
        // The ids are put into the path as is: app "a1" and page "p2" give apps/a1/pages/p2. Unset
        // ids appear as null.
        return apiUrl("apps/" + appId + "/pages/" + pageId);
    }

    @Override
    protected Page parseResponse(JSONObject json) throws JSONException {
        return Page.fromJson(json);
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private String appId;
        private String pageId;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Stores only the key's id, so this and setAppId overwrite each other, and the last call
         * wins.
         */
        public Builder setAppKey(EditorKey appKey) {
            return setAppId(appKey.getId());
        }

        public Builder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public PageRequest build() {
            // Passes the builder's fields as arguments, so PageRequestBuilder, being a subclass of
            // Builder, builds the same plain PageRequest.
            return new PageRequest(this, appId, pageId);
        }
    }

    /**
     * The same builder under the name the tabs screen uses.
     */
    public static class PageRequestBuilder extends Builder {
    }
}
