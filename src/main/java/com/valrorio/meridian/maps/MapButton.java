/*
 * Square map-control button whose icon is tinted grey on the normal control background. Selecting
 * it turns the icon white and swaps to the highlighted background. Every change of icon or
 * background resets padding to zero, as setting a background resource can apply the drawable's own
 * padding.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.valrorio.meridian.R;

public class MapButton extends ImageButton {
	/**
	 * Grey tint for icons of buttons that are not selected.
	 */
	private final int iconTint = Color.argb(255, 120, 120, 120);

	public MapButton(Context context, int iconRes) {
		this(context, null);
		setIconResource(iconRes);
		setPadding(0,  0, 0, 0);
	}

	public MapButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.mr_map_controls_bg);
		setPadding(0, 0, 0, 0);
	}

	public void setIconResource(int iconRes) {
		// A value of 0 or less clears the icon, leaving only the background.
		if (iconRes > 0) {
			setImageDrawable(getResources().getDrawable(iconRes));
			getDrawable().setColorFilter(new PorterDuffColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP));
		} else {
			setImageDrawable(null);
		}
		setPadding(0, 0, 0, 0);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);

		int tint = selected ? Color.WHITE : iconTint;
		// Selected buttons show a white icon on the highlighted background; a button without an
		// icon only changes its background.
		if (getDrawable() != null) {
			getDrawable().setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP));
		}
		setBackgroundResource(selected ? R.drawable.mr_map_controls_bg_highlighted : R.drawable.mr_map_controls_bg);
		// The background was just replaced, so its padding is cleared again.
		setPadding(0, 0, 0, 0);
	}
}
