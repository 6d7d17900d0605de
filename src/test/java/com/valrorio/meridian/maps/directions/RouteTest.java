/*
 * Tests how a Route is parsed from JSON, how its geometry is kept per map, and how auto-advance
 * behaves on a fixed four-step route. json() turns the single-quoted fixture into valid JSON, and
 * route() parses it for app "a" with an optional origin point. The tests cover required keys,
 * transport type and nearest placemarks, the merging of step points per map with their indexes,
 * and how getAutoAdvanceInfo snaps a location to the route, advances the step or asks for a
 * reroute, at 10 units per metre.
 */
package com.valrorio.meridian.maps.directions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.PointF;

import com.valrorio.appviewer.TestApp;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RouteTest {
    private static final EditorKey APP = EditorKey.forApp("a");
    private static final EditorKey M1 = EditorKey.forMap("m1", APP), M2 = EditorKey.forMap("m2", APP);
    // A (m1, 20 m, 2 segments), B (m1, 10 m), C (m1, level change: one point), D (m2, 30 m); 10 units per meter.
    private static final String JSON = "{'distance':60,'time':43,'type':'walking','from_placemark_id':'p-from',"
            + "'to_placemark_id':'p-to','to_placemark_name':'Gate','steps':["
            + "{'map':'m1','distance':20,'points':[0,0,100,0,200,0]},{'map':'m1','distance':10,'points':[200,0,200,100]},"
            + "{'map':'m1','distance':0,'points':[200,100]},{'map':'m2','distance':30,'points':[200,100,200,400]}]}";

    private static JSONObject json() throws JSONException {
        // The fixture is written with single quotes to avoid escapes; they are swapped for double
        // quotes before parsing.
        return new JSONObject(JSON.replace('\'', '"'));
    }

    private static Route route(DirectionsSource.MapPoint origin) throws JSONException {
        return Route.fromJSONObject(json(), APP, origin);
    }

    @Test
    public void parsesRequiredKeysTransportTypeAndNearestPlacemarks() throws Exception {
        Route route = route(null);
        assertEquals(TransportType.WALKING, route.getTransportType());
        // The from placemark is placed on the first step's map m1 and the to placemark on the last
        // step's map m2; with no from name given, the name is empty.
        assertEquals(EditorKey.forPlacemark("p-from", M1), route.getNearestPlacemarkToOrigin().getKey());
        assertEquals("", route.getNearestPlacemarkToOrigin().getName());
        assertEquals(EditorKey.forPlacemark("p-to", M2), route.getNearestPlacemarkToDestination().getKey());
        assertEquals("Gate", route.getNearestPlacemarkToDestination().getName());
        assertTrue(route.getAdvisoryNotices().isEmpty());
        // Advisory notices come from an optional array and are empty when it is absent.
        JSONObject closed = json().put("advisory_notices", new org.json.JSONArray().put("Elevator B is closed"));
        assertEquals(java.util.Collections.singletonList("Elevator B is closed"), Route.fromJSONObject(closed, APP, null).getAdvisoryNotices());

        // Removing any one of these four keys must throw JSONException.
        for (String key : new String[]{"distance", "time", "type", "steps"}) {
            JSONObject json = json();
            json.remove(key);
            try {
                Route.fromJSONObject(json, APP, null);
                fail(key);
            } catch (JSONException expected) {
            }
        }
        // An unknown type gives a null transport type, and with an empty step list both nearest
        // placemarks are null as well.
        JSONObject json = json().put("type", "driving");
        json.put("steps", new org.json.JSONArray());
        route = Route.fromJSONObject(json, APP, null);
        assertNull(route.getTransportType());
        assertNull(route.getNearestPlacemarkToOrigin());
        assertNull(route.getNearestPlacemarkToDestination());
    }

    @Test
    public void pointsAndIndexesAreKeptPerMap() throws Exception {
        Route route = route(null);
        List<RouteStep> steps = route.getSteps();
        // Points shared by consecutive steps on a map appear once: A's 3 points, B's 2 and C's 1
        // make 6, but B starts where A ends and C repeats B's end, leaving 4 points.
        assertArrayEquals(new float[]{0, 0, 100, 0, 200, 0, 200, 100}, route.getPointsFor(M1), 0);
        assertArrayEquals(new float[]{200, 100, 200, 400}, route.getPointsFor(M2), 0);
        assertEquals(0, route.getPointsFor(EditorKey.forMap("m3", APP)).length);

        // Indexes point into the map's merged array: A spans points 0 to 2, B spans 2 to 3, and D
        // spans 0 to 1 of m2's array.
        assertArrayEquals(new int[]{0, 2}, route.getIndexesForStep(steps.get(0)));
        assertArrayEquals(new int[]{2, 3}, route.getIndexesForStep(steps.get(1)));
        assertArrayEquals(new int[]{0, 1}, route.getIndexesForStep(steps.get(3)));
        // A step taken from a different Route instance gives null, even though its content is
        // equal.
        assertNull(route.getIndexesForStep(route(null).getSteps().get(1)));
    }

    private static Route.AutoAdvanceInfo at(Route route, EditorKey map, float x, float y) {
        MapInfo info = new MapInfo();
        info.unitsPerMeter = 10;
        // Coordinates are in map units; with unitsPerMeter 10, an offset of 30 units is 3 m.
        return route.getAutoAdvanceInfo(new MeridianLocation(map, new PointF(x, y)), info);
    }

    private static void assertInfo(Route.AutoAdvanceInfo info, int index, float x, float y, boolean reroute) {
        assertEquals(index, info.getAutoAdvanceIndex());
        assertEquals(new PointF(x, y), info.getPoint());
        assertEquals(reroute, info.getShouldReroute());
    }

    @Test
    public void autoAdvanceSnapsAdvancesAndAsksForReroutes() throws Exception {
        // The origin is the point (0, 500) on m1, so the way from the origin to A runs down x = 0.
        Route route = route(new DirectionsSource.MapPoint(M1, new PointF(0, 500)));
        assertInfo(at(route, M1, 50, 30), 0, 50, 0, false);         // 3 m off: snapped
        assertInfo(at(route, M1, 185, -2), 1, 200, 0, false);       // 1.5 m from B's start (< 15% of 20 m): advanced
        assertInfo(at(route, M1, 200, 101), 2, 200, 100, false);    // the later of equal steps; D is on another map
        assertInfo(at(route, M1, 50, 300), 2, 50, 300, false);      // 25 m off, but 5 m from the origin's way to A
        // The location (150, 300) is 15 m from the origin's way and about 21 m from B, so a
        // reroute is requested and the point is left as given.
        assertInfo(at(route, M1, 150, 300), 2, 150, 300, true);
        // A map that is not on the route asks for a reroute, with index 0 and the point unchanged.
        assertInfo(at(route, EditorKey.forMap("m3", APP), 1, 1), 0, 1, 1, true);

        route = route(null);
        assertFalse(at(route, M1, 0, 400).getShouldReroute());       // the first location becomes the origin
        // The origin is now (0, 400), and (150, 300) is still 15 m from the way down x = 0, so a
        // reroute is requested.
        assertTrue(at(route, M1, 150, 300).getShouldReroute());
    }
}
