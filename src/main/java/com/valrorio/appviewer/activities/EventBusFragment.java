/*
 * Registers the fragment with the default EventBus in onStart and unregisters it in onStop, so its
 * handlers receive events only while it is started.
 */
package com.valrorio.appviewer.activities;

import de.greenrobot.event.EventBus;

@SuppressWarnings("WeakerAccess")
public abstract class EventBusFragment extends BaseFragment {
	@Override
	public void onStart() {
		super.onStart();
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}
}
