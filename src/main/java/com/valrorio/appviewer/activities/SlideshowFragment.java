/*
 * Loads a page by the id in the arguments and shows its slides as a three-column image grid.
 * onResume turns the busy toggle on and sends a PageRequest, whose response is posted as a
 * PageLoadedEvent. Its handler stores the page, turns the toggle off, sets the title once and
 * refreshes the grid, while an error only turns the toggle off. Tapping a slide opens
 * SlideshowActivity at that slide.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.events.BusEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Slide;
import com.valrorio.appviewer.utils.views.ScreenSize;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.quotient.R;
import com.bumptech.glide.Glide;

public class SlideshowFragment extends EventBusFragment {

	RecyclerView slidesList;

	SlideAdapter adapter = new SlideAdapter();
	PageRequest request;
	Page page;

	/**
	 * Carries a page response over the event bus to onEventMainThread; the page inside may be
	 * null.
	 */
	private class PageLoadedEvent extends BusEvent {
		Page page;

		PageLoadedEvent(Page page) {
			this.page = page;
		}
	}

	/**
	 * Stores the page id under pageId, the key onResume reads for each request.
	 */
	public static SlideshowFragment newInstance(String pageId) {
		SlideshowFragment fragment = new SlideshowFragment();
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString("pageId", pageId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return ChangeToolbarEvent.of(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_slideshow, container, false);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(PageLoadedEvent ev) {
		// The page is replaced even by a null response, which leaves the grid empty.
		this.page = ev.page;
		ToggleEvent.ofDisabled().post();

		// Only the first page that is not null sets the title. Every response refreshes the grid,
		// since a later one may bring other slides.
		if (page != null && firstLoad) {
			setTitle(page.getName());
			firstLoad = false;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {

		// Each resume sends a new request without cancelling an earlier one.
		final String pageId = getArguments().getString("pageId");

		ToggleEvent.ofEnabled().post();

		this.request = new PageRequest.Builder()
				.setAppKey(MeridianApplication.getAppKey())
				.setPageId(pageId)
				.setListener(new MeridianRequest.Listener<Page>() {
					@Override
					public void onResponse(Page response) {
						// The response is passed on as an event rather than applied here, so the
						// page is stored and the grid refreshed in the event handler.
						new PageLoadedEvent(response).post();
					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable ex) {
						ToggleEvent.ofDisabled().post();
					}
				})
				.build();

		this.request.sendRequest();

		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.slidesList = (RecyclerView) view.findViewById(R.id.fs_list);
		this.slidesList.setHasFixedSize(true);
		// Three columns, so seven slides fill two full rows and one cell of a third.
		this.slidesList.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));
		this.slidesList.setAdapter(adapter);
	}

	public class SlideAdapter extends RecyclerView.Adapter<SlideAdapter.SlideViewHolder> {

		@Override
		public SlideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RelativeLayout view = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_slideshow_item, parent, false);
			return new SlideViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final SlideViewHolder holder, final int position) {

			// Only bound while getItemCount is positive, so the page and its slide list are set at
			// this point.
			final Slide slide = page.getSlides().get(position);

			ScreenSize.applyColor(holder.rootView, MeridianApplication.getApp().getAppTheme().getSecondaryColorInt());

			// Each cell loads its image from the slide's URL.
			Glide.with(holder.imageView.getContext()).load(slide.getUrl()).into(holder.imageView);

			holder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (page != null) {
						Intent intent = new Intent(holder.rootView.getContext(), SlideshowActivity.class);
						intent.putExtra("PAGE_ID", page.getId());
						// The bound position is the slide the activity starts on; for example, the
						// first cell of the second row sends 3.
						intent.putExtra("CURRENT_IMAGE", position);
						startActivity(intent);
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			// No cells until a page with a slide list has arrived.
			return page != null && page.getSlides() != null ? page.getSlides().size() : 0;
		}

		public class SlideViewHolder extends RecyclerView.ViewHolder {
			public RelativeLayout rootView;
			public ImageView imageView;

			public SlideViewHolder(RelativeLayout view) {
				super(view);
				this.rootView = view;
				this.imageView = (ImageView) view.findViewById(R.id.fsi_image);
			}
		}
	}
}
