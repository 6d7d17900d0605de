package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.meridian.R;

/**
 * Displays a callout for a given placemark along with a directions button to give directions to
 * the placemark.
 */
public class MapCallout extends RelativeLayout {

	/**
	 * titleView and directionsButton are assigned only in onFinishInflate.
	 * setPlacemarkTextMaxLines copes with their absence; setTitle and the directions-button
	 * methods need them set first.
	 */
	private TextView titleView;
	private Button directionsButton;
	private MapCalloutListener listener;

	/** Current title of the view */
	private String title;

	public MapCallout(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		// The callout layout is inflated with this view as parent, so its children are attached
		// here.
		inflater.inflate(R.layout.mr_map_callout, this);
	}

	/**
	 * Returns whether the directions button is enabled.
	 * @return enabled
	 */
	public boolean getDirectionsButtonEnabled() {
		return directionsButton.isEnabled();
	}

	/**
	 * Current set title for the callout
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

	@Override
	protected void onFinishInflate() {
			super.onFinishInflate();

			titleView = (TextView)findViewById(R.id.mr_callout_title);

			directionsButton = (Button)findViewById(R.id.mr_callout_button);
			// Index 1 is the top compound drawable (left, top, right, bottom order). It is tinted
			// with the callout blue.
			Drawable buttonDrawable = directionsButton.getCompoundDrawables()[1];
			buttonDrawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mr_callout_blue), PorterDuff.Mode.SRC_ATOP));
			directionsButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) listener.onDirectionsButtonClick();
					}
			});

			// Clicks on the callout body go to onCalloutClicked; the directions button handles its
			// own clicks separately.
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) listener.onCalloutClicked();
				}
			});
	}

	/**
	 * Whether the directions button should be enabled.
	 * @param enabled enabled
	 */
	public void setDirectionsButtonEnabled(boolean enabled) {
		directionsButton.setEnabled(enabled);
	}

	/**
	 * Set a {@link MapCallout.MapCalloutListener} to respond to directions button clicks and map
	 * callout clicks.
	 * @param listener listener
	 */
	public void setListener(MapCalloutListener listener) {
			this.listener = listener;
	}

	/**
	 * Set the maximum number of lines for the title text.
	 * @param maxLines maximum number of lines
	 */
	public void setPlacemarkTextMaxLines(int maxLines) {
		if (titleView != null)
			titleView.setMaxLines(maxLines);
	}

	/**
	 * Sets the current title text to the given title.
	 * @param title title
	 */
	public void setTitle(String title) {
			// A null title is stored as given, so getTitle returns null while the view shows empty
			// text.
			this.title = title;
			if (title != null) {
					titleView.setText(title);
			} else {
					titleView.setText("");
			}
	}

	/**
	 * Interface definition for callbacks to be invoked when something happens to the map callout.
	 */
	public interface MapCalloutListener {
		/**
		 * Called when the callout has been clicked.
		 */
		public void onCalloutClicked();

		/**
		 * Called when the directions button has been clicked.
		 */
		public void onDirectionsButtonClick();
	}

}
