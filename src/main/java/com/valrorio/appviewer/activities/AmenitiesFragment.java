/*
 * Lists amenities in one of two modes. With no category, it shows every facility in the app, and
 * tapping one posts a link for that facility's type and category. With a category, it requests the
 * placemarks for it. The result is posted as an AmenitiesEvent titled with the first facility of
 * the matching type, and the main-thread handler installs an AmenitiesAdapter. That adapter shows
 * one "nearest" row per distinct placemark type, followed by the placemarks. The request is
 * cancelled in clearEvents, which BaseFragment runs on detach.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BusEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Placemark;
import com.valrorio.appviewer.requests.AmenitiesRequest;
import com.valrorio.appviewer.utils.collections.ListFactory;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.quotient.R;

import java.util.List;

public class AmenitiesFragment extends EventBusFragment {
	/**
	 * Both values are read from the arguments in onResume, not in onCreate.
	 */
	Facility.Type facilityType;
	String category;

	RecyclerView amenitiesList;
	AmenitiesRequest request;

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return ChangeToolbarEvent.of(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	public static AmenitiesFragment newInstance(Facility.Type facilityType, String category) {
		AmenitiesFragment fragment = new AmenitiesFragment();
		Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
		args.putSerializable("type", facilityType);
		args.putString("category", category);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void clearEvents() {
		// Cancel request
		if(request != null) {
			request.cancel();
		}
		super.clearEvents();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_amenities, container, false);

		// Setup amenities list
		amenitiesList = (RecyclerView) view.findViewById(R.id.fa_amenities);
		amenitiesList.setLayoutManager(new LinearLayoutManager(amenitiesList.getContext()));

		return view;
	}

	/**
	 * Runs on the main thread and replaces both the title and the adapter; the application context
	 * is enough here because the adapter only formats strings with it.
	 */
	public void onEventMainThread(AmenitiesEvent event) {
		setTitle(event.title);
		amenitiesList.setAdapter(new AmenitiesAdapter(amenitiesList.getContext().getApplicationContext(), event.placemarks, event.title));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Read again on every resume, so each return reloads the list.
		facilityType = getArguments() != null ? (Facility.Type) getArguments().getSerializable("type") : null;
		category = getArguments() != null ? getArguments().getString("category") : null;

		// If empty, just load all facilities
		if(Strings.isNullOrEmpty(category)) {
			setTitle(getString(R.string.amenities));
			amenitiesList.setAdapter(new FacilityAdapter(MeridianApplication.getApp().getFacilities()));
			MeridianAnalytics.screen("facilities");
			return;
		}

		// Update list
		request = new AmenitiesRequest.Builder()
				.setAppKey(MeridianApplication.getAppKey())
				.setCategory(category)
				.setListener(new MeridianRequest.Listener<List<Placemark>>() {
					@Override
					public void onResponse(List<Placemark> result) {
						onPlacemarks(result);
					}

					public void onPlacemarks(List<Placemark> placemarks) {
						AmenitiesEvent event = new AmenitiesEvent();
						event.placemarks = placemarks;
						// The title comes from the first facility whose type matches, and stays
						// null when none does.
						for (Facility facility : MeridianApplication.getApp().getFacilities()) {
							if(facility.getType() == facilityType) {
								event.title = facility.getName();
								break;
							}
						}

						// analytics screen
						MeridianAnalytics.screen("facilities/" + category);

						event.post();
					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable ex) {
						logger.error("Error loading amenities", ex);
					}
				})
				.build();
		// Kept in a field so clearEvents can cancel it if the fragment detaches before the
		// response arrives.
		request.sendRequest();
	}

	// Adapters
	public static class FacilityAdapter extends RecyclerView.Adapter<FacilityAdapter.FacilityViewHolder> {
		protected List<Facility> facilities;

		public FacilityAdapter(List<Facility> facilities) {
			this.facilities = facilities;
		}

		@Override
		public int getItemCount() {
			// A null list gives no rows.
			return facilities != null? facilities.size() : 0;
		}

		@Override
		public FacilityViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return createFacilityHolder(viewGroup, viewType);
		}

		@Override
		public void onBindViewHolder(FacilityViewHolder facilityViewHolder, int i) {
			bindFacility(facilityViewHolder, i);
		}

		public void bindFacility(FacilityViewHolder holder, int pos) {
			final Facility facility = this.facilities.get(pos);

			holder.nameView.setText(facility.getName());
			holder.nameView.setTextColor(MeridianApplication.getApp().getAppTheme().getSecondaryColorInt());
			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The link carries the facility's name, type and category.
					LinkEvent.of(Link.createAmenitiesByType(facility.getName(), facility.getType(), facility.getCategory())).post();
				}
			});
		}

		public FacilityViewHolder createFacilityHolder(ViewGroup parent, int viewType) {
			RelativeLayout layout = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_amenities_list_item, parent, false);
			return new FacilityViewHolder(layout);
		}

		public class FacilityViewHolder extends RecyclerView.ViewHolder {
			RelativeLayout layout;
			TextView nameView;

			public FacilityViewHolder(RelativeLayout layout) {
				super(layout);
				this.layout = layout;
				this.nameView = (TextView) layout.findViewById(R.id.fa_amenity_name);
			}
		}
	}

	public static class AmenitiesAdapter extends RecyclerView.Adapter<AmenitiesAdapter.AmenityViewHolder> {
		Context context;

		List<String> categories;
		List<Placemark> placemarks;

		/**
		 * Categories are the distinct placemark type names, in first-seen order; with no
		 * placemarks, the title becomes the only category.
		 */
		public AmenitiesAdapter(Context context, List<Placemark> placemarks, String title) {
			this.context = context;
			this.placemarks = placemarks;

			categories = ListFactory.newList();
			if(placemarks != null && !placemarks.isEmpty()) {
				for (Placemark placemark : placemarks) {
					if(!categories.contains(placemark.getTypeName())) {
						categories.add(placemark.getTypeName());
					}
				}
			} else {
				categories.add(title);
			}
		}

		@Override
		public int getItemCount() {
			// Example: placemarks of types Cafe, ATM and Cafe give categories [Cafe, ATM] and 2 +
			// 3 = 5 rows. With no placemarks there is a single row.
			return (placemarks != null? placemarks.size(): 0) + categories.size();
		}

		@Override
		public AmenityViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return createAmenityHolder(viewGroup, viewType);
		}

		@Override
		public void onBindViewHolder(AmenityViewHolder amenityViewHolder, int i) {
			bindAmenity(amenityViewHolder, i);
		}

		public void bindAmenity(AmenityViewHolder holder, final int pos) {
			// Positions below categories.size() are "nearest" rows, and the rest map to placemarks
			// at pos minus that size; for example, with 2 categories, position 4 shows placemark
			// 2.
			if(pos < categories.size()) {
				holder.nameView.setText(context.getString(R.string.amenities_nearest, categories.get(pos)));
				holder.nameView.setTextColor(MeridianApplication.getApp().getAppTheme().getSecondaryColorInt());

				holder.rippleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						LinkEvent.of(Link.createNearestAmenity(categories.get(pos))).post();
					}
				});
			} else {
				final Placemark placemark = placemarks.get(pos - categories.size());
				holder.nameView.setText(placemark.getName());
				holder.nameView.setTextColor(MeridianApplication.getApp().getAppTheme().getSecondaryColorInt());

				holder.rippleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						LinkEvent.of(Link.createPlacemark(placemark.getName(), placemark.getId())).post();
					}
				});
			}
		}

		public AmenityViewHolder createAmenityHolder(ViewGroup parent, int viewType) {
			RippleView view = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_amenities_list_item, parent, false);
			return new AmenityViewHolder(view);
		}

		public class AmenityViewHolder extends RecyclerView.ViewHolder {
			RippleView rippleView;
			TextView nameView;

			public AmenityViewHolder(RippleView rippleView) {
				super(rippleView);
				this.rippleView = rippleView;
				this.nameView = (TextView) rippleView.findViewById(R.id.fa_amenity_name);
			}
		}
	}

	/**
	 * Fields are filled by the request listener before posting; title may be null.
	 */
	static class AmenitiesEvent extends BusEvent {
		String title;
		List<Placemark> placemarks;
	}
}
