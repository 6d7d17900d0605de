/*
 * Shows the featured screen: a logo, a background image or theme color, a tinted top layer and a
 * list of links from the app's featured config. Each onResume rereads the links and style, then
 * picks either a two-column card grid (IMAGE_GRID) or a single-column text list (any other style),
 * and builds a new adapter and layout manager for it. Scrolling the list adds up an offset that
 * moves the logo up at a third of the scroll and posts a FloatEvent with a progress from 0 to 1. A
 * tap on a link posts a LinkEvent with the link and the tapped view. If the app or its featured
 * config is missing, the fragment posts a DismissEvent instead of setting anything up.
 */
package com.valrorio.appviewer.activities;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppFeatured;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.DismissEvent;
import com.valrorio.appviewer.events.FloatEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.ReversibleLinearLayoutManager;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.views.ScreenSize;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.quotient.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeaturedFragment extends BaseFragment {

	/* Classes */
	public class FeaturedListAdapter extends RecyclerView.Adapter<FeaturedListAdapter.TextLinkViewHolder> {

		public class TextLinkViewHolder extends RecyclerView.ViewHolder {
			public TextView title;
			public TextLinkViewHolder(TextView itemView) {
				super(itemView);
				title = itemView;
			}
		}

		private List<Link> links;

		public FeaturedListAdapter(boolean reverse) {
			// Shallow copy of the fragment's list, so reversing it below leaves the fragment's
			// list in its order; the cast requires that list to be an ArrayList.
			links = (List<Link>) ((ArrayList<Link>) FeaturedFragment.this.links).clone();
			if (reverse) {
				Collections.reverse(links);
			}
		}

		@Override
		public int getItemCount() {
			return links.size();
		}

		@Override
		public TextLinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createLinkViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(TextLinkViewHolder holder, int position) {
			bindLink(holder, position);
		}

		public TextLinkViewHolder createLinkViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			View linkView = li.inflate(R.layout.fragment_featured_list_links_item, parent, false);
			// The item layout's root must be a TextView, since the holder uses it directly as the
			// title.
			return new TextLinkViewHolder((TextView) linkView);
		}

		public void bindLink(TextLinkViewHolder holder, int position) {
			final Link link = links.get(position);

			holder.title.setText(link.getTitle());
			holder.title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinkEvent.of(link).withView(v).post();
				}
			});

			// Only the two styles with the light translucent top layer take the theme's title
			// color; other styles keep the layout's text color.
			if (MeridianApplication.getApp().getAppFeatured().getStyle() == AppFeatured.Style.CLASSIC || MeridianApplication.getApp().getAppFeatured().getStyle() == AppFeatured.Style.FROSTED_GLASS) {
				holder.title.setTextColor(MeridianApplication.getApp().getAppTheme().getTitleColorInt());
			}
		}
	}

	/**
	 * Two-column card grid used for IMAGE_GRID; unlike the list adapter it reads the fragment's
	 * links field directly, and a null field gives zero items.
	 */
	public class FeaturedImageGridAdapter extends RecyclerView.Adapter<FeaturedImageGridAdapter.LinkViewHolder> {

		public class LinkViewHolder extends RecyclerView.ViewHolder {

			public CardView card;
			public ImageView image;
			public TextView title;

			public LinkViewHolder(CardView itemView) {
				super(itemView);
				card = itemView;
				image = (ImageView) itemView.findViewById(R.id.am_li_link_image);
				title = (TextView) itemView.findViewById(R.id.am_li_link_title);
			}
		}

		@Override
		public int getItemCount() {
			return links != null ? links.size() : 0;
		}

		@Override
		public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createLinkViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(LinkViewHolder holder, int position) {
			bindLink(holder, position);
		}

		public LinkViewHolder createLinkViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			CardView linkView = (CardView) li.inflate(R.layout.fragment_featured_imagegrid_links_item, parent, false);
			return new LinkViewHolder(linkView);
		}

		public void bindLink(LinkViewHolder holder, int position) {
			final Link link = links.get(position);

			// Each bind loads the current link's image into the holder's image view, so a recycled
			// card shows the new link's image.
			Glide.with(holder.image.getContext()).load(link.getImageUrl()).into(holder.image);

			holder.title.setText(link.getTitle());

			holder.card.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinkEvent.of(link).withView(v).post();
				}
			});
		}
	}

	@Override
	protected boolean isTransparentToolbar() {
		return true;
	}

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		// The same two styles that use a light top layer get light toolbar icons; a missing
		// featured config (the screen is being dismissed) gets dark ones.
		boolean isLight = MeridianApplication.getApp() != null && MeridianApplication.getApp().getAppFeatured() != null
				&& (MeridianApplication.getApp().getAppFeatured().getStyle() == AppFeatured.Style.CLASSIC || MeridianApplication.getApp().getAppFeatured().getStyle() == AppFeatured.Style.FROSTED_GLASS);
		ChangeToolbarEvent.IconsTheme iconsTheme = isLight ? ChangeToolbarEvent.IconsTheme.LIGHT : ChangeToolbarEvent.IconsTheme.DARK;
		return ChangeToolbarEvent.of(ChangeToolbarEvent.ToolbarStyle.TRANSLUCENT_NO_TITLE).setHideTitle(true).setIconsTheme(iconsTheme);
	}
    /* Lifecycle */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only looks up the views; links, images, colors and the adapter are set in onResume, so
		// they are refreshed each time the screen returns.
		View v = inflater.inflate(R.layout.fragment_featured, container, false);

		logo = (ImageView) v.findViewById(R.id.fm_logo);
		topLayer = (RelativeLayout) v.findViewById(R.id.fm_background_top_layer);
		background = (ImageView) v.findViewById(R.id.fm_background);

		linksList = (RecyclerView) v.findViewById(R.id.fm_links);
		// Tells RecyclerView that adapter changes don't alter its own size, so it can skip
		// relayout of itself.
		linksList.setHasFixedSize(true);

		return v;
	}

	@Override
	public void onResume() {

		// Without the app or its featured config the screens are dismissed and nothing is shown.
		if (MeridianApplication.getApp() == null || MeridianApplication.getApp().getAppFeatured() == null) {
			// super.onResume is still called before returning, as the framework requires of an
			// onResume override.
			DismissEvent.create().post();
			super.onResume();
			return;
		}

		links = MeridianApplication.getApp().getAppFeatured().getLinks();

		setTitle(getString(R.string.featured));

		// Each resume starts at offset 0, with the logo back at its rest position and a FloatEvent
		// of 0, matching the new list that starts unscrolled.
		scrollOffset = 0;
		if (logo != null) {
			// setTranslationY exists only from Honeycomb on; any error from it is swallowed so the
			// screen still loads.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
					logo.setTranslationY(0);
				} catch (Throwable t) {
					// ignored
				}
			}
			FloatEvent.of(0).post();
		}

		// The logo is loaded at half of the first screen dimension and a tenth of the second, e.g.
		// dimensions 1080 and 1920 give 540 by 192.
		if (StringUtils.isNotEmpty(MeridianApplication.getApp().getAppTheme().getLogoUrl())) {
			Integer[] dimens = ScreenSize.getDimensions(logo.getContext());
			int width = (int) Math.round(dimens[0] * 0.5);
			int height = (int) Math.round(dimens[1] * 0.1);

			Glide
					.with(this)
					.load(MeridianApplication.getApp().getAppTheme().getLogoUrl())
					.override(width, height)
					.into(logo);
		}

		if (StringUtils.isNotEmpty(MeridianApplication.getApp().getAppFeatured().getImageUrl())) {

			// A thumbnail at a tenth of the full size shows while the full background loads; with
			// no image URL the theme's primary color fills the background.
			Glide.with(this)
					.load(MeridianApplication.getApp().getAppFeatured().getImageUrl())
					.thumbnail(0.1f)
					.into(background);

		} else {

			background.setBackgroundColor(MeridianApplication.getApp().getAppTheme().getPrimaryColorInt());

		}

		// A missing style is treated as CLASSIC for both switches below.
		AppFeatured.Style style = MeridianApplication.getApp().getAppFeatured().getStyle();
		if (style == null) {
			style = AppFeatured.Style.CLASSIC;
		}
		switch (style) {
			case GLASS:
			case SMOKEY_GLASS:
			case IMAGE_GRID:
				// Alpha 0xb3 (179 of 255, about 70%) black behind the dark styles; alpha 0x80
				// (128, about 50%) white behind CLASSIC and FROSTED_GLASS.
				topLayer.setBackgroundColor(Color.argb(0xb3, 0, 0, 0));
				break;
			case FROSTED_GLASS:
			case CLASSIC:
				topLayer.setBackgroundColor(Color.argb(0x80, 0xff, 0xff, 0xff));
				break;
			default:
				topLayer.setBackgroundColor(Color.TRANSPARENT);
				break;

		}

		switch (style) {
			case IMAGE_GRID:
				// Two columns; the list's left, right and bottom margins are zeroed so the grid
				// has no inset on those sides, and the cast requires the list's parent to be a
				// RelativeLayout.
				layoutManager = new GridLayoutManager(linksList.getContext(), 2, GridLayoutManager.VERTICAL, false);
				RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) linksList.getLayoutParams();
				rParams.leftMargin = 0;
				rParams.rightMargin = 0;
				rParams.bottomMargin = 0;
				linksList.setLayoutParams(rParams);
				adapter = new FeaturedImageGridAdapter();
				break;
			default:
				// The adapter's copy of the links is reversed, and the manager is built with true
				// as its third argument; both are set up together for every non-grid style.
				layoutManager = new ReversibleLinearLayoutManager(linksList.getContext(), LinearLayoutManager.VERTICAL, true);
				adapter = new FeaturedListAdapter(true);
				break;
		}

		// The listener of an earlier resume is removed, so each scroll is counted once.
		linksList.clearOnScrollListeners();
		linksList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// scrollOffset sums each dy since the last resume, so it tracks how far the list
				// has moved from its start; the logo shifts up by a third of it with integer
				// division, e.g. an offset of 100 gives -33.
				scrollOffset += dy;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					try {
						logo.setTranslationY(-scrollOffset / 3);
					} catch (Throwable t) {
						// ignored
					}
				}
				// The parallax factor cancels out, so the posted value is scrollOffset divided by
				// the pixel size of 120dp, capped at 1; e.g. if 120dp is 240 pixels, an offset of
				// 120 posts 0.5 and any offset of 240 or more posts 1.
				FloatEvent.of(Math.min(1, scrollOffset * parallaxFactor / (parallaxFactor * Dev.get().dpToPix(120)))).post();
			}
		});

		// Manager and adapter are replaced on each resume, so the list rebinds from the newly read
		// links.
		linksList.setLayoutManager(layoutManager);
		linksList.setAdapter(adapter);

		MeridianAnalytics.screen("featured");

		super.onResume();
	}

	RelativeLayout topLayer;
	ImageView logo;
	ImageView background;
	RecyclerView linksList;
	/**
	 * adapter and layoutManager are created anew in each onResume according to the style.
	 */
	RecyclerView.Adapter adapter;
	RecyclerView.LayoutManager layoutManager;

	/**
	 * Reread from the featured config on each resume; the list adapter copies it, the grid adapter
	 * reads it directly.
	 */
	List<Link> links;
	private final float parallaxFactor = 0.5f;
	/**
	 * Pixels scrolled since the last resume, reset to 0 there; it drives both the logo offset and
	 * the FloatEvent value.
	 */
	private int scrollOffset;
}
