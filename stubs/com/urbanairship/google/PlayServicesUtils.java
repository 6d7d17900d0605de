// Stand-in for the Urban Airship SDK's com.urbanairship.google.PlayServicesUtils, its Play Services
// check (not served). No Play Store or push services are present on this host.
package com.urbanairship.google;

import android.app.Activity;

public class PlayServicesUtils {

    public static boolean isGooglePlayStoreAvailable() {
        // Always false in this stub, whereas the SDK checks whether the Play Store app is
        // installed.
        return false;
    }

    // lets the user fix a push services problem; with no push services there is none to fix
    public static void handleAnyPlayServicesError(Activity activity) {
    }
}
