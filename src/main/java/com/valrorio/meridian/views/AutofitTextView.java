package com.valrorio.meridian.views;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, down to 8sp, until its text fits on one line of its
 * width. The size it was given (in XML or by setTextSize) is the largest it uses.
 */
public class AutofitTextView extends TextView {
    private static final float MIN_TEXT_SIZE_SP = 8;

    private float maxTextSize;
    private final float minTextSize;

    public AutofitTextView(Context context) {
        this(context, null);
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size from XML or the style, already in pixels. Fitting never goes above it.
        maxTextSize = getTextSize();
        // 8 sp in pixels for this display, e.g. 16 px at a scaled density of 2.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // A newly requested size becomes the ceiling, and refit may shrink it straight away.
        maxTextSize = getTextSize();
        refit(getWidth());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refit(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change can change the fit; height changes are ignored.
        if (w != oldw) refit(w);
    }

    private void refit(int width) {
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Nothing to fit before the constructor has run or before the view has a width.
        if (maxTextSize == 0 || available <= 0) return;

        String text = getText().toString();
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Steps down 1 px at a time and never below minTextSize. Text still too wide at the
        // minimum stays at the minimum. If width scales with size, text measuring 120 px at 40 px
        // in 100 px of room stops at 33 px (99 px wide).
        while (size > minTextSize && paint.measureText(text) > available) {
            size = Math.max(minTextSize, size - 1);
            paint.setTextSize(size);
        }
        // Calls super in pixels so that maxTextSize keeps the requested size, because the override
        // would reset it. Skipped when the size is unchanged.
        if (size != getTextSize()) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
