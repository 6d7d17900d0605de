package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One step of a route, on one map: its path as interleaved x,y map coordinates, its length in
 * meters, its instructions and the name of its icon.
 */
public class RouteStep implements Serializable {
    private static final long serialVersionUID = 0L;

    private EditorKey mapKey;
    private float distance;
    private String instructions;
    private String icon;
    private float[] pathPoints;

    /**
     * map, distance and points are required; instructions and icon are null when absent.
     */
    public static RouteStep fromJSONObject(JSONObject json, EditorKey appKey) throws JSONException {
        RouteStep step = new RouteStep();
        // The map id is taken relative to the given app key.
        step.mapKey = EditorKey.forMap(json.getString("map"), appKey);
        step.distance = (float) json.getDouble("distance");
        step.instructions = json.isNull("instructions") ? null : json.getString("instructions");
        step.icon = json.isNull("icon") ? null : json.getString("icon");
        JSONArray points = json.getJSONArray("points");
        // Points stay flat, two floats per point, as the JSON gives them.
        step.pathPoints = new float[points.length()];
        for (int i = 0; i < points.length(); i++) {
            step.pathPoints[i] = (float) points.getDouble(i);
        }
        return step;
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    public float getDistance() {
        return distance;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getIcon() {
        return icon;
    }

    public float[] getPathPoints() {
        // The array itself, not a copy.
        return pathPoints;
    }

    /**
     * The number of segments between the path's points: one less than the number of points.
     */
    public int getPathSegmentCount() {
        // Six floats make three points and two segments; fewer than four floats give 0.
        return Math.max(0, pathPoints.length / 2 - 1);
    }
}
