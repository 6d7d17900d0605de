/*
 * LinearLayoutManager whose onMeasure sizes the RecyclerView from its items, which lets a list
 * wrap its content. onMeasure calls measureChild for every adapter position. measureChild takes a
 * view from the recycler, measures it, writes its margin-inclusive width and height into the
 * shared childSize array, and hands the view back.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class ReversibleLinearLayoutManager extends LinearLayoutManager {
    // measured width and height of a child, margins included
    private int[] childSize = new int[2];

    public ReversibleLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                                  int heightSpec, int[] childSize) {
        View child = recycler.getViewForPosition(position);
        if (child != null) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            // Child specs come from the given parent spec, minus this manager's padding, combined
            // with the child's layout params, the way ViewGroup derives specs for ordinary
            // children.
            final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, horizontalPadding, params.width);
            final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, verticalPadding, params.height);
            child.measure(childWidthSpec, childHeightSpec);
            childSize[0] = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            childSize[1] = child.getMeasuredHeight() + params.bottomMargin + params.topMargin;
            // The measured view goes back to the recycler, so it can be reused in layout and is
            // not left detached.
            recycler.recycleView(child);
        }
    }

    // sizes the list to its children unless a dimension is exact
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;


        // Sizes add up along the orientation, while across it only the first item's size counts.
        // For example, vertical items 40, 50 and 60 pixels tall give a height of 150, and the
        // width comes from item 0. With no items both sizes stay 0.
        for (int i = 0; i < getItemCount(); i++) {
            measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSize);

            if (getOrientation() == HORIZONTAL) {
                width += childSize[0];
                if (i == 0) {
                    height = childSize[1];
                }
            } else {
                height += childSize[1];
                if (i == 0) {
                    width = childSize[0];
                }
            }
        }

        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                // There is no break, but the following cases are empty, so falling through changes
                // nothing. Under AT_MOST or UNSPECIFIED the summed size is kept and is not capped
                // by widthSize or heightSize.
                width = widthSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        setMeasuredDimension(width, height);
    }
}
