/*
 * Shows a page's tabs as swipeable child fragments under a sliding tab strip. loadPage fetches the
 * parent page. When it has tabs, a second request fetches the tab pages by id and keeps only the
 * types that have a child fragment. Each step posts a private PagesReadyEvent, and its main-thread
 * handler builds a new pager adapter once at least one tab page is present. The adapter creates
 * each tab's fragment on first request and picks the fragment class from the page type.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BusEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.requests.PagesRequestFactory;
import com.valrorio.appviewer.utils.views.SlidingTabLayout;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.quotient.R;

import java.util.ArrayList;
import java.util.List;

public class PageTabsFragment extends EventBusFragment {
    ViewPager pager;
    SlidingTabLayout tabLayout;
    /**
     * Tab pages in the order the pages request returned them, filtered by type, and cleared at the
     * start of each load.
     */
    List<Page> pages = new ArrayList<>();
    PagesRequestFactory pagesRequest;
    PageRequest pageRequest;
    /**
     * Parent page. Once it is set, onResume reuses it instead of fetching again.
     */
    private Page page;
    private PagerAdapter pagerAdapter;

    public static PageTabsFragment newInstance(String pageId) {
        PageTabsFragment fragment = new PageTabsFragment();

        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("PAGE_ID", pageId);
        fragment.setArguments(args);

        return fragment;
    }

    private void loadPage() {
        if (pageRequest != null) {
            pageRequest.cancel();
        }
        if (pagesRequest != null) {
            pagesRequest.cancel();
        }
        // Clears earlier results so a reload does not append duplicates.
        pages.clear();

        pageRequest = new PageRequest.PageRequestBuilder()
                .setAppKey(MeridianApplication.getAppKey())
                .setPageId(getArguments().getString("PAGE_ID"))
                .setListener(new MeridianRequest.Listener() {
                    public void onPageLoaded(Page page) {
                        // Only a page with at least one tab triggers the second request, and its
                        // tab page ids are sent in tab order.
                        if (page.getTabs() != null && !page.getTabs().isEmpty()) {
                            List<String> tabPageIds = new ArrayList<>();
                            for (Page.Tab tab : page.getTabs()) {
                                tabPageIds.add(tab.getPageId());
                            }
                            pagesRequest = new PagesRequestFactory.PagesRequestBuilder()
                                    .setAppKey(MeridianApplication.getAppKey())
                                    .setPageIds(tabPageIds.toArray(new String[0]))
                                    .setListener(new MeridianRequest.Listener() {
                                        public void onPagesLoaded(List<Page> pages) {
                                            for (Page page : pages) {
                                                // Keeps only the types that PageTabsAdapter.getItem
                                                // can build; pages of other types get no tab.
                                                if (page.getType() == Page.Type.DEFAULT ||
                                                        page.getType() == Page.Type.LIST ||
                                                        page.getType() == Page.Type.EVENT_LIST ||
                                                        page.getType() == Page.Type.SLIDESHOW ||
                                                        page.getType() == Page.Type.WEBPAGE) {
                                                    PageTabsFragment.this.pages.add(page);
                                                }
                                                new PagesReadyEvent().post();
                                            }
                                        }

                                        @Override
                                        public void onResponse(Object response) {
                                            onPagesLoaded((List<Page>) response);
                                        }
                                    })
                                    .setErrorListener(new MeridianRequest.ErrorListener() {
                                        @Override
                                        public void onError(Throwable e) {
                                            logger.error("Error retrieving pages", e);
                                            // A ready event is posted on failure too, so the
                                            // handler still runs.
                                            new PagesReadyEvent().post();
                                        }
                                    })
                                    .build();
                            pagesRequest.sendRequest();
                        }
                        // The parent is stored and a ready event is posted whether or not tabs
                        // exist. The handler ignores the event while pages is still empty.
                        PageTabsFragment.this.page = page;
                        new PagesReadyEvent().post();
                    }

                    @Override
                    public void onResponse(Object response) {
                        // Casts the generic response to Page.
                        onPageLoaded((Page) response);
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable e) {
                        logger.error("Error retrieving the sections", e);
                    }
                })
                .build();
        pageRequest.sendRequest();
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.of(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    protected void clearEvents() {
        // Cancels the parent page request before the base class clears its events.
        if (pageRequest != null) {
            pageRequest.cancel();
        }
        super.clearEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_page_tabs, container, false);

        pager = (ViewPager) v.findViewById(R.id.fpt_pager);
        tabLayout = (SlidingTabLayout) v.findViewById(R.id.fpt_sliding_tabs);
        // The tab strip background uses the theme primary color, and every tab's indicator uses
        // the secondary color.
        tabLayout.setBackgroundColor(MeridianApplication.getApp().getAppTheme().getPrimaryColorInt());
        tabLayout.setDistributeEvenly(true);
        // Each tab is inflated from tab_indicator, with android.R.id.text1 holding the title.
        tabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return MeridianApplication.getApp().getAppTheme().getSecondaryColorInt();
            }
        });

        return v;
    }

    /**
     * Runs on the main thread for each PagesReadyEvent, so it may touch views. It does nothing
     * until at least one tab page exists; after that it sets the title and replaces the pager
     * adapter with a new one sized to the current page list.
     */
    public void onEventMainThread(PagesReadyEvent ev) {
        if (!pages.isEmpty()) {
            // firstLoad is cleared after the first logged screen, so later ready events do not log
            // again.
            if (firstLoad) {
                MeridianAnalytics.screen("page/" + page.getId() + "/" + page.getName());
                firstLoad = false;
            }

            setTitle(page.getName());
            pagerAdapter = new PageTabsAdapter(getChildFragmentManager(), pages.size());
            pager.setAdapter(pagerAdapter);

            if (!pages.isEmpty()) {
                // Attaching the pager lets the strip read tab labels from getPageTitle.
                tabLayout.setViewPager(pager);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning to the fragment reuses the loaded pages and rebuilds the pager on the new view
        // instead of fetching again.
        if (page != null) {
            new PagesReadyEvent().post();
        } else {
            loadPage();
        }
    }

    /**
     * Creates each tab's fragment on first request and caches it in an array sized to the page
     * count given at construction.
     */
    private class PageTabsAdapter extends FragmentPagerAdapter {
        private Fragment[] fragments;

        public PageTabsAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            fragments = new Fragment[pageCount];
        }

        @Override
        public Fragment getItem(int position) {
            if (fragments[position] == null) {
                final Page page = pages.get(position);

                BaseFragment fragment = null;
                // The fragment class follows the page type. List and event list fragments get
                // tabbed set to true, and webpages open their URL.
                if (page.getType() == Page.Type.DEFAULT) {
                    fragment = PageDetailFragment.newInstance(page.getId());
                } else if (page.getType() == Page.Type.LIST) {
                    fragment = PageListFragment.newInstance(page.getId(), true);
                } else if (page.getType() == Page.Type.EVENT_LIST) {
                    fragment = EventListFragment.newInstance(page.getId(), true);
                } else if (page.getType() == Page.Type.WEBPAGE) {
                    fragment = WebViewFragment.newInstanceWithoutToken(page.getUrl());
                } else if (page.getType() == Page.Type.SLIDESHOW) {
                    fragment = SlideshowFragment.newInstance(page.getId());
                }
                fragments[position] = fragment;
            }
            return fragments[position];
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public long getItemId(int position) {
            if (page != null && page.getId() != null) {
                // Joins the parent id string and the position as text before parsing, so id "12"
                // at position 3 gives 123.
                return Long.valueOf(page.getId() + position);
            } else {
                return super.getItemId(position);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels are the tab pages' names.
            return pages.get(position).getName();
        }
    }

    private class PagesReadyEvent extends BusEvent {
    }
}
