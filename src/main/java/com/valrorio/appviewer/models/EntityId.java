package com.valrorio.appviewer.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reference to an entity of the app by id, e.g. {"id":"map-1","type":"map"} in the app's maps.
 */
public class EntityId implements MapItem {

    private String id;

    public static EntityId fromJson(JSONObject object) throws JSONException {
        EntityId entityId = new EntityId();
        // Throws JSONException when "id" is missing. Other keys such as "type" are ignored.
        entityId.id = object.getString("id");
        return entityId;
    }

    @Override
    public String getMapId() {
        // The id serves as the map id, e.g. "map-1" for {"id":"map-1","type":"map"}.
        return id;
    }

    @Override
    public String toString() {
        return "EntityId{id='" + id + "'}";
    }
}
