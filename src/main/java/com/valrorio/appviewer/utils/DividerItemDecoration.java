/*
 * RecyclerView decoration that paints the theme's list divider drawable after every child: below
 * it in vertical lists and to its right in horizontal ones. The constructor reads the drawable
 * from the context's theme. getItemOffsets reserves room beside each item and onDraw paints into
 * that room. Both branch on the orientation field, which setOrientation limits to the two
 * LinearLayoutManager values.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * Attribute list for obtainStyledAttributes, where index 0 of the result corresponds to
	 * listDivider.
	 */
	private static final int[] ATTRS = new int[]{
			android.R.attr.listDivider
	};

	private Drawable divider;
	private int orientation;

	public DividerItemDecoration(Context context, int orientation) {
		TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
		divider = styledAttributes.getDrawable(0);
		// The TypedArray is recycled only after the drawable is read, because reading from it
		// after recycle is not allowed.
		styledAttributes.recycle();
		setOrientation(orientation);
	}

	public void setOrientation(int orientation) {
		// Rejecting any other value keeps onDraw and getItemOffsets from quietly treating an
		// unknown orientation as horizontal.
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
	}

	// draws the dividers
	@Override
	public void onDraw(Canvas canvas, RecyclerView parent) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			drawVertical(canvas, parent);
		} else {
			drawHorizontal(canvas, parent);
		}

	}

	// reserves the space of one divider after each item
	@Override
	public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			// The offset equals the drawable's intrinsic height, so the bounds drawVertical sets,
			// which start at the child's bottom plus its margin, land inside this reserved space.
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
		}
	}


	/**
	 * Each divider spans the list's width inside its padding and starts just below the child's
	 * bottom margin. For example, a child ending at 120 with margin 8 and a 2-pixel divider gets
	 * bounds from 128 to 130. The last child gets a divider too.
	 */
	public void drawVertical(Canvas c, RecyclerView parent) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + divider.getIntrinsicHeight();
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}

	/**
	 * Mirrors drawVertical: each divider fills the full height inside the vertical padding and
	 * sits right of each child's right margin.
	 */
	public void drawHorizontal(Canvas c, RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			final int left = child.getRight() + params.rightMargin;
			final int right = left + divider.getIntrinsicWidth();
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}
}
