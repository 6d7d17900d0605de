/*
 * Checks the facilities screens of the single-location app: the category list, a category's
 * nearest row followed by its placemarks, and a placemark's details and contact actions.
 * openFacilities starts MainActivity and taps Amenities. Each test then taps through the screens
 * and waits for text loaded from the server before it asserts.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.valrorio.appviewer.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.Single.class, qualifiers = "h1200dp")
public class FacilitiesTest {
    @After
    public void close() {
        Ui.close();
    }


    private static MainActivity openFacilities() throws Exception {
        MainActivity main = Ui.start(null);
        Ui.tap(main, "Amenities");
        return main;
    }

    @Test
    public void listShowsTheAppsFacilities() throws Exception {
        MainActivity main = openFacilities();
        AmenitiesFragment facilities = Ui.waitForScreen(main, AmenitiesFragment.class);
        Ui.waitFor(main, "Elevators");
        // The categories must appear in exactly this order, with none added or missing.
        assertEquals(Arrays.asList("Cafes", "Shops", "Restrooms", "Information", "Elevators"), Ui.texts(facilities.amenitiesList));
        // The activity title follows the screen shown.
        assertEquals("Amenities", main.getTitle());
    }

    @Test
    public void categoryShowsItsNearestRowThenItsPlacemarks() throws Exception {
        MainActivity main = openFacilities();
        Ui.tap(main, "Restrooms");
        Ui.waitFor(main, "Nearest Restroom");
        AmenitiesFragment category = (AmenitiesFragment) Ui.shown(main);
        // The Nearest row comes first, then the category's placemarks.
        assertEquals(Arrays.asList("Nearest Restroom", "Restrooms Hall A", "Restrooms Pier A"), Ui.texts(category.amenitiesList));
        assertEquals("Restrooms", main.getTitle());

        Ui.tap(main, "Restrooms Pier A");
        Ui.waitForScreen(main, PlacemarkFragment.class);
        Ui.waitFor(main, "Restrooms near the gates.");
    }

    @Test
    public void placemarkScreenShowsItsDetailsActionsAndLinks() throws Exception {
        MainActivity main = openFacilities();
        Ui.tap(main, "Information");
        Ui.tap(main, "Information Desk");
        PlacemarkFragment placemark = Ui.waitForScreen(main, PlacemarkFragment.class);
        Ui.waitFor(main, "Level 1, main hall");
        assertEquals("Information Desk", placemark.nameView.getText().toString());
        assertEquals("Travel information, lost and found and assistance.", placemark.descriptionView.getText().toString());
        // Built-in actions come before the placemark's own link, in this order.
        assertEquals(Arrays.asList("Get directions", "Send email", "Call", "Visitor Information"), Ui.texts(placemark.linksList));
        // its own picture, untinted
        assertEquals(View.GONE, placemark.imageTintLayer.getVisibility());

        Ui.tap(main, "Send email");
        // Email goes through a chooser; the mail intent, carrying the address, is inside its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"info@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Ui.tap(main, "Call");
        // ACTION_DIAL only opens the dialer with the number, keeping its spaces as given, and
        // places no call.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+39 0331 000 100", dial.getDataString());
    }
}
