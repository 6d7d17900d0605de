/*
 * Fetches one map of an app by its id and parses it into a MapInfo. The Builder collects the two
 * ids and the listeners. The inherited flow issues a GET to getUrl and hands the whole JSON object
 * to parseResponse, which tags the map with an EditorKey for the app.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One map of an app.
 */
public class MapInfoRequest extends MeridianJSONRequest<MapInfo> {
    private final String appId;
    private final String mapId;

    private MapInfoRequest(Builder builder) {
        super(builder);
        this.appId = builder.appId;
        this.mapId = builder.mapId;
    }

    @Override
    protected String getUrl() {
        // The ids are inserted as given, producing apps/{appId}/maps/{mapId} under the API base.
        return apiUrl("apps/" + appId + "/maps/" + mapId);
    }

    @Override
    protected MapInfo parseResponse(JSONObject json) throws JSONException {
        // The whole response object is the map, with no results wrapper as in the group request.
        return MapInfo.fromJSON(json, EditorKey.forApp(appId));
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private String appId;
        private String mapId;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setMapId(String mapId) {
            this.mapId = mapId;
            return this;
        }

        public MapInfoRequest build() {
            return new MapInfoRequest(this);
        }
    }
}
