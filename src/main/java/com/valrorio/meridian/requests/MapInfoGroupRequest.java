/*
 * Fetches the maps of one map group and turns them into a list of MapInfo. The Builder collects
 * the app id, the group id and the listeners. The inherited request flow calls getUrl for a GET
 * and passes the parsed JSON object to parseResponse. That method converts each entry of the
 * results array with one EditorKey made for the app.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The maps of one map group, in the order the server gives them.
 */
public class MapInfoGroupRequest extends MeridianJSONRequest<List<MapInfo>> {
    private final String appId;
    private final String groupId;

    private MapInfoGroupRequest(Builder builder) {
        super(builder);
        this.appId = builder.appId;
        this.groupId = builder.groupId;
    }

    @Override
    protected String getUrl() {
        // The ids are concatenated unescaped, so the path is apps/{appId}/mapgroups/{groupId}/maps
        // under the configured API base.
        return apiUrl("apps/" + appId + "/mapgroups/" + groupId + "/maps");
    }

    @Override
    protected List<MapInfo> parseResponse(JSONObject json) throws JSONException {
        // One key is built once and shared by every map in the list.
        EditorKey appKey = EditorKey.forApp(appId);
        // A missing or non-array results field throws JSONException, which ends up at the error
        // listener.
        JSONArray results = json.getJSONArray("results");
        List<MapInfo> maps = new ArrayList<>();
        // An empty array yields an empty list, and the entries keep the server's order.
        for (int i = 0; i < results.length(); i++) {
            maps.add(MapInfo.fromJSON(results.getJSONObject(i), appKey));
        }
        return maps;
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private String appId;
        private String groupId;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public MapInfoGroupRequest build() {
            return new MapInfoGroupRequest(this);
        }
    }
}
