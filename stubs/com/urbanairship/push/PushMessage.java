// Stand-in for the Urban Airship SDK's com.urbanairship.push.PushMessage (not served), under the
// obfuscated member names the app calls. It wraps the Bundle of a push.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_TITLE = "com.urbanairship.title";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    // alert text
    public String e() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    // the whole push bundle
    public Bundle g() {
        return pushBundle;
    }

    // title
    public String k() {
        return pushBundle.getString(EXTRA_TITLE);
    }

    @Override
    public String toString() {
        return pushBundle.toString();
    }
}
