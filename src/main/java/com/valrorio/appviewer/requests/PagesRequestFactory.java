/*
 * Makes a PagesRequest from a builder type of its own. The builder collects the app key and the
 * page ids, and the private constructor hands them to PagesRequest's protected constructor. URL
 * and parsing are therefore exactly those of PagesRequest.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

/**
 * Loads the pages of the tabs of a tabs page: a pages request.
 */
public class PagesRequestFactory extends PagesRequest {

    /**
     * Passes the builder both as the common settings and as the source of the key and ids.
     */
    private PagesRequestFactory(PagesRequestBuilder builder) {
        super(builder, builder.appKey, builder.pageIds);
    }

    /**
     * A separate builder type, not PagesRequest.Builder, so its setters return PagesRequestBuilder
     * for chaining, and build() returns this subclass.
     */
    public static class PagesRequestBuilder extends MeridianRequest.Builder<PagesRequestBuilder> {
        private EditorKey appKey;
        private String[] pageIds;

        public PagesRequestBuilder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public PagesRequestBuilder setPageIds(String[] pageIds) {
            this.pageIds = pageIds;
            return this;
        }

        public PagesRequestFactory build() {
            return new PagesRequestFactory(this);
        }
    }
}
