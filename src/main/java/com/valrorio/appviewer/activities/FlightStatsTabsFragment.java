/*
 * Shows arrivals and departures as two swipeable pages under a sliding tab strip, each page a
 * FlightStatsFragment for one flight type. onViewCreated attaches a pager adapter built on the
 * child fragment manager, then colors the tab strip with the theme's primary color and links it to
 * the pager. The screen uses a solid toolbar and logs the "flightstats" analytics screen on each
 * resume.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.models.Flight;
import com.valrorio.appviewer.utils.views.SlidingTabLayout;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.quotient.R;

public class FlightStatsTabsFragment extends BaseFragment {

    /* Views */
    ViewPager pager;
    SlidingTabLayout tabs;

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.of(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flightstats, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        MeridianAnalytics.screen("flightstats");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = (ViewPager) view.findViewById(R.id.ffs_pager);
        // The child fragment manager keeps the page fragments tied to this fragment rather than to
        // the activity.
        pager.setAdapter(new FlightStatsPagerAdapter(getChildFragmentManager()));

        tabs = (SlidingTabLayout) view.findViewById(R.id.ffs_sliding_tabs);
        tabs.setBackgroundColor(MeridianApplication.getApp().getAppTheme().getPrimaryColorInt());
        tabs.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        tabs.setViewPager(pager);
    }

    /* Adapter */
    private class FlightStatsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Caches one fragment per page, index 0 for arrivals and 1 for departures; its size must
         * match getCount.
         */
        private Fragment[] fragments = new Fragment[2];

        public FlightStatsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the cached fragment so a repeat call for a position doesn't build a second
            // one.
            if (fragments[position] != null) {
                return fragments[position];
            }
            FlightStatsFragment fragment = position == 0 ?
                    FlightStatsFragment.newInstance(Flight.Type.ARRIVAL) :
                    FlightStatsFragment.newInstance(Flight.Type.DEPARTURE);
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at two pages; positions 0 and 1 map to arrivals and departures in both getItem
            // and getPageTitle.
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ?
                    getString(R.string.fs_arrivals) :
                    getString(R.string.fs_departures);
        }
    }
}
