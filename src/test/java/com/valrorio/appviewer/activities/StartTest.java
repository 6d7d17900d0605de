/*
 * Robolectric tests of the startup flow: a single location opening its featured home, several
 * locations listed or chosen by the nearest location reading, waiting for an accurate reading or a
 * timeout, deep links, an unknown organisation, and a link with a foreign scheme. Each test
 * launches StartupActivity, takes the activity the application starts next, and, when that is
 * MainActivity, builds it with main. The static helpers have no access modifier, so other tests in
 * the package can use them.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.TestApp;
import com.valrorio.appviewer.events.UriEvent;
import com.valrorio.appviewer.utils.LocationPermissionHelper;
import com.valrorio.quotient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class StartTest {

    /** The next activity started by anyone (the application starts MainActivity), waiting for it. */
    static Intent started() throws Exception {
        // A one-element array lets the lambda store the intent it polls, because a lambda cannot
        // assign a local variable.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so each non-null result is kept
        // at the moment it is read.
        TestApp.waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens app appId with the link as the application does on a UriEvent, and returns its MainActivity. */
    static MainActivity open(String appId, Uri link) throws Exception {
        UriEvent.ofTitle(appId).withUri(link).post();
        return main(started());
    }

    /**
     * Fails at once unless the intent targets MainActivity. Idling the main looper runs the tasks
     * posted during setup before the activity is returned.
     */
    static MainActivity main(Intent intent) throws Exception {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * The fragment currently in the main container.
     */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until the screen shows a text view with this text. */
    static void waitForText(final Activity activity, final String text) throws Exception {
        TestApp.waitUntil(() -> texts(activity.getWindow().getDecorView()).contains(text));
    }

    /**
     * Depth-first list of text view texts. A view that is not VISIBLE is skipped together with its
     * whole subtree, so GONE and INVISIBLE parts add nothing.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * A null link gives ACTION_MAIN with no data; any other link gives ACTION_VIEW with the parsed
     * URI.
     */
    private static Activity launch(String link) {
        Intent intent = new Intent(link == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
        if (link != null) intent.setData(Uri.parse(link));
        return Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
    }

    /**
     * Grants fine location, turns on the app's location setting, and enables GPS with this last
     * known reading. The shadow is returned so the test can feed later updates.
     */
    private static ShadowLocationManager gps(Location fix) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationPermissionHelper.getInstance().setLocationEnabled(true);
        ShadowLocationManager shadow = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return shadow;
    }

    /**
     * Fixed coordinates with a chosen accuracy, stamped with the current elapsed realtime.
     */
    private static Location fix(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(44.41);
        location.setLongitude(8.93);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    @Config(application = TestApp.Single.class)
    public void singleLocationOpensTheFeaturedHome() throws Exception {
        launch(null);
        MainActivity main = main(started());
        assertEquals("central", MeridianApplication.getApp().getAppInfo().getAppId());
        assertTrue(shown(main) instanceof FeaturedFragment);
        // The featured home lists twelve links.
        assertEquals(12, ((FeaturedFragment) shown(main)).adapter.getItemCount());
        waitForText(main, "My Account");
        assertTrue(texts(main.getWindow().getDecorView()).contains("Skyline Cafe"));
    }

    @Test
    public void multiLocationWithoutFixListsTheApps() throws Exception {
        launch(null);
        Intent intent = started();
        assertEquals(StartupShowLocationsActivity.class.getName(), intent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(StartupShowLocationsActivity.class, intent).setup().get();
        waitForText(list, "Central Terminal");
        assertTrue(texts(list.getWindow().getDecorView()).contains("Harbor Terminal"));
        // Until a row is chosen, the application has no app object.
        assertNull(MeridianApplication.getApp());

        ViewGroup rows = (ViewGroup) list.findViewById(R.id.ssl_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Clicks each row whose texts include Central Terminal.
            if (texts(rows.getChildAt(i)).contains("Central Terminal")) rows.getChildAt(i).performClick();
        }
        main(started());
        assertEquals("central", MeridianApplication.getApp().getAppInfo().getAppId());
    }

    @Test
    public void multiLocationWithFixPicksTheNearest() throws Exception {
        // A reading with accuracy 20 is enough to pick a location without showing the list.
        gps(fix(20));
        launch(null);
        main(started());
        assertEquals("harbor", MeridianApplication.getApp().getAppInfo().getAppId());
        assertEquals(2, MeridianApplication.getApps().size());
    }

    @Test
    public void fixWithoutAccuracyWaitsForAGoodOneOrTheTimeout() throws Exception {
        // A last known reading with accuracy 0 does not decide the start. A 9000 m update does not
        // either, and exactly one update listener is registered for the wait.
        ShadowLocationManager shadow = gps(fix(0));
        launch(null);
        shadow.simulateLocation(fix(9000));
        assertEquals(1, shadow.getLocationUpdateListeners().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After one second, a 30 m update picks the location.
        shadow.simulateLocation(fix(30));
        main(started());
        assertEquals("harbor", MeridianApplication.getApp().getAppInfo().getAppId());

        // Second case: an accuracy-0 reading and no updates. After three idle seconds the start
        // falls back to the location list.
        shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(0));
        launch(null);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(StartupShowLocationsActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void multiLocationLinkNamingAnAppOpensIt() throws Exception {
        launch("quotient://harbor.valrorio.test/featured");
        Intent intent = started();
        assertEquals("harbor", MeridianApplication.getApp().getAppInfo().getAppId());
        // The started MainActivity keeps the link as its data.
        assertEquals("quotient://harbor.valrorio.test/featured", intent.getDataString());
    }

    @Test
    @Config(application = TestApp.Single.class)
    public void deepLinksAtStartOpenTheirScreens() throws Exception {
        // Each pair is a link and the simple name of the fragment it must show. The last link
        // names an unknown app and falls back to the featured home.
        String[][] links = {
                {"quotient://central/pages/central-info", "PageDetailFragment"},
                {"quotient://central.valrorio.test/account", "AccountFragment"},
                {"quotient://central/amenities", "AmenitiesFragment"},
                {"quotient://central/map", "MapFragment"},
                {"quotient://central/x/placemarks/central-cafe", "PlacemarkFragment"},
                {"quotient://central/events/central-event-jazz", "EventDetailFragment"},
                {"quotient://central/featured", "FeaturedFragment"},
                {"quotient://elsewhere/account", "FeaturedFragment"},
        };
        for (final String[] link : links) {
            launch(link[0]);
            Intent intent = started();
            assertEquals(link[0], intent.getDataString());
            final MainActivity main = main(intent);
            // Compares simple class names, matching the table.
            TestApp.waitUntil(() -> shown(main).getClass().getSimpleName().equals(link[1]));
            // Only the unknown-app link is left on the intent. Every link that was handled has its
            // data cleared.
            assertEquals(link[0].contains("elsewhere"), main.getIntent().getData() != null);
        }
    }

    /** An organisation the server does not know. */
    public static class UnknownOrg extends TestApp {
        @Override
        protected String getOrgIdSetting() {
            return "nowhere";
        }
    }

    @Test
    @Config(application = UnknownOrg.class)
    public void failedLookupClosesTheStart() throws Exception {
        final Activity startup = launch(null);
        TestApp.waitUntil(startup::isFinishing);
        // The start finishes without opening any activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    @Config(application = TestApp.Single.class)
    public void linkWithAForeignSchemeIsDropped() throws Exception {
        launch("https://central/pages/central-info");
        MainActivity main = main(started());
        // The https link is removed from the intent, and the featured home shows instead.
        assertNull(main.getIntent().getData());
        assertTrue(shown(main) instanceof FeaturedFragment);
    }
}
