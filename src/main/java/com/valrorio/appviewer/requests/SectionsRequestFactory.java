/*
 * Makes a PageRequest from a builder type of its own, taking an app key and a page id. The
 * constructor turns the key into its id and hands both to PageRequest's protected constructor, so
 * URL and parsing are those of PageRequest.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

/**
 * Loads a list page; its sections come with the page, so this is a page request.
 */
public class SectionsRequestFactory extends PageRequest {

    private SectionsRequestFactory(SectionsRequestBuilder builder) {
        // The key's id is read when build() runs, so a builder without setAppKey throws
        // NullPointerException.
        super(builder, builder.appKey.getId(), builder.pageId);
    }

    /**
     * Its setters return SectionsRequestBuilder, so chained calls keep this type, and build()
     * returns the subclass.
     */
    public static class SectionsRequestBuilder extends MeridianRequest.Builder<SectionsRequestBuilder> {
        private EditorKey appKey;
        private String pageId;

        public SectionsRequestBuilder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public SectionsRequestBuilder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public SectionsRequestFactory build() {
            return new SectionsRequestFactory(this);
        }
    }
}
