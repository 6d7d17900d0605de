/*
 * Matches each link that still passes isPageLink, by its extracted ID, to a page in the batch
 * response. A match copies that page's id, name, type, URL and mode onto the link and sets the
 * PAGE kind. Links with no match keep their values. The pending page IDs are then cleared so the
 * resolver can post the page event.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

class PageListener implements MeridianRequest.Listener<List<Page>> {
    final PageLinkResolver resolver;

    PageListener(PageLinkResolver resolver) {
        this.resolver = resolver;
    }

    /* When the pages load, fill in the matching page links */
    @Override
    public void onResponse(List<Page> response) {
        for(Link link: resolver.fragment.page.getLinks()) {
            if(resolver.isPageLink(link)) {
                String pageId = resolver.extractPageId(link);
                for(Page page: response) {
                    if(page.getId().equals(pageId)) {
                        link.setId(page.getId());
                        link.setName(page.getName());
                        link.setPageType(page.getType());
                        link.setUrl(page.getUrl());
                        link.setKind(Link.Kind.PAGE);
                        link.setMode(page.getMode());
                        // Only the first page with a matching ID is used.
                        break;
                    }
                }
            }
        }
        resolver.pendingPageIds.clear();
        resolver.finishIfResolved();
    }
}
