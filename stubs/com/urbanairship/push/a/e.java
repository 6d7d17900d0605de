// Stand-in for the Urban Airship SDK's com.urbanairship.push.a.e, its notification factory base
// (not served), under the obfuscated names the app overrides.
package com.urbanairship.push.a;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;

public abstract class e {
    private final Context context;

    public e(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    // id for the notification of this message
    public abstract int a(PushMessage message);

    // notification for this message, shown under notificationId
    public abstract Notification a(PushMessage message, int notificationId);
}
