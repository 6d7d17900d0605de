package com.valrorio.appviewer.utils.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.ActionMenuView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.quotient.R;

/**
 * Static helpers for the screen's size and for colouring views, drawables and system bars.
 */
public class ScreenSize {

    /**
     * The screen's width and height in pixels.
     */
    public static Integer[] getDimensions(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Index 0 is the width and index 1 the height.
        return new Integer[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Tints the button's background, keeping its shape and pressed states.
     */
    public static void setButtonColor(Button button, int color) {
        // ColorStateList.valueOf gives the same colour in every state.
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(color));
    }

    /**
     * Colours the view's background. A shape background keeps its shape and takes the colour;
     * any other background is replaced by the plain colour.
     */
    public static void applyColor(View view, int color) {
        Drawable background = view.getBackground();
        // mutate keeps other views that share this drawable's state from being recoloured too.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
        } else if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background.mutate()).getPaint().setColor(color);
            // Changing the paint alone does not redraw the shape.
            background.invalidateSelf();
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background.mutate()).setColor(color);
        } else {
            // This replaces the background, dropping any state or shape it had.
            view.setBackgroundColor(color);
        }
    }

    public static void tintDrawable(Drawable drawable, int color) {
        // SRC_IN keeps the drawable's alpha and replaces its colour, so the icon's outline stays.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void tintImageView(ImageView imageView, int color) {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Tints the icons of the activity's action menus: the overflow button and the items shown as
     * icons.
     */
    public static void tintActionBarIcons(Activity activity, int color) {
        // Only views present now are tinted; menus built later stay as they are.
        tintActionMenus(activity.getWindow().getDecorView(), color, false);
    }

    private static void tintActionMenus(View view, int color, boolean inMenu) {
        // Once inside an ActionMenuView, every descendant counts, including the overflow button,
        // which is an ImageView.
        inMenu = inMenu || view instanceof ActionMenuView;
        if (inMenu && view instanceof ImageView) {
            tintImageView((ImageView) view, color);
        } else if (inMenu && view instanceof TextView) {
            // Action items shown as text buttons carry their icon as a compound drawable.
            for (Drawable drawable : ((TextView) view).getCompoundDrawables()) {
                if (drawable != null) {
                    tintDrawable(drawable, color);
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tintActionMenus(group.getChildAt(i), color, inMenu);
            }
        }
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // Below API 21 there is no status bar colour, and nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without this flag the window does not draw the status bar colour.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /**
     * The colour with its red, green and blue scaled by the factor (below 1 darkens).
     */
    public static int shadeColor(int color, float factor) {
        // Alpha is kept, and the channels are clamped at 255. For example, 0xFF808080 with 0.5
        // gives (64, 64, 64), and a channel of 200 with 2 gives 255.
        return Color.argb(Color.alpha(color),
                Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)),
                Math.min(255, Math.round(Color.blue(color) * factor)));
    }

    /**
     * Shows the count in the icon's badge layer (R.id.ic_badge); a count of 0 shows no badge.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, int count) {
        Drawable layer = icon.findDrawableByLayerId(R.id.ic_badge);
        // An existing badge is reused; otherwise a new one takes the layer.
        BadgeDrawable badge = layer instanceof BadgeDrawable ? (BadgeDrawable) layer : new BadgeDrawable(context);
        badge.setCount(count);
        // Mutated before the layer swap, so other users of the same icon drawable keep their
        // layers.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
        // The badge gets the icon's full bounds, so it sits in the icon's top right corner.
        badge.setBounds(icon.getBounds());
        icon.invalidateSelf();
    }

    /**
     * A red circle with the count in white, in the top right corner of its bounds. Tints given
     * to the icon leave it as it is.
     */
    private static class BadgeDrawable extends Drawable {
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect textBounds = new Rect();
        private String count = "";

        BadgeDrawable(Context context) {
            circlePaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // 9sp, so the digits follow the user's font scale.
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9,
                    context.getResources().getDisplayMetrics()));
        }

        void setCount(int count) {
            // A count of 0 or less gives an empty string, which draws nothing.
            this.count = count > 0 ? Integer.toString(count) : "";
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            if (count.isEmpty()) {
                return;
            }
            Rect bounds = getBounds();
            // The radius is a quarter of the shorter side. For bounds (0, 0, 48, 48) that is 12,
            // with the centre at (36, 12).
            float radius = Math.min(bounds.width(), bounds.height()) / 4f;
            float centerX = bounds.right - radius;
            float centerY = bounds.top + radius;
            canvas.drawCircle(centerX, centerY, radius, circlePaint);
            textPaint.getTextBounds(count, 0, count.length(), textBounds);
            // Moving the baseline down by half the text height centres the digits roughly on the
            // circle.
            canvas.drawText(count, centerX, centerY + textBounds.height() / 2f, textPaint);
        }

        /**
         * Alpha is ignored too, so the badge is always drawn at full opacity.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
