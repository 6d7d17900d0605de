// Stand-in for the Urban Airship SDK's push delivery (not served): it holds the notification factory
// the app hands over at start and takes each push as the device gets it from the push service
// (com.google.android.c2dm.intent.RECEIVE, its extras being the message). It shows the factory's
// notification under the factory's id, then broadcasts RECEIVED to the app's intent receiver.
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.notifications.NotificationFactory;

public class PushReceiver extends BroadcastReceiver {
    private static NotificationFactory notificationFactory;

    public static void setNotificationFactory(NotificationFactory factory) {
        notificationFactory = factory;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (notificationFactory == null || extras == null) {
            return;
        }
        PushMessage message = new PushMessage(extras);
        int notificationId = notificationFactory.getNextId(message);
        Notification notification = notificationFactory.createNotification(message, notificationId);
        if (notification != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notificationId, notification);
        }
        // The notification id is always attached here, even when no notification was shown, so
        // BaseIntentReceiver never calls onBackgroundPushReceived for these pushes; the SDK leaves
        // the id out when nothing is posted.
        context.sendBroadcast(new Intent(BaseIntentReceiver.ACTION_PUSH_RECEIVED)
                .setPackage(context.getPackageName())
                .putExtra(BaseIntentReceiver.EXTRA_PUSH_MESSAGE_BUNDLE, extras)
                .putExtra(BaseIntentReceiver.EXTRA_NOTIFICATION_ID, notificationId));
    }
}
