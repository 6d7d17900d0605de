/*
 * Receives the fetched page, stores it on the fragment and resolves its unnamed links before the
 * page is shown. Links whose URL starts with "placemark/" or "page/" add their IDs to one of two
 * pending lists, and one batch request is sent for each non-empty list. Each of the four listener
 * classes clears its list and calls finishIfResolved. That method posts the fragment's PageEvent
 * only when both lists are empty, so the page renders after every lookup has either answered or
 * failed.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PagesRequest;
import com.valrorio.appviewer.requests.PlacemarksRequest;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PageLinkResolver implements MeridianRequest.Listener<Page> {
    final PageDetailFragment fragment;
    /**
     * A non-empty list means a lookup is still outstanding; both lists are synchronized wrappers.
     */
    List<String> pendingPlacemarkIds;
    List<String> pendingPageIds;

    PageLinkResolver(PageDetailFragment fragment) {
        this.fragment = fragment;
        this.pendingPlacemarkIds = Collections.synchronizedList(new ArrayList<String>());
        this.pendingPageIds = Collections.synchronizedList(new ArrayList<String>());
    }

    private void resolvePendingLinks() {
        // A page with no links has nothing to resolve, so it is shown at once.
        if ( ! fragment.page.getLinks().isEmpty() ) {
            // If the link has no name and the url starts with "placemark/" the link
            // is a directions link
            for (Link link: fragment.page.getLinks()) {
                // A link that has a name, or matches neither prefix, needs no lookup and adds
                // nothing pending.
                if (isPlacemarkLink(link)) {
                    pendingPlacemarkIds.add(extractPlacemarkId(link));
                } else if(isPageLink(link)) {
                    pendingPageIds.add(extractPageId(link));
                }
            }

            // Handle if we have directions links
            if ( ! pendingPlacemarkIds.isEmpty() ) {
                new PlacemarksRequest.Builder()
                        .setAppKey(MeridianApplication.getAppKey())
                        .setPlacemarkIds(pendingPlacemarkIds)
                        .setListener(new PlacemarkListener(this))
                        .setErrorListener(new PlacemarkErrorListener(this))
                        .build()
                        .sendRequest();
            }

            if(! pendingPageIds.isEmpty()) {
                new PagesRequest.Builder()
                        .setAppKey(MeridianApplication.getAppKey())
                        .setPageIds(pendingPageIds.toArray(new String[0]))
                        .setListener(new PageListener(this))
                        .setErrorListener(new PageErrorListener(this))
                        .build()
                        .sendRequest();
            }
            // Links that need no lookup leave nothing pending, so the page is rendered at once.
            finishIfResolved();
        } else {
            finishIfResolved();
        }
    }

    boolean isPlacemarkLink(Link link) {
        return Strings.isNullOrEmpty(link.getName())
            && link.getUrl().startsWith("placemark/");
    }

    /**
     * Called after the requests are sent and again from each listener; every call made while both
     * lists are empty posts a new PageEvent.
     */
    final void finishIfResolved() {
        if ( pendingPlacemarkIds.isEmpty() && pendingPageIds.isEmpty() ) {
            fragment.new PageEvent().post();
        }
    }

    final boolean isPageLink(Link link) {
        return Strings.isNullOrEmpty(link.getName())
            && link.getUrl().startsWith("page/");
    }

    /**
     * Takes the text after the prefix; since isPlacemarkLink checked that the URL starts with the
     * prefix, "placemark/abc" gives substring(0 + 10), which is "abc".
     */
    final String extractPlacemarkId(Link link) {
        return link.getUrl().substring(link.getUrl().indexOf("placemark/") + "placemark/".length());
    }

    /**
     * Same as above for "page/": "page/42" gives substring(5), which is "42".
     */
    final String extractPageId(Link link) {
        return link.getUrl().substring(link.getUrl().indexOf("page/") + "page/".length());
    }

    @Override
    public void onResponse(Page page) {
        // Stored first, because the resolution and every listener read the links through
        // fragment.page.
        fragment.page = page;

        resolvePendingLinks();
    }

}
