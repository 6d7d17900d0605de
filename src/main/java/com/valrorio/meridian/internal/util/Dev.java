package com.valrorio.meridian.internal.util;

import android.content.Context;
import android.content.res.Resources;
import android.location.LocationManager;
import android.util.DisplayMetrics;

/**
 * Device facts: display density and whether location is turned on. Until init is called the
 * system display metrics are used.
 */
public class Dev {
    /**
     * Set by init, or by get from the system display metrics when init has not run.
     */
    private static Dev shared;

    private final DisplayMetrics metrics;

    private Dev(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    public static void init(Context context) {
        shared = new Dev(context.getResources().getDisplayMetrics());
    }

    public static Dev get() {
        if (shared == null) shared = new Dev(Resources.getSystem().getDisplayMetrics());
        return shared;
    }

    public int dpToPix(int dp) {
        // Rounds to the nearest pixel: at density 1.5, 3 dp is 4.5 and gives 5 px; at density 2.0,
        // 8 dp gives 16 px.
        return Math.round(dp * metrics.density);
    }

    /**
     * True when the GPS or the network location provider is enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
