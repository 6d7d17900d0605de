package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView showing an icon glyph, outlined with a stroke when a stroke width is set.
 */
public class IconView extends TextView {

    private int strokeColor;
    private int strokeWidth;
    private boolean drawingStroke;

    public IconView(Context context) {
        super(context);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    /**
     * Width in pixels; 0 or less turns the outline off.
     */
    public void setStrokeWidth(int width) {
        strokeWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeWidth > 0) {
            // The outline is the text drawn once more in the stroke colour and style, under the
            // filled text. Changing the text colour here must not schedule another draw.
            ColorStateList textColors = getTextColors();
            drawingStroke = true;
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(strokeWidth);
            setTextColor(strokeColor);
            super.onDraw(canvas);
            // The stroke width stays set; with FILL it no longer affects the text.
            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(textColors);
            drawingStroke = false;
        }
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        // Skipped during the stroke pass. Otherwise setTextColor in onDraw would request the next
        // draw, and the view would redraw endlessly.
        if (!drawingStroke) {
            super.invalidate();
        }
    }
}
