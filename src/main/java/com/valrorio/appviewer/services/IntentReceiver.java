package com.valrorio.appviewer.services;

import android.content.Context;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.b;

/**
 * Every override only logs. Both click handlers return true.
 */
public class IntentReceiver extends b {
    private static final WhitelabelLogger log = WhitelabelLogger.getLogger(IntentReceiver.class.getSimpleName());

    @Override
    protected void a(Context context) {
        log.info("Channel registration failed.");
    }

    @Override
    protected void a(Context context, PushMessage message) {
        log.info("Received background push message: " + message.e());
    }

    @Override
    protected void a(Context context, PushMessage message, int notificationId) {
        log.info("Received push notification. Alert: " + message.e()
                + ". Notification ID: " + notificationId);
    }

    @Override
    protected void a(Context context, String channelId) {
        log.info("Channel registration updated. Channel Id:" + channelId + ".");
    }

    @Override
    protected boolean a(Context context, PushMessage message, int notificationId, String buttonId, boolean flag) {
        log.info("User clicked notification button. Button ID: " + buttonId + " Alert: " + message.e());
        // Returns true after logging and does nothing else.
        return true;
    }

    @Override
    protected boolean b(Context context, PushMessage message, int notificationId) {
        log.info("User clicked notification. Alert: " + message.e());
        // Returns true here as well, with no other action.
        return true;
    }

    @Override
    protected void c(Context context, PushMessage message, int notificationId) {
        log.info("Notification dismissed. Alert: " + message.e() + ". Notification ID: " + notificationId);
    }
}
