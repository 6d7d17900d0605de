/*
 * Runs a search for each query label posted as a LabelEvent and lists the matching links. onEvent
 * cancels any running request and clears the list for an empty query. Otherwise it shows the
 * progress bar and sends a SearchRequest whose listeners swap in the results and choose between
 * the list and the empty view. SearchAdapter reads the shared results field and posts a LinkEvent
 * for the tapped link. The views bound in onViewCreated must exist before the first event, since
 * onEvent and clearResults use them.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.requests.SearchRequest;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LabelEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.events.ShowEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.collections.ListFactory;
import com.valrorio.appviewer.utils.views.ScreenSize;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.quotient.R;

import java.util.List;

public class SearchFragment extends EventBusFragment {

	ProgressBar progressBar;
	TextView emptyView;
	RecyclerView resultsList;

	SearchRequest searchRequest;
	/**
	 * Replaced by each response or by clearResults; when a response carries null, the adapter
	 * shows no rows.
	 */
	private List<Link> results;
	/**
	 * The trimmed query of the latest event, also used in the analytics screen name when a result
	 * is tapped.
	 */
	String query;
	SearchAdapter adapter = new SearchAdapter();

	/**
	 * Clears the results and shows the empty view.
	 */
	private void clearResults() {
		// The list is replaced rather than set to null, and the adapter is notified so old rows
		// disappear.
		this.results = ListFactory.newList();
		this.adapter.notifyDataSetChanged();
		this.progressBar.setVisibility(View.GONE);
		this.resultsList.setVisibility(View.GONE);
		this.emptyView.setVisibility(View.VISIBLE);
	}

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return ChangeToolbarEvent.of(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	protected void clearEvents() {
		// Stops a running search when the fragment's events are cleared.
		if (this.searchRequest != null) {this.searchRequest.cancel();}
		super.clearEvents();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	@SuppressWarnings("unused")
	public void onEvent(LabelEvent ev) {
		// Trimming means a label of only spaces counts as empty and clears the results, while "
		// cafe " is searched as "cafe".
		this.query = ev.getLabel().trim();
		
		// The earlier search is cancelled whether or not a new one starts, so at most the latest
		// query's request is left running.
		if (this.searchRequest != null) {this.searchRequest.cancel();}
		
		if (Strings.isNullOrEmpty(query)) {
			this.clearResults();
		} else {
			this.searchRequest = new SearchRequest.Builder()
					.setAppKey(MeridianApplication.getAppKey())
					.setListener(new MeridianRequest.Listener<List<Link>>() {
						@Override
						public void onResponse(List<Link> response) {
							progressBar.setVisibility(View.GONE);
							results = response;
							// A null or empty response shows the empty view; the list is still
							// notified so stale rows disappear.
							if (results == null || results.isEmpty()) {
								emptyView.setVisibility(View.VISIBLE);
								resultsList.setVisibility(View.GONE);
							} else {
								emptyView.setVisibility(View.GONE);
								resultsList.setVisibility(View.VISIBLE);
							}
							adapter.notifyDataSetChanged();
						}
					}).setErrorListener(new MeridianRequest.ErrorListener() {
						@Override
						public void onError(Throwable ex) {
							logger.error("Error", ex);
							clearResults();
						}
					})
					.setQuery(query)
					.build();

			// The empty view is hidden and the progress bar shown until one of the listeners runs.
			this.emptyView.setVisibility(View.GONE);
			this.progressBar.setVisibility(View.VISIBLE);
			this.searchRequest.sendRequest();
		}
	}

	@Override
	public void onResume() {
		// Each resume sets the title, posts a ShowEvent and logs the search screen.
		super.onResume();
		setTitle(getString(R.string.search));
		ShowEvent.create().post();
		MeridianAnalytics.screen("search");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.progressBar = (ProgressBar) view.findViewById(R.id.fs_progress);
		this.emptyView = (TextView) view.findViewById(R.id.fs_text);
		// The empty view uses the theme's primary colour for its text and a fixed white shade for
		// its hint.
		this.emptyView.setTextColor(MeridianApplication.getApp().getAppTheme().getPrimaryColorInt());
		this.emptyView.setHintTextColor(this.getResources().getColor(R.color.white_06));

		this.resultsList = (RecyclerView) view.findViewById(R.id.fs_list);
		this.resultsList.setLayoutManager(new LinearLayoutManager(view.getContext()));
		this.resultsList.setAdapter(adapter);
	}

	@Override
	protected boolean isModal() {
		// Marks this screen as modal to the base class.
		return true;
	}

	public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ItemViewHolder> {

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RelativeLayout view = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_list_item, parent, false);
			return new ItemViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ItemViewHolder holder, int position) {
			final Link link = results.get(position);

			// Kinds not listed here show no icon, clearing the one a recycled holder last showed.
			if (link.getKind() == Link.Kind.PAGE || link.getKind() == Link.Kind.FEATUREDPAGE) {
				holder.iconView.setImageResource(R.drawable.ic_page);

			} else if (link.getKind() == Link.Kind.PLACEMARK) {
				holder.iconView.setImageResource(R.drawable.ic_placemark);

			} else if (link.getKind() == Link.Kind.EVENT) {
				holder.iconView.setImageResource(R.drawable.ic_calendar);

			} else {
				holder.iconView.setImageBitmap(null);
			}

			ScreenSize.applyColor(holder.iconView, MeridianApplication.getApp().getAppTheme().getPrimaryColorInt());
			holder.titleView.setText(link.getName());
			holder.titleView.setTextColor(MeridianApplication.getApp().getAppTheme().getPrimaryColorInt());

			holder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The screen name joins the query and the link name; for example, query cafe
					// and link Lobby give search/cafe - Lobby, and an empty link name leaves
					// search/cafe.
					MeridianAnalytics.screen("search/" + (!Strings.isNullOrEmpty(link.getName()) ? SearchFragment.this.query + " - " + link.getName() : query));

					// The tapped row view travels with the event.
					LinkEvent.of(link).withView(v).post();
				}
			});
		}

		@Override
		public int getItemCount() {
			// No rows while results is null.
			return results != null ? results.size() : 0;
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			RelativeLayout rootView;
			ImageView iconView;
			TextView titleView;

			public ItemViewHolder(RelativeLayout view) {
				super(view);
				this.rootView = view;
				this.iconView = (ImageView) this.rootView.findViewById(R.id.fs_li_icon);
				this.titleView = (TextView) this.rootView.findViewById(R.id.fs_li_link_title);
			}
		}
	}
}
