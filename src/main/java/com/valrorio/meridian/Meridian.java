package com.valrorio.meridian;

import android.content.Context;
import android.net.Uri;


/**
 * The SDK's shared settings. The web API base comes from the mr_api_base_uri setting in res,
 * unless configure is given another one.
 */
public class Meridian {
    private static Meridian shared;

    private final Uri apiBaseUri;

    private Meridian(Uri apiBaseUri) {
        this.apiBaseUri = apiBaseUri;
    }

    public static void configure(Context context) {
        // Reads the base from resources.
        configure(Uri.parse(context.getString(R.string.mr_api_base_uri)));
    }

    public static void configure(Uri apiBaseUri) {
        // Each call replaces the shared settings. Instances already returned by getShared keep
        // their old base.
        shared = new Meridian(apiBaseUri);
    }

    public static Meridian getShared() {
        // Nothing works until configure has run once.
        if (shared == null) throw new IllegalStateException("Meridian.configure must be called first");
        return shared;
    }

    public Uri getAPIBaseUri() {
        return apiBaseUri;
    }
}
