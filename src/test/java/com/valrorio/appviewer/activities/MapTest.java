/*
 * Robolectric tests of the map screen: switching between the levels of a group, a route to one
 * placemark, and a route to the nearest amenity that crosses levels. Each test first calls open.
 * It starts the app with a UriEvent, builds MainActivity from the intent the application starts,
 * and then posts a LinkEvent for the map link under test. The small helpers then read the current
 * state by resource id: the map view, its markers, the visibility of its location dot, and the
 * instructions on the step pager's slides.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.TestApp;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.events.UriEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Placemark;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.quotient.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.Single.class)
public class MapTest {
    /**
     * Set by open. Every view helper below reads through it, so open must run first.
     */
    private MainActivity main;

    /**
     * The order matters. The application only starts MainActivity after the UriEvent is handled,
     * so the test waits for the app object before taking the started intent. The LinkEvent is
     * posted once the activity exists.
     */
    private void open(Link link) throws Exception {
        UriEvent.ofTitle("central").post();
        TestApp.waitUntil(() -> MeridianApplication.getApp() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        LinkEvent.of(link).post();
    }

    private MapView map() {
        return (MapView) main.findViewById(R.id.fm_map);
    }

    private String mapName() {
        return ((TextView) map().findViewById(R.id.mr_map_name)).getText().toString();
    }

    /**
     * Marker names in the order the map returns its markers.
     */
    private List<String> markerNames() {
        List<String> names = new ArrayList<>();
        for (Marker marker : map().getMarkers()) names.add(marker.getName());
        return names;
    }

    /**
     * Returns the dot's visibility constant; the tests expect VISIBLE on the first level and GONE
     * on the second.
     */
    private int locationDot() {
        return map().findViewById(R.id.mr_map_location).getVisibility();
    }

    private ViewPager pager() {
        return (ViewPager) main.findViewById(R.id.mr_view_pager);
    }

    /** The instructions of every step's slide. */
    private List<String> steps() {
        List<String> steps = new ArrayList<>();
        int count = pager().getAdapter().getCount();
        // The offscreen page limit is raised to the page count so that the pager keeps every slide
        // built, and findViewWithTag can reach slides far from the current one. Slides are tagged
        // by index, so the third one is "step2".
        pager().setOffscreenPageLimit(count);
        for (int i = 0; i < count; i++) {
            View slide = pager().findViewWithTag("step" + i);
            steps.add(((TextView) slide.findViewById(R.id.mr_step_instructions)).getText().toString());
        }
        return steps;
    }

    /**
     * Depth-first search that returns the first ListView in child-index order. It returns the view
     * itself if that view is a ListView, and null if none is found.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    @Test
    public void levelsOfTheGroupSwitchTheMap() throws Exception {
        open(Link.createMap());
        // Both the view and its loaded map must exist before any map state is read.
        TestApp.waitUntil(() -> map() != null && map().getMap() != null);
        final ListView levels = findList(main.findViewById(R.id.fm_levels));
        // The levels list fills in later, so the test waits for both levels before reading item 1.
        TestApp.waitUntil(() -> levels.getAdapter().getCount() == 2);
        assertEquals("Central Terminal Level 1", mapName());
        assertEquals(View.VISIBLE, locationDot());
        assertEquals(View.GONE, main.findViewById(R.id.fm_callout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fm_directions).getVisibility());
        assertEquals("2", ((MapInfo) levels.getAdapter().getItem(1)).levelLabel);

        // Position 1 is the second level. After the click the map, its name, the location dot and
        // the markers are all expected to change together.
        levels.performItemClick(null, 1, 1);
        assertEquals("central-l2", map().getMap().key.getId());
        assertEquals("Central Terminal Level 2", mapName());
        assertEquals(View.GONE, locationDot());
        assertEquals(0, map().getMarkers().size());
    }

    @Test
    public void routeToAPlacemarkListsItsSteps() throws Exception {
        // The destination is built from inline JSON holding only an id, a name and a map key.
        open(Link.createDirections(Placemark.fromJson(new JSONObject("{\"id\":\"central-cafe\",\"name\":\"Skyline Cafe\",\"map\":\"central-l1\"}"))));
        TestApp.waitUntil(() -> main.findViewById(R.id.fm_directions).getVisibility() == View.VISIBLE);
        // The action bar is expected to be hidden while directions show.
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals("Skyline Cafe", ((TextView) main.findViewById(R.id.mr_callout_title)).getText().toString());
        assertEquals("[Walk 20 m, Turn left and walk 20 m to Skyline Cafe, Arrive at Skyline Cafe]", steps().toString());
        assertEquals("central-l1", map().getMap().key.getId());
        // Only the destination carries a marker on its level.
        assertEquals("[Skyline Cafe]", markerNames().toString());
        assertEquals(View.VISIBLE, locationDot());

        // Tapping the callout opens the placemark's detail screen.
        main.findViewById(R.id.fm_callout).performClick();
        Ui.waitForScreen(main, PlacemarkFragment.class);
        Ui.waitFor(main, "Coffee, pastries and sandwiches with a view of the runway.");
    }

    @Test
    public void nearestAmenityRouteMovesAlongItsLevels() throws Exception {
        // At step 0 the route starts on level 1, where the destination is not shown, so no markers
        // are expected there.
        open(Link.createNearestAmenity("restroom"));
        TestApp.waitUntil(() -> main.findViewById(R.id.fm_directions).getVisibility() == View.VISIBLE);
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals("Restrooms Pier A", ((TextView) main.findViewById(R.id.mr_callout_title)).getText().toString());
        assertEquals("[Take the elevator to level 2, Walk 10 m, Turn left and walk 30 m to Restrooms Pier A, "
                + "Arrive at Restrooms Pier A]", steps().toString());
        assertEquals(0, pager().getCurrentItem());
        assertEquals("central-l1", map().getMap().key.getId());
        assertEquals(0, map().getMarkers().size());

        // Paging to the next step, which lies on Level 2, shows that level with the destination.
        main.findViewById(R.id.mr_next_step).performClick();
        // Polls rather than asserting at once, and waits until the level change to central-l2 has
        // happened.
        TestApp.waitUntil(() -> "central-l2".equals(map().getMap().key.getId()));
        assertEquals("Central Terminal Level 2", mapName());
        assertEquals("[Restrooms Pier A]", markerNames().toString());
        assertEquals(View.GONE, locationDot());

        // Calculating again follows the user's location back to the first step and its level.
        main.findViewById(R.id.mr_callout_button).performClick();
        // The pager reset and the level switch are awaited together, because each is checked after
        // the recalculation.
        TestApp.waitUntil(() -> pager().getCurrentItem() == 0 && "central-l1".equals(map().getMap().key.getId()));
        assertEquals(0, map().getMarkers().size());
        assertEquals(View.VISIBLE, locationDot());
    }
}
