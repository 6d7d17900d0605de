package com.valrorio.meridian.internal.analytics;

import com.valrorio.meridian.log.MeridianLogger;

/**
 * Records screens and events. There is no analytics service, so they go to the log.
 */
public class MeridianAnalytics {
    /**
     * The ANALYTICS feature prefixes each logged line with [ANALYTICS].
     */
    private static final MeridianLogger logger = MeridianLogger.forTag("MeridianAnalytics").andFeature(MeridianLogger.Feature.ANALYTICS);

    public static void screen(String name) {
        logger.i("screen %s", name);
    }

    public static void event(String category, String action) {
        logger.i("event %s / %s", category, action);
    }

    /**
     * A null label is logged as null.
     */
    public static void event(String category, String action, String label) {
        logger.i("event %s / %s / %s", category, action, label);
    }
}
