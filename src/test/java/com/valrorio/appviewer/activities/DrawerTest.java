/*
 * Checks the navigation drawer's entries and actions for a single-location app, for an app with no
 * maps or facilities, and for the multi-location organisation with location on or off. openDrawer
 * opens the left drawer, lets it finish sliding and returns the entry texts in order. slideDrawer
 * repeatedly draws the window so the drawer animation advances until the drawer reaches the wanted
 * state. The multi-location tests switch the application class to TestApp, and one of them seeds a
 * GPS fix so the drawer shows a distance next to another location.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.TestApp;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.utils.LocationPermissionHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.Single.class)
public class DrawerTest {
    /**
     * Runs after every test, passing or failing.
     */
    @After
    public void close() {
        Ui.close();
    }


    private static List<String> openDrawer(MainActivity main) throws Exception {
        main.drawerLayout.openDrawer(main.leftDrawer);
        slideDrawer(main, true);
        return Ui.texts(main.drawerItemsList);
    }

    /** The drawer slides as frames are drawn. */
    private static void slideDrawer(MainActivity main, boolean open) throws Exception {
        // The bitmap is sized to the decor view, so the window must already be laid out; a zero
        // width or height makes createBitmap throw IllegalArgumentException.
        View decor = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        Ui.waitUntil(() -> {
            // Each draw advances the drawer's slide; the poll ends when isDrawerOpen matches the
            // wanted state.
            decor.draw(canvas);
            return main.drawerLayout.isDrawerOpen(main.leftDrawer) == open;
        });
    }

    @Test
    public void singleLocationShowsTheAppsSectionsAndOpensOne() throws Exception {
        MainActivity main = Ui.start(null);
        Fragment home = Ui.shown(main);
        // A single-location app lists exactly these four sections, in this order.
        assertEquals(Arrays.asList("Home", "Map", "Facilities", "Account"), openDrawer(main));
        // the section shown only closes the drawer
        Ui.tap(main, "Home");
        slideDrawer(main, false);
        assertSame(home, Ui.shown(main));

        // back only closes the drawer
        openDrawer(main);
        // Back with the drawer open closes the drawer and leaves the activity running.
        main.onBackPressed();
        slideDrawer(main, false);
        assertFalse(main.isFinishing());
        assertSame(home, Ui.shown(main));

        openDrawer(main);

        // Facilities opens the amenities screen, and its list loads from the server.
        Ui.tap(main, "Facilities");
        Ui.waitForScreen(main, AmenitiesFragment.class);
        slideDrawer(main, false);
        Ui.waitFor(main, "Cafes");
    }

    @Test
    public void anAppWithoutMapsFacilitiesAndAccountUrlShowsHomeOnly() throws Exception {
        Intent intent = Ui.launch(null, MainActivity.class);
        // The loaded app is stripped after the launch intent is built but before the activity
        // opens, so the drawer is built from the empty model.
        App app = MeridianApplication.getApp();
        app.setMaps(new ArrayList<>());
        app.setFacilities(new ArrayList<>());
        // An organisation parsed from an empty JSON object carries no fields.
        app.setOrganization(Organization.fromJson(new JSONObject()));
        assertEquals(Collections.singletonList("Home"), openDrawer(Ui.open(intent)));
    }

    @Test
    @Config(application = TestApp.class)
    public void multiLocationListsTheOtherLocationsWithTheirDistanceAndPickingOneLoadsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The permission, the enabled GPS provider, the last known fix and the helper's location
        // flag are all set before start, so a distance can be shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location atCentral = new Location(LocationManager.GPS_PROVIDER);
        atCentral.setLatitude(45.6306);
        atCentral.setLongitude(8.7231);
        atCentral.setAccuracy(20);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, atCentral);
        LocationPermissionHelper.getInstance().setLocationEnabled(true);

        MainActivity main = Ui.start(null);
        // With this fix the app starts on central.
        assertEquals("central", MeridianApplication.getAppId());
        List<String> drawer = openDrawer(main);
        // Only the first six entries are compared; the seventh is the distance below Harbor
        // Terminal.
        assertEquals(Arrays.asList("Home", "Map", "Facilities", "Account", "Locations", "Harbor Terminal"), drawer.subList(0, 6));
        // the harbor lies about 137 km away
        String miles = drawer.get(6);
        // The number is parsed after removing "mi" and must be within 1 of 85: 137 km / 1.609344
        // km per mile ≈ 85.1 mi.
        assertTrue(miles, miles.endsWith("mi") && Math.abs(Double.parseDouble(miles.replace("mi", "")) - 85) < 1);

        Ui.tap(main, "Harbor Terminal");
        // Picking another location starts a new MainActivity and switches the app id to harbor.
        MainActivity harbor = Ui.open(Ui.nextStarted(MainActivity.class));
        assertEquals("harbor", MeridianApplication.getAppId());
        Ui.waitFor(harbor, "Pier Cafe");
    }

    @Test
    @Config(application = TestApp.class)
    public void withLocationOffTheOtherLocationsAreListedWithoutDistance() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With the location service off, the drawer cannot compute any distance.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        Intent list = Ui.launch(null, StartupShowLocationsActivity.class);
        // The start-up location list is used to pick central, and that starts MainActivity.
        Ui.tap(Ui.build(StartupShowLocationsActivity.class, list), "Central Terminal");
        MainActivity main = Ui.open(Ui.nextStarted(MainActivity.class));
        List<String> drawer = openDrawer(main);
        // Harbor Terminal is the last entry, so no distance line follows it.
        assertEquals(Arrays.asList("Locations", "Harbor Terminal"), drawer.subList(drawer.size() - 2, drawer.size()));
    }
}
