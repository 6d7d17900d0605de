// Stand-in for the Urban Airship SDK's com.urbanairship.util.g, its notification id generator (not
// served), under the obfuscated name the app calls.
package com.urbanairship.util;

import java.util.concurrent.atomic.AtomicInteger;

public class g {
    // Starts above 0, the fixed id of the app's local notifications, so pushes never replace them.
    private static final AtomicInteger nextId = new AtomicInteger(1);

    // next notification id; each call gives a new one
    public static int a() {
        return nextId.getAndIncrement();
    }
}
