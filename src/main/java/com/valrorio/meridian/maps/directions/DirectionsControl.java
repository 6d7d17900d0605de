/*
 * A horizontal pager view that shows one slide per step of a Route, with previous and next buttons
 * to move between steps, and reports the selected step to a DirectionsControlListener. The layout
 * is inflated in the constructor, and the pager, adapter and buttons are wired in onFinishInflate,
 * so setRoute and setStepIndex need that to have run. Route step indexes and pager positions
 * differ in right-to-left layouts, and toDisplayIndex converts between them. setRoute refreshes
 * the adapter, which rebuilds every slide from the current route.
 */
package com.valrorio.meridian.maps.directions;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.internal.util.UnitLocale;

public class DirectionsControl extends FrameLayout implements ViewPager.OnPageChangeListener {


    public interface DirectionsControlListener {
        /**
         * Called when the current step changes in the directions control.
         *
         * @param stepIndex index of the step in the route.
         */
        void onDirectionsStepChanged(int stepIndex);
    }

    private DirectionsStepPager pager;

    private ImageButton nextButton;
    private ImageButton previousButton;

    private Route route;
    private DirectionsControlListener listener;

    public DirectionsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.mr_directions_control, this);
    }

    /**
     * Converts an index specified in LTR-reading order as it exists in the {@link Route}, to an
     * index in RTL-reading order if the layout is RTL.
     * @param index index in the route to convert.
     * @return new index for use in the DirectionsControl adapter.
     */
    private int toDisplayIndex(int index) {
        // Reversal needs a route for the step count, and layout direction exists only from API 17.
        // On older versions, or with no route, the index is returned unchanged. The mapping is its
        // own inverse, so it also turns pager positions back into route indexes: with 5 steps in
        // RTL, 1 becomes 3 and 3 becomes 1.
        if (this.route != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                return this.route.getSteps().size() - index - 1;
            }
        }

        return index;
    }

    private void updateButtons() {
        int index = pager.getCurrentItem();
        // Hides previous on the first page and next on the last page; with a single step both are
        // hidden, and with no route next is.
        previousButton.setVisibility((index == 0) ? INVISIBLE : VISIBLE);
        nextButton.setVisibility((route == null || index == (route.getSteps().size() - 1)) ? INVISIBLE : VISIBLE);
    }

    public DirectionsControlListener getListener() {
        return listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.pager = (DirectionsStepPager) findViewById(R.id.mr_view_pager);
        this.pager.setAdapter(new DirectionsStepAdapter());
        // The control listens for its own page changes, so each swipe or button press reaches
        // onPageSelected.
        this.pager.setOnPageChangeListener(this);

        this.previousButton = (ImageButton) findViewById(R.id.mr_previous_step);
        this.nextButton = (ImageButton) findViewById(R.id.mr_next_step);

        // One listener serves both buttons and moves the pager one position down or up. Because
        // positions are reversed in RTL, previous there goes to a later route step.
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = pager.getCurrentItem();

                if (view.equals(previousButton)) {
                    pager.setCurrentItem(index - 1);
                } else if (view.equals(nextButton)) {
                    pager.setCurrentItem(index + 1);
                }
            }
        };

        this.previousButton.setOnClickListener(click);
        this.nextButton.setOnClickListener(click);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The pager position is converted back to the route's step index before it is reported.
        // updateButtons runs whether or not a listener is set.
        if (this.listener != null) {
            this.listener.onDirectionsStepChanged(toDisplayIndex(position));
        }

        updateButtons();
    }

    public void setListener(DirectionsControlListener listener) {
        this.listener = listener;
    }

    public void setRoute(Route route) {
        // Only a different instance triggers a refresh, so changes inside the same Route object
        // are not redrawn by calling this again. Null is accepted and empties the pager.
        if (route != this.route) {
            this.route = route;
            this.pager.getAdapter().notifyDataSetChanged();

            updateButtons();
        }
    }

    public void setStepIndex(int index) {
        // Takes a route step index and moves the pager to the matching position. When the page
        // changes, ViewPager calls onPageSelected, which reports the step back to the listener.
        index = toDisplayIndex(index);
        this.pager.setCurrentItem(index);
    }

    private class DirectionsStepAdapter extends PagerAdapter {
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and recreate every slide on
            // notifyDataSetChanged, which is how setRoute shows a new route.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Convert the pager position to the step index in the Route, which is reversed
            // when the layout is RTL.
            ViewGroup slide = (ViewGroup) LayoutInflater.from(getContext())
                    .inflate(R.layout.mr_directions_slide, null);
            // The tag holds the pager position, which differs from the route step index in RTL
            // layouts.
            slide.setTag("step" + position);
            RouteStep step = route.getSteps().get(toDisplayIndex(position));

            // Set the distance text.
            TextView distanceText = (TextView) slide.findViewById(R.id.mr_step_distance);
            String distanceTextString;

            // Outside metric locales, the step's distance in meters is converted to the default
            // measure and shown with the feet format string. Otherwise the meter value is
            // formatted directly.
            if (UnitLocale.getDefault() != UnitLocale.Metric) {
                double feet = UnitLocale.metersToDefaultDistanceMeasure(step.getDistance());
                distanceTextString = String.format(getContext().getString(R.string.mr_distance_display_feet), feet);
            }else{
                distanceTextString = String.format(getContext().getString(R.string.mr_distance_display_meter), step.getDistance());
            }

            distanceText.setText(distanceTextString);

            // Set the instructions text.
            TextView instructionsText = (TextView) slide.findViewById(R.id.mr_step_instructions);
            instructionsText.setText(step.getInstructions());

            // First try to choose the icon from the step's icon name.
            String iconType = step.getIcon();
            int resourceId;

            // Icon names are matched exactly. Any unknown name gets the straight arrow, the same
            // as DirectionArrowStraight.
            if (iconType != null) {
                if (iconType.equals("DirectionArrowRightSoft")) {
                    resourceId = R.drawable.mr_ic_directions_right_soft;
                } else if (iconType.equals("DirectionArrowRight")) {
                    resourceId = R.drawable.mr_ic_directions_right;
                } else if (iconType.equals("DirectionArrowRightHard")) {
                    resourceId = R.drawable.mr_ic_directions_right_hard;
                } else if (iconType.equals("DirectionArrowLeftHard")) {
                    resourceId = R.drawable.mr_ic_directions_left_hard;
                } else if (iconType.equals("DirectionArrowLeftSoft")) {
                    resourceId = R.drawable.mr_ic_directions_left_soft;
                } else if (iconType.equals("DirectionArrowLeft")) {
                    resourceId = R.drawable.mr_ic_directions_left;
                } else if (iconType.equals("DirectionsArrived")) {
                    resourceId = R.drawable.mr_ic_directions_arrived;
                } else if (iconType.equals("DirectionArrowStraight")) {
                    resourceId = R.drawable.mr_ic_directions_straight;
                } else {
                    resourceId = R.drawable.mr_ic_directions_straight;
                }
            } else {
                // If the step doesn't contain an icon name, fall back to matching
                // on the full instruction text.
                String legacyStepName = step.getInstructions();

                // Only these exact phrases select a turn icon; any other instruction text gets the
                // straight arrow.
                if (legacyStepName.equals("Slight Right")) {
                    resourceId = R.drawable.mr_ic_directions_right_soft;
                } else if (legacyStepName.equals("Turn Right")) {
                    resourceId = R.drawable.mr_ic_directions_right;
                } else if (legacyStepName.equals("Sharp Right")) {
                    resourceId = R.drawable.mr_ic_directions_right_hard;
                } else if (legacyStepName.equals("Sharp Left")) {
                    resourceId = R.drawable.mr_ic_directions_left_hard;
                } else if (legacyStepName.equals("Slight Left")) {
                    resourceId = R.drawable.mr_ic_directions_left_soft;
                } else if (legacyStepName.equals("Turn Left")) {
                    resourceId = R.drawable.mr_ic_directions_left;
                } else if (legacyStepName.equals("Arrive at Your Destination")) {
                    resourceId = R.drawable.mr_ic_directions_arrived;
                } else {
                    resourceId = R.drawable.mr_ic_directions_straight;
                }
            }

            // Set the icon of the arrow for this direction step.
            ImageView directionIcon = (ImageView) slide.findViewById(R.id.mr_step_icon);
            directionIcon.setImageDrawable(getResources().getDrawable(resourceId));

            // The slide is added to the pager and returned as the page key, which isViewFromObject
            // compares by identity and destroyItem removes.
            collection.addView(slide);
            return slide;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return (view == o);
        }

        @Override
        public int getCount() {
            // With no route the pager has no pages, which is also why updateButtons hides next
            // then.
            return (route != null) ? route.getSteps().size() : 0;
        }
    }
}
