/*
 * Broadcast receiver that only logs each intent it receives, under the tag "GCMIntentService", and
 * takes no other action.
 */
package com.valrorio.appviewer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

public class GCMIntentReceiver extends BroadcastReceiver {
    private static final WhitelabelLogger log = WhitelabelLogger.getLogger("GCMIntentService");

    @Override
    public void onReceive(Context context, Intent intent) {
        log.debug("Received this intent: %s", intent);
    }
}
