/*
 * Lists the apps held in MeridianApplication's app list, which StartupActivity fills from the
 * nearby-apps search, and lets the user open one. The adapter reads that shared list on every
 * count and bind instead of keeping its own copy. Tapping a row shows a progress dialog and posts
 * a UriEvent with the chosen app id and no URI.
 */
package com.valrorio.appviewer.activities;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.UriEvent;
import com.valrorio.appviewer.utils.glide.BitmapPoolTransform;
import com.valrorio.appviewer.utils.views.ConfirmDialog;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.quotient.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;

public class StartupShowLocationsActivity extends BaseActivity {

	LocationAdapter adapter;
	RecyclerView locationList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup_show_locations);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The list is wired here, after onCreate has set the layout, so the RecyclerView can be
		// found.
		locationList = (RecyclerView) findViewById(R.id.ssl_list);
		// The list's own size does not change with its content, so adapter changes need not
		// trigger a full relayout.
		locationList.setHasFixedSize(true);
		locationList.setLayoutManager(new LinearLayoutManager(this));
		adapter = new LocationAdapter();
		locationList.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		MeridianAnalytics.screen("organization");
		super.onResume();
	}

	public class LocationAdapter extends RecyclerView.Adapter <LocationAdapter.LocationViewHolder> {
		@Override public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return createLocationViewHolder(parent, viewType); }
		@Override public void onBindViewHolder(LocationViewHolder holder, int position) { bindItem(holder, position); }
		@Override public int getItemCount() {
			return MeridianApplication.getApps().size();
		}

		public LocationViewHolder createLocationViewHolder(ViewGroup parent, int viewType) {
			return new LocationViewHolder(getLayoutInflater().inflate(R.layout.activity_startup_show_locations_item, parent, false));
		}
		
		public void bindItem(LocationViewHolder holder, int position) {
			final App app = MeridianApplication.getApps().get(position);

			// The icon's background must be a GradientDrawable shape. It is filled with the app's
			// primary colour behind the logo, which Glide loads fit-centred through
			// BitmapPoolTransform.
			GradientDrawable bgShape = (GradientDrawable) holder.iconView.getBackground();
			bgShape.setColor(app.getAppTheme().getPrimaryColorInt());

			Glide
			.with(holder.iconView.getContext())
			.load(app.getAppTheme().getLogoUrl()).bitmapTransform(new Transformation[]{new BitmapPoolTransform(Glide.get(holder.iconView.getContext()).getBitmapPool())}).fitCenter().into(holder.iconView);

			holder.nameView.setText(app.getAppInfo().getName());

			holder.rippleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is not dismissed here; it stays up while the UriEvent is handled.
					ConfirmDialog.createProgressDialog(StartupShowLocationsActivity.this, getString(R.string.loading_location)).show();
					UriEvent.ofTitle(app.getAppInfo().getAppId()).post();
				}
			});
		}

		public class LocationViewHolder extends RecyclerView.ViewHolder {
			RippleView rippleView;
			ImageView iconView;
			TextView nameView;

			LocationViewHolder(View view) {
				super(view);
				// The row layout's root view must be a RippleView, since the click listener is
				// attached to it.
				rippleView = (RippleView) view; 
				iconView = (ImageView) view.findViewById(R.id.ssl_location_icon);
				nameView = (TextView) view.findViewById(R.id.ssl_location_name);
			}
		}
	}
}
