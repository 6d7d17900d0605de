// Stand-in for the Urban Airship SDK's com.urbanairship.push.BaseIntentReceiver (not served).
// onReceive turns the broadcasts below into the callbacks.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class BaseIntentReceiver extends BroadcastReceiver {
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";

    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
    public static final String EXTRA_ERROR = "com.urbanairship.push.EXTRA_ERROR";
    public static final String EXTRA_PUSH_MESSAGE_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_BUTTON_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID";
    public static final String EXTRA_NOTIFICATION_BUTTON_FOREGROUND = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_FOREGROUND";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_CHANNEL_UPDATED.equals(action)) {
            if (intent.getBooleanExtra(EXTRA_ERROR, false)) {
                onChannelRegistrationFailed(context);
            } else {
                onChannelRegistrationSucceeded(context, intent.getStringExtra(EXTRA_CHANNEL_ID));
            }
            return;
        }

        Bundle bundle = intent.getBundleExtra(EXTRA_PUSH_MESSAGE_BUNDLE);
        if (bundle == null) {
            return;
        }
        PushMessage message = new PushMessage(bundle);
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);

        if (ACTION_PUSH_RECEIVED.equals(action)) {
            if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
                onPushReceived(context, message, notificationId);
            } else {
                onBackgroundPushReceived(context, message);
            }
        } else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
            boolean handled;
            boolean foreground = true;
            if (intent.hasExtra(EXTRA_NOTIFICATION_BUTTON_ID)) {
                foreground = intent.getBooleanExtra(EXTRA_NOTIFICATION_BUTTON_FOREGROUND, false);
                handled = onNotificationActionOpened(context, message, notificationId, intent.getStringExtra(EXTRA_NOTIFICATION_BUTTON_ID), foreground);
            } else {
                handled = onNotificationOpened(context, message, notificationId);
            }
            // A callback returning false leaves the opening to the default: the app's launcher activity.
            if (!handled && foreground) {
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                }
            }
        } else if (ACTION_NOTIFICATION_DISMISSED.equals(action)) {
            onNotificationDismissed(context, message, notificationId);
        }
    }

    // channel registration failed
    protected abstract void onChannelRegistrationFailed(Context context);

    // push received without a notification
    protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

    // push received and shown as notification notificationId
    protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

    // channel registration succeeded
    protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

    // a notification action button was clicked; true when the receiver handled the opening
    protected abstract boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId, String buttonId, boolean isForeground);

    // the notification was clicked; true when the receiver handled the opening
    protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);

    // the notification was dismissed
    protected abstract void onNotificationDismissed(Context context, PushMessage message, int notificationId);
}
