/*
 * Tests directions calculation against the test app's data and the step-paging DirectionsControl.
 * The test class is its own DirectionsRequestListener and appends "start", "complete", "canceled"
 * or the error to events, so the order of callbacks can be checked. calculate() builds a
 * Directions from a fixed point on central-l1, runs it and waits for completion. The control tests
 * build an Activity, attach a DirectionsControl, set a route and drain the main looper, then read
 * each step slide by its tag "stepN". The default locale is restored after each test.
 */
package com.valrorio.meridian.maps.directions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.appviewer.TestApp;
import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DirectionsTest implements Directions.DirectionsRequestListener {
    private static final EditorKey APP = EditorKey.forApp("central");
    /**
     * Captured once when the class loads, so restoreLocale puts back the JVM's starting locale.
     */
    private static final Locale LOCALE = Locale.getDefault();

    private final List<Object> events = new ArrayList<>();
    private DirectionsResponse response;

    @Override
    public void onDirectionsRequestStart() {
        events.add("start");
    }

    @Override
    public void onDirectionsRequestComplete(DirectionsResponse directions) {
        events.add("complete");
        // Kept for calculate(), which takes the first route of the latest response.
        response = directions;
    }

    @Override
    public void onDirectionsRequestCanceled() {
        events.add("canceled");
    }

    @Override
    public void onDirectionsRequestError(Throwable e) {
        events.add(e);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(LOCALE);
    }

    private Directions directions(DirectionsDestination destination, TransportType type) {
        // The origin is the point (100, 700) on map central-l1 of app central.
        DirectionsSource.MapPoint from = new DirectionsSource.MapPoint(EditorKey.forMap("central-l1", APP), new PointF(100, 700));
        return new Directions.Builder().setAppKey(APP).setSource(DirectionsSource.forMapPoint(from))
                .setDestination(destination).setTransportType(type).setListener(this).build();
    }

    private Route calculate(DirectionsDestination destination, TransportType type) throws Exception {
        events.clear();
        Directions directions = directions(destination, type);
        directions.calculate();
        // "start" must already be recorded when calculate() returns, before any waiting.
        assertEquals("start", events.get(0));
        // Completion arrives asynchronously, so the test polls until a second event appears.
        TestApp.waitUntil(() -> events.size() > 1);
        assertEquals("complete", events.get(1));
        // The calculating flag is already cleared by the time completion has been reported.
        assertFalse(directions.isCalculating());
        return response.getRoutes().get(0);
    }

    @Test
    public void calculatesARouteToAPlacemarkAndToTheNearestOfAType() throws Exception {
        // The route to the gate is expected to be 135 m long with six steps, and the third step
        // changes level by elevator.
        Route route = calculate(DirectionsDestination.forPlacemarkKey(EditorKey.forPlacemark("central-gate-a1", "central-l2", "central")), null);
        assertEquals(135, route.getDistance(), 0.01);
        assertEquals(6, route.getSteps().size());
        assertEquals("Take the elevator to level 2", route.getSteps().get(2).getInstructions());
        assertEquals(EditorKey.forPlacemark("central-gate-a1", "central-l2", "central"), route.getNearestPlacemarkToDestination().getKey());
        // The origin placemark is checked only through its parent, so only its map is asserted.
        assertEquals(EditorKey.forMap("central-l1", APP), route.getNearestPlacemarkToOrigin().getKey().getParent());

        // A type destination is expected to resolve to the nearest placemark of that type, here
        // central-restroom-1, 80 m away with accessible transport.
        route = calculate(DirectionsDestination.forPlacemarkType("restroom"), TransportType.ACCESSIBLE);
        assertEquals(TransportType.ACCESSIBLE, route.getTransportType());
        assertEquals("central-restroom-1", route.getNearestPlacemarkToDestination().getKey().getId());
        assertEquals(80, route.getDistance(), 0.01);
    }

    @Test
    public void aSecondCalculationErrorsAndCancelDeliversNothingMore() throws Exception {
        Directions directions = directions(DirectionsDestination.forPlacemarkType("gate"), TransportType.WALKING);
        directions.calculate();
        // A second calculate while the first is running reports an error at once: it is already at
        // index 1 with no waiting.
        directions.calculate();
        assertEquals("start", events.get(0));
        assertTrue(events.get(1) instanceof Exception);
        // cancel clears the flag right away. The pause and the drain let the first request's
        // answer arrive, and the test expects only "canceled" to be added, for three events in
        // all.
        directions.cancel();
        assertFalse(directions.isCalculating());
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(3, events.size());
        assertEquals("canceled", events.get(2));

        events.clear();
        // An unknown placemark id is expected to fail asynchronously after "start", with the flag
        // cleared.
        Directions unknown = directions(DirectionsDestination.forPlacemarkKey(EditorKey.forPlacemark("nowhere", "central-l2", "central")), null);
        unknown.calculate();
        TestApp.waitUntil(() -> events.size() == 2);
        assertTrue(events.get(1) instanceof Throwable);
        assertFalse(unknown.isCalculating());
    }

    private DirectionsControl control(Route route, int direction) {
        // A set-up Activity gives the control a window to be attached to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DirectionsControl control = new DirectionsControl(activity, null);
        // Called directly because a view built in code never gets the inflation callback.
        control.onFinishInflate();
        // The direction is set before the route, so the slides are built for that direction.
        control.setLayoutDirection(direction);
        activity.setContentView(control);
        control.setRoute(route);
        // Drains any work posted while setting the route before the slides are read.
        ShadowLooper.idleMainLooper();
        return control;
    }

    private static String text(View slide, int id) {
        return ((TextView) slide.findViewById(id)).getText().toString();
    }

    private static int icon(View slide) {
        // Returns the resource id the step icon drawable was created from, read through its
        // Robolectric shadow.
        return shadowOf(((ImageView) slide.findViewById(R.id.mr_step_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theControlPagesTheStepsWithIconAndDistance() throws Exception {
        Route route = calculate(DirectionsDestination.forPlacemarkKey(EditorKey.forPlacemark("central-gate-a1", "central-l2", "central")), null);
        // In the US locale the first step's 40 m is shown in feet: 40 × 3.28084 = 131.2, shown as
        // "131 ft".
        Locale.setDefault(Locale.US);
        DirectionsControl control = control(route, View.LAYOUT_DIRECTION_LTR);
        final List<Integer> changes = new ArrayList<>();
        control.setListener(changes::add);
        View previous = control.findViewById(R.id.mr_previous_step), next = control.findViewById(R.id.mr_next_step);
        View slide = control.findViewWithTag("step0");
        assertEquals("131 ft", text(slide, R.id.mr_step_distance));
        assertEquals(R.drawable.mr_ic_directions_straight, icon(slide));
        // On step 0 there is no previous step, so that button is hidden.
        assertEquals(View.INVISIBLE, previous.getVisibility());

        // A click on next moves to step 1 and reports the new index to the listener.
        next.performClick();
        assertEquals(1, (int) changes.get(0));
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals(R.drawable.mr_ic_directions_left, icon(control.findViewWithTag("step1")));
        // Index 5 is the last of the six steps, so next becomes hidden.
        control.setStepIndex(5);
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertEquals(R.drawable.mr_ic_directions_arrived, icon(control.findViewWithTag("step5")));

        // cleared: no next step
        control.setRoute(null);
        assertEquals(View.INVISIBLE, next.getVisibility());

        Locale.setDefault(Locale.GERMANY);
        // A new control is built because the distance text is made when the route is set; in the
        // German locale the same step reads "40 m".
        assertEquals("40 m", text(control(route, View.LAYOUT_DIRECTION_LTR).findViewWithTag("step0"), R.id.mr_step_distance));
    }

    @Test
    public void rtlReversesThePagesAndStepsWithoutIconNamesMatchTheirText() throws Exception {
        Route route = calculate(DirectionsDestination.forPlacemarkKey(EditorKey.forPlacemark("central-gate-a1", "central-l2", "central")), null);
        DirectionsControl rtl = control(route, View.LAYOUT_DIRECTION_RTL);
        // In RTL the pages are reversed, so the slide tagged step0 holds the last step, the
        // arrival.
        assertEquals(R.drawable.mr_ic_directions_arrived, icon(rtl.findViewWithTag("step0")));
        final List<Integer> changes = new ArrayList<>();
        rtl.setListener(changes::add);
        rtl.setStepIndex(1);
        assertEquals(1, (int) changes.get(0));
        // With six steps, tag N holds step 5 − N, so step 1's left turn is on the slide tagged
        // step4.
        assertEquals(R.drawable.mr_ic_directions_left, icon(rtl.findViewWithTag("step4")));

        // The shared start of a step object, completed below with each step's instruction text.
        String step = "{\"map\":\"central-l1\",\"distance\":5,\"points\":[0,0,50,0],\"instructions\":";
        Route legacy = Route.fromJSONObject(new JSONObject("{\"distance\":10,\"time\":7,\"type\":\"walking\",\"steps\":["
                + step + "\"Turn Right\"}," + step + "\"turn right\"}]}"), APP, null);
        DirectionsControl control = control(legacy, View.LAYOUT_DIRECTION_LTR);
        // These steps carry no icon name, so the icon comes from the instruction text. "Turn
        // Right" gives the right-turn icon, while the lower-case "turn right" falls back to
        // straight, so the match is case-sensitive.
        assertEquals(R.drawable.mr_ic_directions_right, icon(control.findViewWithTag("step0")));
        assertEquals(R.drawable.mr_ic_directions_straight, icon(control.findViewWithTag("step1")));
    }
}
