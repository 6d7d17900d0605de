/*
 * Draws nothing until startFromLocation is called. It then animates a radius from 0 to the
 * distance of the farthest corner and redraws on every frame. When that animation ends without
 * being cancelled, the whole view is painted. The state field decides what onDraw paints, and
 * listeners receive the same value. A new start cancels the running animator first, so only the
 * latest reveal advances.
 */
package com.valrorio.appviewer.utils.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * Fills itself with a circle growing from a point until the whole view is covered. Listeners hear
 * the state: STATE_NOT_STARTED (0), STATE_FILL_STARTED (1) and STATE_FINISHED (2).
 */
public class RevealBackgroundView extends View {

    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_FILL_STARTED = 1;
    public static final int STATE_FINISHED = 2;

    /**
     * Duration of the whole fill animation, in milliseconds.
     */
    private static final int FILL_TIME = 400;

    public interface OnStateChangeListener {
        void onStateChange(int state);
    }

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read by onDraw. 0 draws nothing, 1 draws the growing circle and 2 paints the whole view.
     */
    private int state = STATE_NOT_STARTED;
    private float centerX;
    private float centerY;
    private float radius;
    private ValueAnimator animator;
    private OnStateChangeListener listener;

    public RevealBackgroundView(Context context) {
        this(context, null);
    }

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The reveal is drawn in white.
        fillPaint.setColor(Color.WHITE);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the reveal from a point given in screen coordinates.
     */
    public void startFromLocation(int[] location) {
        int[] own = new int[2];
        getLocationOnScreen(own);
        // Converts screen coordinates into view coordinates. For example, a point at screen (500,
        // 900) on a view whose top-left corner is at screen (0, 200) puts the centre at (500,
        // 700).
        centerX = location[0] - own[0];
        centerY = location[1] - own[1];

        // The circle ends at the corner farthest from the centre.
        float dx = Math.max(centerX, getWidth() - centerX);
        float dy = Math.max(centerY, getHeight() - centerY);
        // For a 1080x1920 view with the centre at (500, 700): dx = max(500, 580) = 580, dy =
        // max(700, 1220) = 1220, and the end radius is hypot(580, 1220) ≈ 1350.9.
        float endRadius = (float) Math.hypot(dx, dy);

        // Cancelling makes the old animator call its cancel and then its end callbacks. Its own
        // cancelled flag stops it from reporting FINISHED.
        if (animator != null) {
            animator.cancel();
        }
        // Listeners hear FILL_STARTED before the new animator produces its first frame.
        changeState(STATE_FILL_STARTED);
        animator = ValueAnimator.ofFloat(0, endRadius);
        animator.setDuration(FILL_TIME);
        // With the accelerate interpolator, the circle grows slowly at first and fastest near the
        // end.
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Each animator gets its own listener, so this flag belongs to one reveal only.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A reveal cancelled by a newer one does not report; the newer one will.
                if (!cancelled) {
                    changeState(STATE_FINISHED);
                }
            }
        });
        animator.start();
    }

    /**
     * Stores the state and requests a redraw before telling the listener. The listener may be
     * null.
     */
    private void changeState(int state) {
        this.state = state;
        invalidate();
        if (listener != null) {
            listener.onStateChange(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // drawPaint fills the whole clip, so the finished view is covered even if its size changed
        // after the end radius was measured.
        if (state == STATE_FINISHED) {
            canvas.drawPaint(fillPaint);
        } else if (state == STATE_FILL_STARTED) {
            canvas.drawCircle(centerX, centerY, radius, fillPaint);
        }
    }
}
