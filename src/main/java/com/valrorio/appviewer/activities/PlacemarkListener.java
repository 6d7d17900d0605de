/*
 * Matches each link that still passes isPlacemarkLink to the returned placemark with the same ID.
 * A match copies the placemark's id and name, sets the DIRECTIONS kind and attaches the placemark.
 * Links with no match keep their original values. The pending placemark IDs are then cleared, and
 * the page event is posted if the page lookup has also finished.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Placemark;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

class PlacemarkListener implements MeridianRequest.Listener<List<Placemark>> {
    final PageLinkResolver resolver;

    PlacemarkListener(PageLinkResolver resolver) {
        this.resolver = resolver;
    }

    // When we get the placemarks, use them to fill in the directions links
    @Override
    public void onResponse(List<Placemark> response) {
        for (Link link: resolver.fragment.page.getLinks()) {
            if (resolver.isPlacemarkLink(link)) {
                String placemarkId = resolver.extractPlacemarkId(link);
                for (Placemark placemark: response) {
                    if (placemark.getId().equals(placemarkId)) {
                        link.setId(placemark.getId());
                        link.setName(placemark.getName());
                        link.setKind(Link.Kind.DIRECTIONS);
                        link.setPlacemark(placemark);
                        // Only the first placemark with a matching ID is used.
                        break;
                    }
                }
            }
        }

        resolver.pendingPlacemarkIds.clear();
        resolver.finishIfResolved();
    }
}
