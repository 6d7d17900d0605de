/*
 * A down touch on an enabled, clickable layout starts an animator that grows a radius from 0 to
 * the distance of the farthest corner. Each frame stores the radius and redraws. dispatchDraw
 * paints the circle after the children, so it sits on top of them. When the animation ends, or a
 * new touch cancels it, the radius returns to 0 and the ripple disappears. Every touch event still
 * goes to RelativeLayout, so normal click handling is unchanged.
 */
package com.valrorio.appviewer.utils.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that shows a translucent ripple growing from where it is touched, drawn over
 * its children.
 */
public class RippleView extends RelativeLayout {

    private static final int RIPPLE_TIME = 300;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rippleX;
    private float rippleY;
    private float rippleRadius;
    private ValueAnimator animator;

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black at alpha 0x33, about 20% opacity, so the ripple darkens whatever is under it.
        ripplePaint.setColor(0x33000000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN starts a ripple. Moves and ups do not restart it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled() && isClickable()) {
            startRipple(event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }

    private void startRipple(float x, float y) {
        // Cancelling runs the old end listener, which sets the radius to 0 before the new position
        // is stored.
        if (animator != null) {
            animator.cancel();
        }
        rippleX = x;
        rippleY = y;
        // For a touch at (100, 50) in a 400x200 layout: hypot(max(100, 300), max(50, 150)) =
        // hypot(300, 150) ≈ 335.4.
        float endRadius = (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
        animator = ValueAnimator.ofFloat(0, endRadius);
        animator.setDuration(RIPPLE_TIME);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rippleRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rippleRadius = 0;
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the ripple lands over them.
        super.dispatchDraw(canvas);
        if (rippleRadius > 0) {
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
    }
}
