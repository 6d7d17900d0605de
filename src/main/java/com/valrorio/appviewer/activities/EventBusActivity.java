/*
 * Registers the activity with the default EventBus in onStart and unregisters it in onStop. The
 * isRegistered checks avoid registering twice, which EventBus rejects.
 */
package com.valrorio.appviewer.activities;

import de.greenrobot.event.EventBus;

@SuppressWarnings("WeakerAccess")
public abstract class EventBusActivity extends BaseActivity {
	@Override
	protected void onStart() {
		super.onStart();
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}
}
