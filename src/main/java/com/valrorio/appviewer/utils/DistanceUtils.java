package com.valrorio.appviewer.utils;

public class DistanceUtils {

    /**
     * Calculate miles from a distance in meters, rounded to two decimals.
     *
     * @param meters  distance
     * @return        miles
     */
    public static double metersToMiles(double meters) {
        final double METERS_IN_ONE_MILE = 1609.344;
        // Rounds to hundredths: 5000 m is 3.1069 mi, giving 311 and then 3.11.
        final long hundredths = Math.round(100.0 * meters / METERS_IN_ONE_MILE);
        final double roundedMiles = hundredths / 100.0;
        return roundedMiles;
    }
}
