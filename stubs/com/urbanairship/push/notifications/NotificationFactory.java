// Stand-in for the Urban Airship SDK's com.urbanairship.push.notifications.NotificationFactory,
// its notification factory base (not served).
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;

public abstract class NotificationFactory {
    private final Context context;

    public NotificationFactory(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    // id for the notification of this message
    public abstract int getNextId(PushMessage message);

    // notification for this message, shown under notificationId
    public abstract Notification createNotification(PushMessage message, int notificationId);
}
