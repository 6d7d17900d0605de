/*
 * Robolectric tests of the page screens, reached from the featured home or from the location list.
 * They cover detail pages with contact actions, list and card pages, tab pages, event lists, web
 * pages behind the login, webpage links fetched from search results, slideshows and flight stats.
 * Most tests use the single-location TestApp.Single. The two Harbor tests switch to TestApp and go
 * through StartupShowLocationsActivity first. Intents aimed at other apps are read from the
 * activity's shadow instead of being opened, and the @After method calls the helper's close step
 * after every test.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.webkit.WebView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.TestApp;
import com.valrorio.quotient.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tall h1200dp screen for every test here unless overridden.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.Single.class, qualifiers = "h1200dp")
public class PagesTest {
    @After
    public void close() {
        // Runs after every test, pass or fail.
        Ui.close();
    }


    /** The app's home, then the featured link of that name. */
    private static MainActivity openFeatured(String name) throws Exception {
        MainActivity main = Ui.start(null);
        Ui.tap(main, name);
        return main;
    }

    @Test
    public void defaultPageShowsItsContactActionsThenItsLinksResolvedToPagesAndPlacemarks() throws Exception {
        // The expected rows are the three contact actions followed by the page's three links. The
        // third link has been resolved to a placemark, whose id is checked.
        MainActivity main = openFeatured("Visitor Information");
        PageDetailFragment page = Ui.waitForScreen(main, PageDetailFragment.class);
        Ui.waitFor(main, "Send email");
        assertEquals(Arrays.asList("Send email", "Call", "Visit website", "Services", "About the Terminal", "Information Desk"),
                Ui.texts(page.linksView));
        assertEquals("central-info-desk", page.page.getLinks().get(2).getPlacemark().getId());
        assertEquals(View.VISIBLE, page.imageContainer.getVisibility());

        Ui.tap(main, "Send email");
        // The first tap records a mailto intent. It goes unchecked because checkActivities is
        // still off.
        assertEquals("mailto:info@example.com", shadowOf(main).getNextStartedActivity().getDataString());
        // with no mail app, nothing opens
        shadowOf(main.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric refuses to start an intent that no installed
        // activity resolves. A null next intent shows that the tap started nothing and the failure
        // did not escape the page.
        Ui.tap(main, "Send email");
        assertNull(shadowOf(main).getNextStartedActivity());
        // Turned off again so the later intents are recorded even though no app handles them.
        shadowOf(main.getApplication()).checkActivities(false);
        // the dialer, until the call permission is granted
        Ui.tap(main, "Call");
        // Without CALL_PHONE the tap gives ACTION_DIAL. After the grant the same number goes out
        // as ACTION_CALL.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+39 0331 000 100", dial.getDataString());
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Ui.tap(main, "Call");
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+39 0331 000 100", call.getDataString());
        Ui.tap(main, "Visit website");
        Intent website = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        // Only the path suffix of the URI is checked.
        assertTrue(website.getDataString().endsWith("/web/central-about"));

        Ui.tap(main, "About the Terminal");
        // This link leads to the same web path as the website action.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/web/central-about"));

        // Unlike the actions above, this link opens a page inside the app.
        Ui.tap(main, "Services");
        Ui.waitForScreen(main, PageListFragment.class);
        Ui.waitFor(main, "Food and shops");
    }

    /** The organisation's locations, then Harbor Terminal's home. */
    private static MainActivity openHarbor() throws Exception {
        Intent list = Ui.launch(null, StartupShowLocationsActivity.class);
        StartupShowLocationsActivity locations = Ui.build(StartupShowLocationsActivity.class, list);
        Ui.tap(locations, "Harbor Terminal");
        // Tapping a location starts MainActivity, which is fetched and opened for that location.
        return Ui.open(Ui.nextStarted(MainActivity.class));
    }

    @Test
    @Config(application = TestApp.class)
    public void pageWhoseLinksNeedNoLookupShowsAtOnceInTheWideLayout() throws Exception {
        MainActivity main = openHarbor();
        Ui.tap(main, "Harbor Information");
        PageDetailFragment page = Ui.waitForScreen(main, PageDetailFragment.class);
        Ui.waitFor(main, "Send email");
        // Three rows are expected: two contact actions and one link.
        assertEquals(Arrays.asList("Send email", "Call", "Pier Cafe"), Ui.texts(page.linksView));
        // In this layout the wide image container shows, and the narrow one is not on screen.
        assertEquals(View.VISIBLE, page.imageWidescreenContainer.getVisibility());
        assertFalse(page.imageContainer.isShown());
    }

    @Test
    public void listPageShowsItsSectionsAndOpensALinkOfTheSecond() throws Exception {
        MainActivity main = openFeatured("Services");
        PageListFragment list = Ui.waitForScreen(main, PageListFragment.class);
        Ui.waitFor(main, "Food and shops");
        // The list holds six rows, starting with two section titles and the links under them.
        // Restrooms Hall A, tapped below, comes after Help, the second title.
        assertEquals(Arrays.asList("Food and shops", "Skyline Cafe", "Duty Free", "Help", "Visitor Information", "Restrooms Hall A"),
                Ui.texts(list.sectionsView));

        Ui.tap(main, "Restrooms Hall A");
        Ui.waitForScreen(main, PlacemarkFragment.class);
        Ui.waitFor(main, "Restrooms with a changing station.");
    }

    @Test
    @Config(application = TestApp.class)
    public void cardStylePageShowsTheLinksOfAllItsSectionsAsCardsAndOpensOne() throws Exception {
        MainActivity main = openHarbor();
        Ui.tap(main, "Harbor Services");
        PageListFragment list = Ui.waitForScreen(main, PageListFragment.class);
        Ui.waitFor(main, "Restrooms");
        // The card style uses a two-column grid of the three links, with no title rows among them.
        assertEquals(2, ((GridLayoutManager) list.sectionsView.getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList("Pier Cafe", "Harbor Information", "Restrooms"), Ui.texts(list.sectionsView));

        Ui.tap(main, "Restrooms");
        Ui.waitForScreen(main, PlacemarkFragment.class);
        Ui.waitFor(main, "Restrooms next to the ticket office.");
    }

    @Test
    public void tabsPageShowsATabPerChildPage() throws Exception {
        MainActivity main = openFeatured("Explore");
        PageTabsFragment tabs = Ui.waitForScreen(main, PageTabsFragment.class);
        // The adapter can be null or empty at first, so the test waits until it is present with
        // all three tabs.
        Ui.waitUntil(() -> tabs.pager.getAdapter() != null && tabs.pager.getAdapter().getCount() == 3);
        Ui.waitFor(main, "Gallery");
        assertEquals(Arrays.asList("Visitor Information", "Events", "Gallery"), Ui.texts(tabs.tabLayout));
        // The first tab holds a detail page, whose contact action is awaited next.
        assertTrue(page(tabs, 0) instanceof PageDetailFragment);
        Ui.waitFor(main, "Send email");

        Ui.tap(main, "Gallery");
        // Tapping the tab label selects pager item 2, the third child page.
        Ui.waitUntil(() -> tabs.pager.getCurrentItem() == 2);
        SlideshowFragment gallery = (SlideshowFragment) page(tabs, 2);
        Ui.waitUntil(() -> gallery.slidesList.getChildCount() == 3);
    }

    private static Fragment page(PageTabsFragment tabs, int position) {
        // Returns the adapter's fragment for the position, cast to the adapter type.
        return ((FragmentPagerAdapter) tabs.pager.getAdapter()).getItem(position);
    }

    @Test
    public void eventListShowsTheEventsWithTheirDatesAndOpensOne() throws Exception {
        MainActivity main = openFeatured("Events");
        EventListFragment events = Ui.waitForScreen(main, EventListFragment.class);
        Ui.waitFor(main, "Photo Exhibition");
        List<String> rows = Ui.texts(events.eventsView);
        // Rows alternate between a name and its date line, so the names sit at indexes 0, 2 and 4
        // and the dates at 1, 3 and 5.
        assertEquals(Arrays.asList("Jazz in the Hall", "Local Food Market", "Photo Exhibition"), Arrays.asList(rows.get(0), rows.get(2), rows.get(4)));
        // times, except for the all-day market
        assertTrue(rows.get(1), rows.get(1).contains("2030") && rows.get(1).contains(":"));
        assertTrue(rows.get(3), rows.get(3).contains("2030") && !rows.get(3).contains(":"));
        // the exhibition ends on another day
        assertEquals(rows.get(5), 2, rows.get(5).split("2030").length - 1);

        Ui.tap(main, "Jazz in the Hall");
        EventDetailFragment event = Ui.waitForScreen(main, EventDetailFragment.class);
        Ui.waitFor(main, "A trio plays in the main hall.");
        assertEquals("Jazz in the Hall", main.getTitle());
        // The detail screen shows exactly the same date text as the list row.
        assertEquals(rows.get(1), event.datesView.getText().toString());
    }

    @Test
    public void webpageRequiringLoginOpensAfterTheLoginWithTheToken() throws Exception {
        // The page requires login, so the account screen opens first and the web page only opens
        // after the login.
        MainActivity main = openFeatured("Members Lounge");
        AccountFragment account = Ui.waitForScreen(main, AccountFragment.class);
        account.emailField.setText("alice");
        account.passwordField.setText("alice-pass");
        account.loginButton.performClick();

        WebViewFragment lounge = Ui.waitForScreen(main, WebViewFragment.class);
        WebView web = (WebView) lounge.getView().findViewById(R.id.fwv_webview);
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/web/central-lounge", loaded.getPath());
        // The loaded URL must carry the stored access token and the app id as query parameters.
        assertEquals(MeridianApplication.getAuthToken().getAccessToken(), loaded.getQueryParameter("token"));
        assertEquals("central", loaded.getQueryParameter("appid"));
        assertEquals("Members Lounge", main.getTitle());

        // a mail link in the page goes to a mail app
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:lounge@example.com"));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:lounge@example.com", mail.getDataString());
        // with no mail app, it is still not loaded in the page
        shadowOf(main.getApplication()).checkActivities(true);
        // Returning true means the web view never loads the mailto URL itself, even when no mail
        // app can take it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:lounge@example.com"));
    }

    @Test
    public void webpageLinkWithoutItsUrlIsFetchedThenOpensInTheBrowserOrAsksForTheLogin() throws Exception {
        MainActivity main = Ui.start(null);
        main.searchButton.performClick();
        Ui.waitForScreen(main, SearchFragment.class);
        main.searchView.setQuery("account", false);
        Ui.tap(main, "Create an account");
        // The link's URL is fetched first, so the test waits. Peeking leaves the intent in place
        // for getNextStartedActivity to consume.
        Ui.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/web/central-signup"));

        // a fetched page behind the login asks for it first
        main.searchView.setQuery("lounge", false);
        // The fetched page requires login, so the account screen opens instead of a browser.
        Ui.tap(main, "Members Lounge");
        Ui.waitForScreen(main, AccountFragment.class);
    }

    @Test
    public void slideshowShowsTheSlidesAndOpensOneFullScreen() throws Exception {
        MainActivity main = openFeatured("Gallery");
        SlideshowFragment gallery = Ui.waitForScreen(main, SlideshowFragment.class);
        Ui.waitUntil(() -> gallery.slidesList.getChildCount() == 3);
        // Adapter position 1 is the second slide.
        gallery.slidesList.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent slide = shadowOf(main).getNextStartedActivity();
        SlideshowActivity show = Ui.build(SlideshowActivity.class, slide);
        // The title counts from one, so position 1 of 3 slides reads "2 of 3". The title is a
        // CharSequence, hence contentEquals.
        Ui.waitUntil(() -> "2 of 3".contentEquals(show.getTitle()));
        Ui.waitFor(show, "Gates at sunset");
        show.pager.setCurrentItem(2);
        Ui.waitUntil(() -> "3 of 3".contentEquals(show.getTitle()));
    }

    @Test
    public void flightStatsShowsArrivalsAndDeparturesInTimeOrder() throws Exception {
        MainActivity main = openFeatured("Flights");
        FlightStatsTabsFragment flights = Ui.waitForScreen(main, FlightStatsTabsFragment.class);
        Ui.waitFor(main, "Departures");
        assertEquals(Arrays.asList("Arrivals", "Departures"), Ui.texts(flights.tabs));
        // The expected order is not the order of the flight numbers.
        assertEquals(Arrays.asList("VA 132", "VA 118", "VA 101"), flightNames(flights, 0));

        Ui.tap(main, "Departures");
        Ui.waitUntil(() -> flights.pager.getCurrentItem() == 1);
        assertEquals(Arrays.asList("VA 210", "VA 244"), flightNames(flights, 1));
        Ui.waitFor(main, "Gate A3");

        Ui.tap(main, "VA 210");
        EventDetailFragment flight = Ui.waitForScreen(main, EventDetailFragment.class);
        Ui.waitFor(main, "To Madrid");
        assertEquals("VA 210", main.getTitle());
        assertTrue(flight.datesView.getText().toString().contains("2030"));
    }

    private static List<String> flightNames(FlightStatsTabsFragment flights, int tab) throws Exception {
        FlightStatsFragment list = (FlightStatsFragment) ((FragmentPagerAdapter) flights.pager.getAdapter()).getItem(tab);
        // Waits until the flights are loaded and every one of them has a row.
        Ui.waitUntil(() -> list.flights != null && list.list.getChildCount() == list.flights.size());
        List<String> rows = Ui.texts(list.list);
        List<String> names = new ArrayList<>();
        // Takes every third text from index 0, assuming three texts per row with the name first;
        // nine texts give indexes 0, 3 and 6.
        for (int i = 0; i < rows.size(); i += 3) names.add(rows.get(i));
        return names;
    }
}
