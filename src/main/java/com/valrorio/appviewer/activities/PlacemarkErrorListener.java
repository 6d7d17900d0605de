/*
 * Handles a failed placemarks lookup by logging the error and clearing the pending placemark IDs,
 * so finishIfResolved can still post the page event while the directions links stay unfilled.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.meridian.requests.MeridianRequest;

class PlacemarkErrorListener implements MeridianRequest.ErrorListener {
    final PageLinkResolver resolver;

    PlacemarkErrorListener(PageLinkResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void onError(Throwable t) {
        resolver.fragment.logger.error("Error getting the placemarks", t);
        resolver.pendingPlacemarkIds.clear();
        resolver.finishIfResolved();
    }
}
