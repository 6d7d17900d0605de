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

import com.urbanairship.push.a.e;

public class PushReceiver extends BroadcastReceiver {
    private static e notificationFactory;

    public static void setNotificationFactory(e factory) {
        notificationFactory = factory;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (notificationFactory == null || extras == null) {
            return;
        }
        PushMessage message = new PushMessage(extras);
        int notificationId = notificationFactory.a(message);
        Notification notification = notificationFactory.a(message, notificationId);
        if (notification != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notificationId, notification);
        }
        context.sendBroadcast(new Intent(b.ACTION_PUSH_RECEIVED)
                .setPackage(context.getPackageName())
                .putExtra(b.EXTRA_PUSH_MESSAGE_BUNDLE, extras)
                .putExtra(b.EXTRA_NOTIFICATION_ID, notificationId));
    }
}
