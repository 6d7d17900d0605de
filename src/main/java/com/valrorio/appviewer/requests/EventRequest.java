/*
 * Builds the request for one event of an app and parses the answer as a Link. The builder collects
 * the app key and the event id, the constructor copies them, and getUrl builds the events path
 * from the two.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one event of an app, as the link its event list holds.
 */
public class EventRequest extends MeridianJSONRequest<Link> {

    private final String appId;
    private final String eventId;

    private EventRequest(Builder builder) {
        super(builder);
        // build() reads the id from the key right away, so a missing app key throws
        // NullPointerException there.
        this.appId = builder.appKey.getId();
        this.eventId = builder.eventId;
    }

    @Override
    protected String getUrl() {
        // Neither id is encoded: app "a1" and event "e9" give apps/a1/events/e9.
        return apiUrl("apps/" + appId + "/events/" + eventId);
    }

    @Override
    protected Link parseResponse(JSONObject json) throws JSONException {
        // The whole answer object is parsed as one link.
        return Link.fromJson(json);
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private EditorKey appKey;
        private String eventId;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setEventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public EventRequest build() {
            return new EventRequest(this);
        }
    }
}
