package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One map of an app: a level of a map group, with its image and scale.
 */
public class MapInfo {
    public EditorKey key;
    public String name;
    /**
     * Key of the map group (its parent is the app key), or null when the map is in no group.
     */
    public EditorKey groupKey;
    public int level;
    public String levelLabel;
    public float unitsPerMeter;
    public int width;
    public int height;
    public String imageUrl;

    public static MapInfo fromJSON(JSONObject json, EditorKey appKey) throws JSONException {
        MapInfo info = new MapInfo();
        info.key = EditorKey.forMap(json.getString("id"), appKey);
        info.name = optString(json, "name");
        String group = optString(json, "group");
        // The group key sits under the app key, like the map key.
        info.groupKey = group == null ? null : new EditorKey(group, appKey);
        // level and units_per_meter are required and throw when absent.
        info.level = json.getInt("level");
        info.levelLabel = optString(json, "level_label");
        info.unitsPerMeter = (float) json.getDouble("units_per_meter");
        // Width and height are 0 when absent; MapView then places points unscaled.
        info.width = json.optInt("width");
        info.height = json.optInt("height");
        info.imageUrl = optString(json, "image");
        return info;
    }

    private static String optString(JSONObject json, String name) throws JSONException {
        // An absent key and a JSON null both give null.
        return json.isNull(name) ? null : json.getString(name);
    }
}
