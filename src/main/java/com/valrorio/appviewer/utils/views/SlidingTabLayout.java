/*
 * setViewPager registers a page listener and fills TabStrip with one inflated tab per adapter
 * page. From then on, the pager drives everything through PageListener. Each scroll callback
 * passes the page index and offset to TabStrip, which moves and recolours the indicator. It also
 * passes them to scrollToTab, which scrolls the strip so the current tab stays in view. The tab
 * layout ids and setDistributeEvenly are read only while tabs are built, so they must be set
 * before setViewPager.
 */
package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontal strip of tabs for a ViewPager, one per page with the page's title, and an
 * indicator under the selected tab that follows the pager's scrolling. Tapping a tab shows its
 * page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Opaque ARGB colour used for the indicator when no TabColorizer is set.
     */
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
    private static final int INDICATOR_THICKNESS_DIPS = 3;
    /**
     * How far, in dp, the strip stops short of a tab's left edge when scrolling to it. It is
     * converted to pixels once, in the constructor.
     */
    private static final int TITLE_OFFSET_DIPS = 24;

    private final TabStrip tabStrip;
    private final int titleOffset;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    private ViewPager viewPager;
    private final PageListener pageListener = new PageListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the scroll view's width, so evenly distributed tabs fill it even
        // when their content is narrower.
        setFillViewport(true);
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        tabStrip = new TabStrip(context);
        // The strip is the only child, since a HorizontalScrollView holds just one.
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.colorizer = colorizer;
        // Only the strip draws the indicator, so only the strip needs redrawing.
        tabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        // Takes effect the next time setViewPager builds the tabs.
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * The layout inflated for each tab and the id of the TextView in it that shows the title.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        // Both ids are used as they stand by the inflate and findViewById calls in
        // populateTabStrip.
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Builds one tab per page of the pager's adapter. Calling it again rebuilds the tabs.
     */
    public void setViewPager(ViewPager pager) {
        // Detaches from the previous pager so its scrolling no longer moves this strip.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        // Old tabs are dropped even when the new pager is null, which leaves an empty strip.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Tabs are added in page order, so a tab's child index equals its page position.
        // scrollToTab and TabStrip both rely on this.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
            TextView titleView = (TextView) tabView.findViewById(tabViewTextViewId);
            if (distributeEvenly) {
                // Zero width with weight 1 splits the strip's width equally. The cast holds
                // because inflating with tabStrip as the parent gives the tab LinearLayout params.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                params.width = 0;
                params.weight = 1;
            }
            titleView.setText(adapter.getPageTitle(i));
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Marks the pager's current page as selected. Later changes arrive through
            // onPageSelected.
            tabView.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tabView);
        }
        // Places the indicator under the current tab with no offset.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (viewPager != null) {
            // Tab positions are known only after layout, so the scroll to the current tab is
            // applied again after each one.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int position, float positionOffset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        // For tab 2 at left 300 and width 150 with offset 0.4: 300 + round(60) = 360. Subtracting
        // a 24dp title offset of 72 px at density 3 gives 288.
        int targetScrollX = tab.getLeft() + Math.round(positionOffset * tab.getWidth());
        // Tabs after the first keep some of the previous tab in sight.
        if (position > 0 || positionOffset > 0) {
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The offset runs from 0 to 1 as the pager moves from position towards position + 1.
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // The selected state follows the settled page, not the scroll offset.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
            // Resets the offset to 0 so the indicator lands exactly under the chosen tab.
            tabStrip.onPageScrolled(position, 0);
            scrollToTab(position, 0);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * The row of tabs; draws the indicator under the selected tab, sliding towards the next tab
     * by the pager's scroll offset.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorThickness;
        private TabColorizer colorizer;
        /**
         * Index of the tab the indicator starts from, and the fraction from 0 to 1 of the way to
         * the next tab.
         */
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default. Without this call the indicator would never
            // be drawn.
            setWillNotDraw(false);
            indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
        }

        void onPageScrolled(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        private int indicatorColor(int position) {
            return colorizer != null ? colorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selected = getChildAt(selectedPosition);
            // With no tabs, or a position past the last tab, nothing is drawn.
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            int color = indicatorColor(selectedPosition);
            View next = getChildAt(selectedPosition + 1);
            // The last tab has no next tab, so there the indicator stays under it.
            if (selectionOffset > 0f && next != null) {
                // Both edges move linearly. For example, a left edge of 0 moving to a next left of
                // 200 at offset 0.25 becomes 50.
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
                color = blend(color, indicatorColor(selectedPosition + 1), selectionOffset);
            }
            indicatorPaint.setColor(color);
            // A bar indicatorThickness pixels tall along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), indicatorPaint);
        }

        /**
         * Mixes each channel linearly. Color.rgb makes the result fully opaque. For example, red
         * 0x33 to 0x99 at ratio 0.5 gives 0x33 + 0x66 * 0.5 = 0x66.
         */
        private static int blend(int from, int to, float ratio) {
            return Color.rgb(
                    Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * ratio),
                    Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * ratio),
                    Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * ratio));
        }
    }
}
