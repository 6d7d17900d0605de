/*
 * Receives events from the Urban Airship push library: channel registration success or failure,
 * background and foreground pushes, and notification opens, button clicks and dismissals. Every
 * callback only writes a log line with the alert text, channel id, button id or notification id,
 * as each event provides. Nothing is stored and no activity is started.
 */
package com.valrorio.appviewer.services;

import android.content.Context;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.BaseIntentReceiver;

public class IntentReceiver extends BaseIntentReceiver {
    private static final WhitelabelLogger log = WhitelabelLogger.getLogger(IntentReceiver.class.getSimpleName());

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        log.info("Channel registration failed.");
    }

    @Override
    protected void onBackgroundPushReceived(Context context, PushMessage message) {
        log.info("Received background push message: " + message.getAlert());
    }

    @Override
    protected void onPushReceived(Context context, PushMessage message, int notificationId) {
        log.info("Received push notification. Alert: " + message.getAlert()
                + ". Notification ID: " + notificationId);
    }

    @Override
    protected void onChannelRegistrationSucceeded(Context context, String channelId) {
        log.info("Channel registration updated. Channel Id:" + channelId + ".");
    }

    @Override
    protected boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId, String buttonId, boolean isForeground) {
        log.info("User clicked notification button. Button ID: " + buttonId + " Alert: " + message.getAlert());
        return true;
    }

    @Override
    protected boolean onNotificationOpened(Context context, PushMessage message, int notificationId) {
        log.info("User clicked notification. Alert: " + message.getAlert());
        return true;
    }

    @Override
    protected void onNotificationDismissed(Context context, PushMessage message, int notificationId) {
        log.info("Notification dismissed. Alert: " + message.getAlert() + ". Notification ID: " + notificationId);
    }
}
