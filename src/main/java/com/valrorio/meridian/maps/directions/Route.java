package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Geom;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maps.MapInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model class representing a route between a {@link DirectionsSource.MapPoint} source and a {@link DirectionsDestination}.
 */
public class Route implements Serializable {
    private static final long serialVersionUID = 0L;

    private static final MeridianLogger logger = MeridianLogger.forTag("Route").andFeature(MeridianLogger.Feature.DIRECTIONS);

    private DirectionsSource.MapPoint originPoint;
    private float distance;
    private double expectedTravelTime;
    private List<RouteStep> steps;
    private List<String> advisoryNotices;
    private TransportType transportType;
    private Placemark nearestPlacemarkToOrigin;
    private Placemark nearestPlacemarkToDestination;

    /**
     * A utility class used to automatically determine a user's progress along their route.
     */
    public static class AutoAdvanceInfo {
        private int autoAdvanceIndex = 0;
        private Boolean shouldReroute = false;
        private PointF point = new PointF(0, 0);

        /**
         * All distances are computed in map units and divided by unitsPerMeter. currentMap must be
         * the map the location is on, or the meter thresholds below are wrong.
         */
        private AutoAdvanceInfo(MeridianLocation location, List<RouteStep> steps, MapInfo currentMap, DirectionsSource.MapPoint sourceLocation) {
            this.point.set(location.getPoint());

            double distance = Double.MAX_VALUE;

            // Check the location against each step in the route and find
            // the point that has the lowest distance offset.  If multiple
            // steps have the same distance, then the step that comes later
            // in the route will take precedence since its distance value
            // is checked last.
            for (RouteStep step : steps) {
                // Steps on other maps are skipped. If no step shares the location's map, distance
                // stays at Double.MAX_VALUE, the index stays 0 and the reroute check below runs.
                if (!step.getMapKey().equals(location.getMapKey())) {
                    continue;
                }

                PolylineProjection projection = new PolylineProjection(location.getPoint(), step.getPathPoints());

                // Distance from the location to this step's path, in meters.
                double stepDistance = projection.getDistance() / currentMap.unitsPerMeter;

                if (stepDistance <= distance) {
                    this.autoAdvanceIndex = steps.indexOf(step);
                    distance = stepDistance;

                    // Snap the point to the route when the location is within 5 meters of it.
                    if (distance < 5) {
                       // The point is only snapped on a new best match. So it ends up as the
                       // projection onto the best step when that step is under 5 m away, and
                       // otherwise stays at the raw location.
                       this.point.set(projection.getClosestPoint());
                    }
                }
            }

            // Check if we are very close to the end of a step and automatically go ahead
            // and advance to the next one.
            if (this.autoAdvanceIndex + 1 < steps.size()) {
                RouteStep currentStep = steps.get(this.autoAdvanceIndex);
                RouteStep nextStep = steps.get(this.autoAdvanceIndex + 1);
                // Path points are interleaved x,y pairs. The first pair is where the next step
                // begins.
                float[] path = nextStep.getPathPoints();

                PointF checkPoint = new PointF(path[0], path[1]);

                // Only advance when both steps are on the same map.
                if (nextStep.getMapKey().equals(currentStep.getMapKey())) {
                    float checkPointDistance = (float) (Geom.distanceBetweenTwoPoints(location.getPoint(), checkPoint) / currentMap.unitsPerMeter);

                    // Advances when the location is within 15% of the current step's length from
                    // the next step's start; for a 20 m step that is 3 m. The point then jumps to
                    // the next step's start.
                    if (checkPointDistance < 0.15f * currentStep.getDistance()) {
                        this.autoAdvanceIndex++;
                        this.point.set(checkPoint.x, checkPoint.y);
                    }
                }
            }

            // If the location is more than 10 meters away from the route, new directions
            // are requested.
            if (distance > 10) {
                // Unless the location is within 10 meters of the line connecting the source
                // and the start of the first step.
                shouldReroute = true;

                // This is reached whenever no step on the location's map came within 10 m, so
                // steps must hold at least one entry with at least one point.
                RouteStep firstStep = steps.get(0);
                float[] path = firstStep.getPathPoints();
                PointF firstStepSourcePoint = new PointF(path[0], path[1]);

                // For the check to be valid, the location, the source and the first step
                // need to be on the same map.
                if (location.getMapKey().equals(sourceLocation.getMapKey()) && location.getMapKey().equals(firstStep.getMapKey())) {
                    // Covers the stretch between the origin and the start of the first step.
                    PointF closestOnOriginLeg = Geom.closestPointAlongLineToPoint(sourceLocation.getPoint(), firstStepSourcePoint, location.getPoint());
                    double originLegDistance = Geom.distanceBetweenTwoPoints(closestOnOriginLeg, location.getPoint()) / currentMap.unitsPerMeter;

                    if (originLegDistance <= 10) {
                        shouldReroute = false;
                    }
                }
            }
        }

        public int getAutoAdvanceIndex() {
            return this.autoAdvanceIndex;
        }

        public PointF getPoint() {
            return this.point;
        }

        public Boolean getShouldReroute() {
            return this.shouldReroute;
        }
    }

    /**
     * Projects a point onto a polyline given as interleaved x,y floats. Distances stay in map
     * units.
     */
    private static class PolylineProjection {
        private PointF closestPoint = new PointF(0, 0);
        private double distance = Double.MAX_VALUE;

        // Distance along the path to the closest point, and the path length covered so far.
        private double distanceAlongPath = 0;
        private double cumulativePathLength = 0;

        public PolylineProjection(PointF point, float[] pathPoints) {
            // With more than one point, project onto each segment; with a single point,
            // simply measure the distance to that point.
            if ((pathPoints.length / 2) > 1) {
                PointF segmentStart = new PointF(0, 0);
                PointF segmentEnd = new PointF(0, 0);

                for (int i = 2; i + 1 < pathPoints.length; i += 2) {
                    segmentStart.set(pathPoints[i - 2], pathPoints[i - 1]);
                    segmentEnd.set(pathPoints[i], pathPoints[i + 1]);

                    PointF closestOnSegment = Geom.closestPointAlongLineToPoint(segmentStart, segmentEnd, point);
                    double lineDistance = Geom.distanceBetweenTwoPoints(point, closestOnSegment);

                    // The strict comparison keeps the earliest segment when two are equally close.
                    if (lineDistance < this.distance) {
                        closestPoint.set(closestOnSegment.x, closestOnSegment.y);
                        this.distance = lineDistance;
                        this.distanceAlongPath = this.cumulativePathLength + Geom.distanceBetweenTwoPoints(segmentStart, closestPoint);
                    }

                    // This is added after the comparison, so it holds the total length of the
                    // segments before the current one.
                    this.cumulativePathLength += Geom.distanceBetweenTwoPoints(segmentStart, segmentEnd);
                }
            } else if (pathPoints.length == 2) {
                this.closestPoint.set(pathPoints[0], pathPoints[1]);
                this.distance = Geom.distanceBetweenTwoPoints(point, new PointF(pathPoints[0], pathPoints[1]));
            }
        }

        public PointF getClosestPoint() {
            return this.closestPoint;
        }

        /**
         * Returned in unscaled map units; callers divide by unitsPerMeter.
         */
        public double getDistance() {
            return this.distance;
        }
    }

    /**
     * Builds a route from the given inflated JSONObject.
     *
     * @param json json object containing the route data.
     * @return a Route object created according to the json content.
     */
    public static Route fromJSONObject(JSONObject json, EditorKey appKey, DirectionsSource.MapPoint originPoint) throws JSONException {
        // distance, time, type and steps are required and throw JSONException when missing. Any
        // type other than walking or accessible leaves transportType null.
        final Route route = new Route();
        route.distance = (float) json.getDouble("distance");
        route.expectedTravelTime = json.getDouble("time");

        String typeStr = json.getString("type");

        if ("walking".equals(typeStr)) {
            route.transportType = TransportType.WALKING;
        } else if ("accessible".equals(typeStr)) {
            route.transportType = TransportType.ACCESSIBLE;
        }

        route.originPoint = originPoint;

        route.steps = new ArrayList<>();
        JSONArray stepsJSON = json.getJSONArray("steps");

        for (int stepIndex = 0; stepIndex < stepsJSON.length(); stepIndex++) {
            RouteStep step = RouteStep.fromJSONObject(stepsJSON.getJSONObject(stepIndex), appKey);
            route.steps.add(step);
        }

        // The notices are optional; without them the list is empty.
        route.advisoryNotices = new ArrayList<>();
        JSONArray noticesJSON = json.optJSONArray("advisory_notices");
        for (int noticeIndex = 0; noticesJSON != null && noticeIndex < noticesJSON.length(); noticeIndex++) {
            route.advisoryNotices.add(noticesJSON.getString(noticeIndex));
        }

        // Placemark keys need a map key, taken from the first and last steps. With no steps, no
        // placemarks are created even if the ids are present.
        if (route.steps.size() > 0) {
            // Create placemarks from the nearest placemark IDs returned by the server,
            // on the maps of the first and last steps.
            EditorKey startMapKey = route.steps.get(0).getMapKey();

            if (json.has("from_placemark_id")) {
                route.nearestPlacemarkToOrigin = new Placemark();

                EditorKey startPlacemarkKey = EditorKey.forPlacemark(json.optString("from_placemark_id"), startMapKey);
                route.nearestPlacemarkToOrigin.setKey(startPlacemarkKey);

                // The name defaults to an empty string when absent.
                route.nearestPlacemarkToOrigin.setName(json.optString("from_placemark_name", ""));
            }

            EditorKey endMapKey = route.steps.get(route.steps.size() - 1).getMapKey();

            if (json.has("to_placemark_id")) {
                route.nearestPlacemarkToDestination = new Placemark();

                EditorKey endPlacemarkKey = EditorKey.forPlacemark(json.optString("to_placemark_id"), endMapKey);
                route.nearestPlacemarkToDestination.setKey(endPlacemarkKey);

                route.nearestPlacemarkToDestination.setName(json.optString("to_placemark_name", ""));
            }
        }

        return route;
    }

    /**
     * Returns the start and end indexes of the points array that correspond to a given step.
     *
     * @param step step in the route to get the indexes for.
     * @return an array, with elements 0 and 1 representing the start and end indexes of the points array.
     */
    public static int[] getIndexesForStepInRoute(RouteStep step, Route route) {
        // Counts are kept per map: the start index restarts whenever a step lies on a different
        // map from the step before it.
        int[] indexes = {0, 0};
        EditorKey lastMapKey = null;

        for (RouteStep routeStep : route.getSteps()) {
            // This is an identity comparison, so step must be the very instance held in this
            // route.
            if (routeStep == step) {
                // If the last map in the step order doesn't match this step's
                // map, it's because we've just transitioned to a new map, in
                // which case the start index begins counting from zero.
                if (lastMapKey != null && !lastMapKey.equals(routeStep.getMapKey())) {
                    indexes[0] = 0;
                }

                // Example with steps A (map 1, 3 segments), B (map 1, 2 segments) and C (map 2, 4
                // segments). B gives {3, 5}. C gives {0, 4}, because the map changed.
                indexes[1] += indexes[0] + routeStep.getPathSegmentCount();
                break;
            }

            if (lastMapKey == null || lastMapKey.equals(routeStep.getMapKey())) {
                indexes[0] += routeStep.getPathSegmentCount();
            } else {
                // This step is on a different map from the last step, so counting
                // restarts with this step's path segment count.
                indexes[0] = routeStep.getPathSegmentCount();
            }

            lastMapKey = routeStep.getMapKey();
        }

        // Returns null when the step is not in the route, or when its end index works out to 0.
        return (indexes[1] != 0) ? indexes : null;
    }

    /**
     * A list of warnings that might affect route weights or availability.
     * @return advisory notices for this route.
     */
    public List<String> getAdvisoryNotices() {
        return this.advisoryNotices;
    }

    /**
     * Returns the auto-advance location and step index which is used to move the user along
     * their route automatically.
     *
     * @param location The user's current location
     * @param currentMap The map used to convert distances to meters
     * @return an object with the auto-advance step index and snapped point for the current location.
     */
    public AutoAdvanceInfo getAutoAdvanceInfo(MeridianLocation location, MapInfo currentMap) {
        // If the request gave no origin, the first location seen becomes the origin. It is stored
        // on this route and used as the reroute check's source in every later call.
        if (this.originPoint == null) {
            this.originPoint = new DirectionsSource.MapPoint();
            this.originPoint.setMapKey(location.getMapKey());
            this.originPoint.setPoint(location.getPoint());
        }

        return new AutoAdvanceInfo(location, this.steps, currentMap, this.originPoint);
    }

    /**
     * Returns the length of the route.
     * @return length of the route.
     */
    public float getDistance() {
        return this.distance;
    }

    /**
     * Returns the expected travel time.
     * @return expected travel time.
     */
    public double getExpectedTravelTime() {
        return this.expectedTravelTime;
    }

    /**
     * Returns the start and end indexes of the step's respective route points array. This value is
     * relative to the steps in the same map as this step.
     * @param step step to return the indexes for.
     * @return an array with elements 0 and 1, representing the respective start and end indexes of
     * the step in the point array.
     */
    public int[] getIndexesForStep(RouteStep step) {
        return getIndexesForStepInRoute(step, this);
    }

    /**
     * Returns the nearest placemark to the destination. If the server did not return the
     * nearest placemark, this method will return null.
     * @return nearest placemark to the destination location.
     */
    public Placemark getNearestPlacemarkToDestination() { return this.nearestPlacemarkToDestination; }

    /**
     * Returns the nearest placemark to the origin. If the server did not return the
     * nearest placemark, this method will return null.
     * @return nearest placemark to the origin location.
     */
    public Placemark getNearestPlacemarkToOrigin() { return this.nearestPlacemarkToOrigin; }

    /**
     * Joins the path points of all steps on the given map in route order. Returns an empty array,
     * never null, when no step lies on that map.
     */
    public float[] getPointsFor(EditorKey mapKey) {
        List<RouteStep> steps = getStepsForMapKey(mapKey);
        float[] points;

        if (steps == null) {
            //noinspection ZeroLengthArrayAllocation
            points = new float[0];
        } else {
            int totalLength = 0;

            for (RouteStep step : steps) {
                totalLength += step.getPathPoints().length;
            }

            // Consecutive steps share the point where one ends and the next begins, so that
            // point is only counted once.
            if (steps.size() > 1) {
                // The compound assignment narrows the float result back to int. Example: steps of
                // 6, 4 and 8 floats give 18 minus 4, which is 14.
                totalLength -= (steps.size() - 1) * 2f;
            }

            points = new float[totalLength];
            int offset = 0;

            for (int stepIndex = 0; stepIndex < steps.size(); stepIndex++) {
                RouteStep step = steps.get(stepIndex);

                for (int pointIndex = 0; pointIndex < step.getPathPoints().length; pointIndex++) {
                    // Skip the first point of every step other than the first, since it is the
                    // point in which the previous step ends and this step begins.
                    if (stepIndex == 0 || pointIndex >= 2) {
                        points[offset++] = step.getPathPoints()[pointIndex];
                    }
                }
            }
        }

        return points;
    }

    public List<RouteStep> getSteps() {
        return this.steps;
    }

    /**
     * Returns all steps in this route that are on the given map. If no steps exist, null is
     * returned.
     * @param mapKey the map key to get the steps for
     * @return the steps corresponding to this map.
     */
    public List<RouteStep> getStepsForMapKey(EditorKey mapKey) {
        ArrayList<RouteStep> steps = new ArrayList<>();

        for (RouteStep step : this.getSteps()) {
            // A null mapKey matches nothing.
            if (step.getMapKey().equals(mapKey)) {
                steps.add(step);
            }
        }

        // Returns null rather than an empty list when nothing matches. getPointsFor relies on this
        // to return an empty array.
        return (steps.size() > 0) ? steps : null;
    }

    public TransportType getTransportType() {
        return this.transportType;
    }
}
