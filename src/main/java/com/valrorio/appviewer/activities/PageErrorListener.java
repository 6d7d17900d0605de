/*
 * Handles a failed batch page lookup by logging the error, clearing the resolver's pending page
 * IDs and letting the resolver render the page anyway.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.meridian.requests.MeridianRequest;

class PageErrorListener implements MeridianRequest.ErrorListener {
    final PageLinkResolver resolver;

    PageErrorListener(PageLinkResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void onError(Throwable t) {
        resolver.fragment.logger.error("Error getting the placemarks", t);
        resolver.pendingPageIds.clear();
        resolver.finishIfResolved();
    }
}
