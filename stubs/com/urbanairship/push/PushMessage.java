// Stand-in for the Urban Airship SDK's com.urbanairship.push.PushMessage (not served). It wraps the
// Bundle of a push.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_TITLE = "com.urbanairship.title";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }

    public String getTitle() {
        return pushBundle.getString(EXTRA_TITLE);
    }

    @Override
    public String toString() {
        return pushBundle.toString();
    }
}
