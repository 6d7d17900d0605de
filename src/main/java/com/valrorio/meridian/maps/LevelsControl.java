/*
 * Shows a map-levels control: a button stacked above a list that starts at height 0 and opens or
 * closes with an animation each time the button is clicked. setMapGroupKey loads the maps of a
 * group into the levels list, sorts them by level and tells the listener they are loaded. Tapping
 * a row records its position, repaints the rows so that row is highlighted, and passes its MapInfo
 * to the listener. The list, the adapter and the height sums all read the same levels list and
 * selectedIndex.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Obj;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.MapInfoGroupRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A simple control used for selecting an expanding another view to display a list of levels
 */
public class LevelsControl extends FrameLayout {
	private static final MeridianLogger logger = MeridianLogger.forTag("LevelsControl").andFeature(MeridianLogger.Feature.MAPS);

	private final MapButton levelsButton;
	private final ListView listView;
	private final LevelAdapter adapter;

	/**
	 * May be null; both callbacks are then skipped.
	 */
	private LevelsControlListener listener;

	private EditorKey groupKey;
	private MapInfoGroupRequest groupRequest;
	/**
	 * The adapter is built over this same list, so it is only changed in place and then followed
	 * by refreshAdapter, never replaced.
	 */
	private final List<MapInfo> levels = new ArrayList<>();

	/**
	 * Holds the wanted state, not the animation's progress: it flips as soon as setExpanded
	 * starts.
	 */
	private boolean expanded;
	/**
	 * INVALID_POSITION means no level is selected, so no row is highlighted.
	 */
	private int selectedIndex = AdapterView.INVALID_POSITION;

	public LevelsControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor preview, Dev is set up here before Dev.get() is used below.
		if (isInEditMode()) Dev.init(context);

		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.setBackgroundResource(R.drawable.mr_map_controls_bg);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Clips the list to the layout while its height is animated.
		layout.setClipChildren(true);

		levelsButton = new MapButton(context, R.drawable.mr_ic_action_levels);
		levelsButton.setLayoutParams(new LayoutParams(Dev.get().dpToPix(44), Dev.get().dpToPix(44)));
		// Drops the background MapButton's constructor sets, so only the layout's background shows
		// behind the button.
		levelsButton.setBackgroundResource(0);
		levelsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.d("onClick");
				setExpanded(!expanded);
			}
		});

		adapter = new LevelAdapter(context);

		listView = new ListView(context);
		// Height 0 keeps the list hidden until setExpanded animates it open.
		listView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		listView.setAdapter(adapter);
		// With no selector or divider, the chosen row is marked only by the text colour
		// LevelAdapter gives it.
		listView.setSelector(android.R.color.transparent);
		listView.setDivider(null);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				logger.d("onItemClick");
				// The index is stored first, so levels.get reads the tapped row and the adapter
				// repaints its highlight.
				setSelectedIndex(position);
				if (listener != null)
					listener.onLevelSelected(levels.get(selectedIndex));
			}
		});

		addView(layout);
		layout.addView(levelsButton);
		layout.addView(listView);
	}

	/**
	 * LevelAdapter fixes every row to this height and setExpanded multiplies it by the row count,
	 * so both must use the same value.
	 */
	private int getItemHeight() {
		return Dev.get().dpToPix(50);
	}

	private void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}


	private void setSelectedIndex(int index) {
		selectedIndex = index;
		refreshAdapter();
	}

	public void setExpanded(boolean expanded) {
		// Repeating the current state is a no-op and starts no animation.
		if (this.expanded != expanded) {
			this.expanded = expanded;

			// Measured heights exist only after a layout pass; before one, maxHeight is 0 and the
			// list opens to height 0.
			final int maxHeight = getMeasuredHeight() - levelsButton.getMeasuredHeight();
			final int size = levels.size();
			final int itemsHeight = getItemHeight() * size;
			final int listHeight = listView.getMeasuredHeight();
			levelsButton.setIconResource(expanded ? R.drawable.mr_ic_action_close : R.drawable.mr_ic_action_levels);
			// If getItemHeight is 100 with 6 levels, itemsHeight is 600; with a 500 control and an
			// 88 button, maxHeight is 412, so the list opens to 412.
			final int targetHeight = expanded ? Math.min(itemsHeight, maxHeight) : 0;

			Animation anim = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					// Grows or shrinks from the height at the start; closing from 412 gives 206 at
					// interpolatedTime 0.5 and 0 at the end.
					listView.getLayoutParams().height = (int) (listHeight + (targetHeight - listHeight) * interpolatedTime);
					listView.requestLayout();
				}
			};
			anim.setDuration(250);
			startAnimation(anim);

		}
	}

	public void setListener(LevelsControlListener listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing when the key equals the current one; otherwise it reloads the levels for the
	 * new group.
	 */
	public void setMapGroupKey(EditorKey groupKey) {
		if (!Obj.equals(this.groupKey, groupKey)) {
			this.groupKey = groupKey;
			// Cancels the request still in flight, so only the newest group's request is left to
			// fill the list.
			if (this.groupRequest != null) this.groupRequest.cancel();

			this.groupRequest = new MapInfoGroupRequest.Builder()
					.setAppId(this.groupKey.getParent().getId())
					.setGroupId(this.groupKey.getId())
					.setListener(new MeridianRequest.Listener<List<MapInfo>>() {
						@Override
						public void onResponse(List<MapInfo> response) {
							groupRequest = null;
							levels.clear();
							levels.addAll(response);
							// Sorts by level, lowest first; Collections.sort is stable, so maps
							// with the same level keep their response order.
							Collections.sort(levels, new Comparator<MapInfo>() {
								public int compareLevels(MapInfo lhs, MapInfo rhs) {
									if (lhs.level < rhs.level) {
										return -1;
									} else if (lhs.level == rhs.level) {
										return 0;
									} else {
										return 1;
									}
								}

								@Override
								public int compare(MapInfo lhs, MapInfo rhs) {
									return compareLevels(lhs, rhs);
								}
							});

							refreshAdapter();
							if (listener != null)
								listener.onLevelsLoaded();
						}
					})
					.setErrorListener(new MeridianRequest.ErrorListener() {
						@Override
						public void onError(Throwable error) {
							// On failure the list is emptied, so no rows show, and the listener is
							// not called.
							groupRequest = null;
							levels.clear();
							refreshAdapter();
							logger.e("Error while requesting maps", error);
						}
					})
					.build();

			groupRequest.sendRequest();
		}
	}

	/**
	 * Selects the first map whose key equals mapKey; with no match the selection stays as it was,
	 * and the listener is not called.
	 */
	public void setSelectedLevel(EditorKey mapKey) {
		for (MapInfo mapInfo : levels) {
			if (mapInfo.key.equals(mapKey)) {
				setSelectedIndex(levels.indexOf(mapInfo));
				break;
			}
		}
	}

	private class LevelAdapter extends ArrayAdapter<MapInfo> {
		public LevelAdapter(Context context) {
			// Passing levels makes the adapter read the control's own list, so
			// notifyDataSetChanged is enough after it changes.
			super(context, android.R.layout.simple_list_item_1, levels);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView text = (TextView)view.findViewById(android.R.id.text1);
			text.setSingleLine(true);
			// Sets both the text and row height, so rows match the sum setExpanded makes.
			int height = getItemHeight();
			text.setMinHeight(height);
			text.setHeight(height);
			text.setGravity(Gravity.CENTER);

			MapInfo mapInfo = levels.get(position);

			boolean current = position == selectedIndex;
			text.setTextColor(current ? text.getResources().getColor(R.color.mr_highlighted) : Color.BLACK);
			// A map with no label shows its number instead, such as "3" for level 3.
			if (Strings.isNullOrEmpty(mapInfo.levelLabel)) {
				text.setText(Integer.toString(mapInfo.level));
			} else {
				text.setText(mapInfo.levelLabel);
			}

			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = height;
			view.setLayoutParams(params);

			return view;
		}
	}

	/**
	 * onLevelsLoaded follows a successful load only; onLevelSelected follows a tap on a row, not
	 * setSelectedLevel.
	 */
	public static interface LevelsControlListener {
		public void onLevelsLoaded();
		public void onLevelSelected(MapInfo mapInfo);
	}
}
