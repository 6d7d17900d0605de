// Stand-in for the Urban Airship SDK's com.urbanairship.b.d, its Play Services check (not served),
// under the obfuscated names the app calls. No push services are present on this host.
package com.urbanairship.b;

import android.app.Activity;

public class d {

    // whether the push services are available
    public static boolean d() {
        return false;
    }

    // lets the user fix a push services problem; with no push services there is none to fix
    public static void a(Activity activity) {
    }
}
