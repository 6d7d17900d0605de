/*
 * Robolectric tests of the search screen. They check which results a query lists and that a result
 * opens its screen. They also check that a submitted search intent fills the query trimmed, and
 * that a query with no hits or an empty query swaps the results list for the empty view. Every
 * test opens search with the toolbar button first.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;

import com.valrorio.appviewer.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Tall h1200dp screen for both tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.Single.class, qualifiers = "h1200dp")
public class SearchTest {
    @After
    public void close() {
        // Runs after each test, pass or fail.
        Ui.close();
    }


    private static SearchFragment openSearch(MainActivity main) throws Exception {
        // Opens search from the toolbar button and waits for the search screen.
        main.searchButton.performClick();
        return Ui.waitForScreen(main, SearchFragment.class);
    }

    @Test
    public void queryListsMatchingPagesAndPlacemarksAndOpensOne() throws Exception {
        MainActivity main = Ui.start(null);
        SearchFragment search = openSearch(main);
        main.searchView.setQuery("information", false);
        Ui.waitFor(main, "Information Desk");
        assertEquals(Arrays.asList("Visitor Information", "Explore", "Create an account", "Forgot password", "Information Desk"),
                Ui.texts(search.resultsList));

        Ui.tap(main, "Information Desk");
        Ui.waitForScreen(main, PlacemarkFragment.class);
        Ui.waitFor(main, "Level 1, main hall");
        // Opening a result is expected to collapse the search view back to its icon.
        assertTrue(main.searchView.isIconified());
    }

    @Test
    public void submittedSearchFillsTheQueryAQueryWithoutHitsShowsNoneAndAnEmptyQueryClears() throws Exception {
        MainActivity main = Ui.start(null);
        SearchFragment search = openSearch(main);
        // A submitted search arrives as ACTION_SEARCH through onNewIntent, with spaces around the
        // query.
        main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " restroom "));
        Ui.waitFor(main, "Restrooms Pier A");
        // The query text field shows the query without the surrounding spaces.
        assertEquals("restroom", main.searchText.getText().toString());
        assertEquals(Arrays.asList("Restrooms Hall A", "Restrooms Pier A"), Ui.texts(search.resultsList));

        main.searchView.setQuery("nothing like it", false);
        Ui.waitUntil(() -> search.emptyView.isShown());
        assertFalse(search.resultsList.isShown());

        // Results are restored first, so the empty query below is shown to clear a non-empty list.
        main.searchView.setQuery("restroom", false);
        Ui.waitUntil(() -> search.resultsList.isShown());
        main.searchView.setQuery("", false);
        // An empty query empties the adapter, and the empty view replaces the list.
        Ui.waitUntil(() -> search.adapter.getItemCount() == 0);
        assertFalse(search.resultsList.isShown());
        assertTrue(search.emptyView.isShown());
    }
}
