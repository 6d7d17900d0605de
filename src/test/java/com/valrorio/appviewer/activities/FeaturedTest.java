/*
 * Robolectric tests of the featured home of the single-location test app on a tall screen. They
 * cover the link list in its list and image-grid styles, the top layer's colour in each style, and
 * taps that open a placemark or a page list. They also check back navigation, and what a paused
 * and resumed home does with scrolling and with a cleared featured config. Each test drives
 * MainActivity through the shared helper. The @After method calls the helper's close step after
 * every test.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.GridLayoutManager;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.TestApp;
import com.valrorio.appviewer.app.AppFeatured;
import com.valrorio.appviewer.utils.ReversibleLinearLayoutManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The h1200dp qualifier applies to every test here unless a test overrides it, as the resume test
 * does with h400dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.Single.class, qualifiers = "h1200dp")
public class FeaturedTest {
    @After
    public void close() {
        // Runs after every test, whether it passed or failed.
        Ui.close();
    }

    /**
     * The twelve expected labels in display order. Both style tests compare against this list, so
     * adding, removing or reordering a link in the test data breaks both of them.
     */
    private static final List<String> LINKS = Arrays.asList("Visitor Information", "Services", "Explore", "Events", "Gallery",
            "Flights", "Members Lounge", "Skyline Cafe", "Amenities", "Terminal Map", "Search", "My Account");

    @Test
    public void listStyleShowsTheLinksInTheirOrderAndOneOpensItsTarget() throws Exception {
        MainActivity main = Ui.start(null);
        FeaturedFragment home = Ui.waitForScreen(main, FeaturedFragment.class);
        assertEquals("Featured", main.getTitle());
        // The list style is told apart by its layout manager class; the grid style test checks for
        // a GridLayoutManager instead.
        assertTrue(home.linksList.getLayoutManager() instanceof ReversibleLinearLayoutManager);
        assertEquals(LINKS, Ui.texts(home.linksList));
        // classic: a light layer
        assertEquals(Color.argb(0x80, 0xff, 0xff, 0xff), ((ColorDrawable) home.topLayer.getBackground()).getColor());

        // Waiting for the level text first means the placemark's details have loaded before the
        // title is compared.
        Ui.tap(main, "Skyline Cafe");
        Ui.waitForScreen(main, PlacemarkFragment.class);
        Ui.waitFor(main, "Level 1, hall A");
        assertEquals("Skyline Cafe", main.getTitle());

        // back returns home, and leaves from there
        main.onBackPressed();
        // The first back pops the placemark and shows the home again. The second has nothing left
        // to pop, so the activity finishes.
        Ui.waitForScreen(main, FeaturedFragment.class);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "h400dp")
    public void resumedAgainTheHomeCountsEachScrollOnceAndWithoutItsFeaturedConfigCloses() throws Exception {
        // The activity is built through a controller held by the test, so that its lifecycle can
        // be paused, resumed and destroyed directly.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Ui.launch(null, MainActivity.class)).setup();
        MainActivity main = controller.get();
        FeaturedFragment home = Ui.waitForScreen(main, FeaturedFragment.class);
        // The pause and resume come before the scroll, so the expected translation of 10 is
        // checked on a home that has been resumed a second time.
        controller.pause().resume();
        // The last link must show before scrolling, so the list is filled when it moves.
        Ui.waitFor(main, "My Account");
        home.linksList.scrollBy(0, -30);
        assertEquals(10, home.logo.getTranslationY(), 0);

        // With the featured config cleared on the application, the next resume is expected to
        // finish the activity.
        MeridianApplication.getApp().setAppFeatured(null);
        controller.pause().resume();
        assertTrue(main.isFinishing());
        // The activity was built by this test's own controller, so its lifecycle is ended here.
        controller.pause().stop().destroy();
    }

    @Test
    public void imageGridStyleShowsTheLinksAsCardsInTwoColumnsAndOneOpensItsTarget() throws Exception {
        Intent app = Ui.launch(null, MainActivity.class);
        // The style is set after the launch intent is built but before the activity opens, so the
        // home reads IMAGE_GRID when it creates its list.
        MeridianApplication.getApp().getAppFeatured().setStyle(AppFeatured.Style.IMAGE_GRID);
        MainActivity main = Ui.open(app);
        FeaturedFragment home = Ui.waitForScreen(main, FeaturedFragment.class);
        assertEquals(2, ((GridLayoutManager) home.linksList.getLayoutManager()).getSpanCount());
        Ui.waitFor(main, "My Account");
        assertEquals(LINKS, Ui.texts(home.linksList));
        // The grid style's layer is dark with alpha 0xb3, where the list style's layer is light
        // with alpha 0x80.
        assertEquals(Color.argb(0xb3, 0, 0, 0), ((ColorDrawable) home.topLayer.getBackground()).getColor());

        Ui.tap(main, "Services");
        Ui.waitForScreen(main, PageListFragment.class);
        Ui.waitFor(main, "Food and shops");
        assertEquals("Services", main.getTitle());
    }
}
