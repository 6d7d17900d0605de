package com.valrorio.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in's plain routing: from a point on a map to a placemark of the same map group, walking along
 * straight legs (first along x, then along y), changing level at the best pair of connector placemarks
 * (elevators, or also stairs and escalators when walking) when the maps differ. Each step gets its distance in
 * meters (from the map's units_per_meter) and an icon from the change of heading; the last step is DirectionsArrived.
 */
final class Directions {
    private static final double WALKING_SPEED = 1.4, ACCESSIBLE_SPEED = 1.0, LEVEL_CHANGE_SECONDS = 30;

    private Directions() {
    }

    /** Answers apps/{appId}/directions: {"routes":[route]} to to_placemark, or to the nearest placemark of to_type. */
    static JSONObject find(ApiServer.AppData app, Map<String, String> q) throws JSONException {
        JSONObject fromMap = ApiServer.find(app.maps, String.valueOf(q.get("from_map")), "map");
        double x = ApiServer.number(q.get("from_x"), "from_x"), y = ApiServer.number(q.get("from_y"), "from_y");
        String transport = q.containsKey("transport") ? q.get("transport") : "walking";
        if (!transport.equals("walking") && !transport.equals("accessible")) {
            throw new ApiServer.Fail(400, "Unknown transport " + transport);
        }
        List<JSONObject> targets = new ArrayList<>();
        if (q.containsKey("to_placemark")) {
            targets.add(ApiServer.find(app.placemarks, q.get("to_placemark"), "placemark"));
        } else if (q.containsKey("to_type")) {
            for (JSONObject placemark : app.placemarks.values()) {
                if (placemark.optString("type").equalsIgnoreCase(q.get("to_type"))) targets.add(placemark);
            }
        } else {
            throw new ApiServer.Fail(400, "Missing to_placemark or to_type");
        }
        JSONObject best = null;
        for (JSONObject target : targets) {
            JSONObject route = route(app, fromMap, x, y, target, transport);
            if (route != null && (best == null || route.getDouble("distance") < best.getDouble("distance"))) best = route;
        }
        if (best == null) throw new ApiServer.Fail(404, "No route to " + (targets.isEmpty() ? q.get("to_type") : "the destination"));
        return new JSONObject().put("routes", new JSONArray().put(best));
    }

    /** The route to the target, or null when the target is on no map of the source map's group. */
    private static JSONObject route(ApiServer.AppData app, JSONObject fromMap, double x, double y, JSONObject target,
                                    String transport) throws JSONException {
        JSONObject toMap = app.maps.get(target.optString("map"));
        if (toMap == null || !toMap.optString("group").equals(fromMap.optString("group"))) return null;
        boolean accessible = transport.equals("accessible");
        List<JSONObject> steps = new ArrayList<>();
        double[] state = {Double.NaN, 0};   // heading of the last leg (degrees), total meters
        double tx = target.getDouble("x"), ty = target.getDouble("y");
        int levelChanges = 0;
        if (fromMap == toMap) {
            legs(steps, state, fromMap, x, y, tx, ty, target.optString("name"));
        } else {
            JSONObject[] pair = connectors(app, fromMap, toMap, x, y, tx, ty, accessible);
            double ex = pair == null ? x : pair[0].getDouble("x"), ey = pair == null ? y : pair[0].getDouble("y");
            legs(steps, state, fromMap, x, y, ex, ey, pair == null ? "" : pair[0].optString("name"));
            String how = pair == null ? "Change" : "Take the " + pair[0].optString("type_name", pair[0].optString("type")).toLowerCase();
            steps.add(step(fromMap, 0, how + " to level " + toMap.optString("level_label"),
                    "DirectionArrowStraight", ex, ey));
            state[0] = Double.NaN;
            levelChanges++;
            legs(steps, state, toMap, pair == null ? x : pair[1].getDouble("x"), pair == null ? y : pair[1].getDouble("y"),
                    tx, ty, target.optString("name"));
        }
        steps.add(step(toMap, 0, "Arrive at " + target.optString("name"), "DirectionsArrived", tx, ty));
        double speed = accessible ? ACCESSIBLE_SPEED : WALKING_SPEED;
        JSONObject route = new JSONObject()
                .put("distance", round(state[1]))
                .put("time", Math.round(state[1] / speed + levelChanges * LEVEL_CHANGE_SECONDS))
                .put("type", transport)
                .put("steps", new JSONArray(steps));
        JSONObject nearest = nearest(app, fromMap, x, y);
        if (nearest != null) {
            route.put("from_placemark_id", nearest.getString("id")).put("from_placemark_name", nearest.optString("name"));
        }
        return route.put("to_placemark_id", target.getString("id")).put("to_placemark_name", target.optString("name"));
    }

    /** Straight legs from (x,y) to (tx,ty) on the map: first along x, then along y; zero-length legs are left out. */
    private static void legs(List<JSONObject> steps, double[] state, JSONObject map, double x, double y, double tx,
                             double ty, String toName) throws JSONException {
        double[][] points = {{x, y}, {tx, y}, {tx, ty}};
        double unitsPerMeter = map.getDouble("units_per_meter");
        List<double[]> legs = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            if (points[i][0] != points[i + 1][0] || points[i][1] != points[i + 1][1]) {
                legs.add(new double[]{points[i][0], points[i][1], points[i + 1][0], points[i + 1][1]});
            }
        }
        for (int i = 0; i < legs.size(); i++) {
            double[] leg = legs.get(i);
            double meters = Math.hypot(leg[2] - leg[0], leg[3] - leg[1]) / unitsPerMeter;
            double heading = Math.toDegrees(Math.atan2(leg[3] - leg[1], leg[2] - leg[0]));
            String icon = Double.isNaN(state[0]) ? "DirectionArrowStraight" : turn(heading - state[0]);
            String text = (Double.isNaN(state[0]) ? "Walk" : phrase(icon) + " and walk") + String.format(" %.0f m", meters)
                    + (i == legs.size() - 1 && !toName.isEmpty() ? " to " + toName : "");
            steps.add(step(map, meters, text, icon, leg));
            state[0] = heading;
            state[1] += meters;
        }
    }

    /** The icon of a turn by the given change of heading (map y grows downward, so a positive change turns right). */
    static String turn(double change) {
        double d = ((change % 360) + 540) % 360 - 180;
        double size = Math.abs(d);
        if (size <= 20) return "DirectionArrowStraight";
        String side = d > 0 ? "Right" : "Left";
        if (size <= 60) return "DirectionArrow" + side + "Soft";
        if (size <= 135) return "DirectionArrow" + side;
        return "DirectionArrow" + side + "Hard";
    }

    private static String phrase(String icon) {
        String side = icon.contains("Right") ? "right" : "left";
        if (icon.endsWith("Straight")) return "Continue straight";
        if (icon.endsWith("Soft")) return "Bear " + side;
        if (icon.endsWith("Hard")) return "Turn sharply " + side;
        return "Turn " + side;
    }

    /**
     * The pair of connector placemarks (same type, one on each map, the second nearest the first) that gives the
     * shortest walk, or null when the maps have none.
     */
    private static JSONObject[] connectors(ApiServer.AppData app, JSONObject fromMap, JSONObject toMap, double x, double y,
                                           double tx, double ty, boolean accessible) throws JSONException {
        List<String> types = accessible ? Arrays.asList("elevator") : Arrays.asList("elevator", "stairs", "escalator");
        JSONObject[] best = null;
        double bestMeters = Double.MAX_VALUE;
        for (JSONObject start : app.placemarks.values()) {
            if (!start.optString("map").equals(fromMap.getString("id")) || !types.contains(start.optString("type"))) continue;
            JSONObject end = null;
            for (JSONObject candidate : app.placemarks.values()) {
                if (candidate.optString("map").equals(toMap.getString("id")) && candidate.optString("type").equals(start.optString("type"))
                        && (end == null || squared(start, candidate) < squared(start, end))) end = candidate;
            }
            if (end == null) continue;
            double meters = (Math.abs(start.getDouble("x") - x) + Math.abs(start.getDouble("y") - y)) / fromMap.getDouble("units_per_meter")
                    + (Math.abs(tx - end.getDouble("x")) + Math.abs(ty - end.getDouble("y"))) / toMap.getDouble("units_per_meter");
            if (meters < bestMeters) {
                bestMeters = meters;
                best = new JSONObject[]{start, end};
            }
        }
        return best;
    }

    /** The placemark of the map nearest the point, or null when the map has none. */
    private static JSONObject nearest(ApiServer.AppData app, JSONObject map, double x, double y) throws JSONException {
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JSONObject placemark : app.placemarks.values()) {
            if (!placemark.optString("map").equals(map.getString("id"))) continue;
            double d = Math.hypot(placemark.getDouble("x") - x, placemark.getDouble("y") - y);
            if (d < best) {
                best = d;
                nearest = placemark;
            }
        }
        return nearest;
    }

    private static double squared(JSONObject a, JSONObject b) throws JSONException {
        double dx = a.getDouble("x") - b.getDouble("x"), dy = a.getDouble("y") - b.getDouble("y");
        return dx * dx + dy * dy;
    }

    private static JSONObject step(JSONObject map, double meters, String instructions, String icon, double... points)
            throws JSONException {
        JSONArray flat = new JSONArray();
        for (double point : points) flat.put(point);
        return new JSONObject().put("map", map.getString("id")).put("distance", round(meters))
                .put("instructions", instructions).put("icon", icon).put("points", flat);
    }

    private static double round(double meters) {
        return Math.round(meters * 10) / 10.0;
    }
}
