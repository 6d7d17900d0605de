/*
 * Base fragment for the screens. onResume posts the subclass's toolbar event, then a flag event
 * carrying the transparency setting; non-modal fragments use withoutFlag plus a RefreshEvent, and
 * modal ones use withFlag alone. onDetach runs clearEvents before super, which by default posts a
 * disabled ToggleEvent. Subclasses that override clearEvents to cancel work should still call
 * super.
 */
package com.valrorio.appviewer.activities;

import android.support.v4.app.Fragment;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.FlagEvent;
import com.valrorio.appviewer.events.RefreshEvent;
import com.valrorio.appviewer.events.TextEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

public abstract class BaseFragment extends Fragment {
	protected final WhitelabelLogger logger = WhitelabelLogger.getLogger(getClass().getSimpleName()).withFeature(WhitelabelLogger.Feature.UI);

	/**
	 * Starts true per instance; subclasses clear it once their first content has loaded.
	 */
	protected boolean firstLoad = true;

	protected abstract ChangeToolbarEvent getToolbarEvent();
	protected void setTitle(String title) {
		TextEvent.of(title).post();
	}

	protected boolean hasToolbar() {
		return true;
	}

	protected void clearEvents() {
		ToggleEvent.ofDisabled().post();
	}

	protected String getTagName() {
		return getClass().getSimpleName();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The fragment is given to the application's ref watcher only while it is still attached
		// to an activity.
		if(getActivity() != null) {
			MeridianApplication.getRefWatcher().watch(this);
		}
	}

	@Override
	public void onDetach() {
		// Clear events
		clearEvents();
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();

		getToolbarEvent().post();
		if (!isModal()) {
			FlagEvent.withoutFlag(this.isTransparentToolbar()).post();
			RefreshEvent.create().post();
		} else {
			FlagEvent.withFlag(this.isTransparentToolbar()).post();
		}
	}

	protected boolean isTransparentToolbar() {
		return false;
	}

	protected boolean isModal() {
		return false;
	}
}
