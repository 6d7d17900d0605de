/*
 * Shows the slides of one page in a swipeable pager. The page id and starting image index come
 * from the launching intent in onCreate. Each onResume sends a PageRequest, and its result is
 * posted as a PageLoadedEvent; each swipe also posts an empty one. The event handler stores the
 * slides, refreshes the adapter and rewrites the toolbar title as a position-of-count label. The
 * inner adapter reads the activity's slides field directly, so it shows nothing until the first
 * page arrives.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BusEvent;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Slide;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.quotient.R;
import com.bumptech.glide.Glide;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class SlideshowActivity extends EventBusActivity {

	ViewPager pager;
	SlideshowPagerAdapter adapter;

	String pageId;
	/**
	 * Index of the slide to open on, taken from the CURRENT_IMAGE extra; defaults to 0.
	 */
	int currentImage; 

	/**
	 * Null until a page loads; both the adapter's count and the title update depend on it.
	 */
	List<Slide> slides; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slideshow);

		Toolbar toolbar = (Toolbar) findViewById(R.id.as_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		toolbar.setBackgroundColor(MeridianApplication.getApp().getAppTheme().getPrimaryColorInt());
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));

		// tint ImageButtons in toolbar 
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			// Each ImageButton child gets a white SRC_IN filter, so its drawable matches the white
			// title text on the primary-colour background.
			View view = toolbar.getChildAt(i);
			if (view instanceof ImageButton) {
				((ImageButton) view).getDrawable().setColorFilter(
						getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN
						);
			}
		}

		pager = (ViewPager) findViewById(R.id.as_pager);
		adapter = new SlideshowPagerAdapter(this);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// An event with no page only refreshes the title to the newly selected position,
				// without reloading slides.
				new PageLoadedEvent().post(); 
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});

		pageId = getIntent().getStringExtra("PAGE_ID");
		currentImage = getIntent().getIntExtra("CURRENT_IMAGE", 0);
	}

	/**
	 * With a page, the slides are replaced and the pager jumps back to the intent's start index.
	 * Once slides exist, the title shows the 1-based position and the total; for example, item 2
	 * of 5 slides passes 3 and 5.
	 */
	public void onEventMainThread(PageLoadedEvent ev) {
		if (ev.page != null) {
			slides = ev.page.getSlides();
			adapter.notifyDataSetChanged();

			pager.setCurrentItem(currentImage);
		}
		if (slides != null) {
			setTitle(getString(R.string.slideshow_showing,
					pager.getCurrentItem() + 1, slides.size()));
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without a page id there is nothing to request, so the screen closes at once.
		if (Strings.isNullOrEmpty(pageId)) {
			finish(); 
			return;
		}

		// Runs on every resume, so returning to the screen reloads the page and resets the pager
		// to the start index.
		new PageRequest
			.Builder()
			.setAppKey(MeridianApplication.getAppKey())
			.setPageId(pageId)
			.setListener(new MeridianRequest.Listener() {
				public void onPageLoaded(Page page) {
					new PageLoadedEvent(page).post(); 
				}

				@Override
				public void onResponse(Object response) {
					onPageLoaded((Page) response);
				}
			}).setErrorListener(new MeridianRequest.ErrorListener() {
				@Override
				public void onError(Throwable t) {
					logger.debug("Error loading page", t);
					// A failed load closes the slideshow instead of leaving an empty pager.
					finish(); 
				}
			})
			.build()
			.sendRequest(); 
	}

	class SlideshowPagerAdapter extends PagerAdapter {

		Context context;
		LayoutInflater inflater;

		public SlideshowPagerAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Zero until slides are set, so the pager builds no items before the page loads.
			return slides != null ? slides.size() : 0; 
		}

		@Override
		public boolean isViewFromObject(View v, Object object) {
			return v == (RelativeLayout) object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = inflater.inflate(R.layout.activity_slideshow_item, container, false);
			RelativeLayout body = (RelativeLayout) view.findViewById(R.id.as_container);

			PhotoView image = (PhotoView) view.findViewById(R.id.as_image);
			Glide
			.with(context)
			.load(slides.get(position).getUrl()).into(image);

			TextView caption = (TextView) view.findViewById(R.id.as_caption);
			caption.setText(slides.get(position).getCaption());

			container.addView(body);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((RelativeLayout) object);
		}

	}

	/**
	 * Carries a loaded page, or null when posted only to refresh the title after a swipe.
	 */
	private class PageLoadedEvent extends BusEvent {
		PageLoadedEvent() {}
		PageLoadedEvent(Page page) { this.page = page; }
		Page page; 
	}
}
