// Stand-in for the Urban Airship SDK's com.urbanairship.util.NotificationIDGenerator (not served).
package com.urbanairship.util;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationIDGenerator {
    // Starts above 0, the fixed id of the app's local notifications, so pushes never replace them.
    private static final AtomicInteger nextId = new AtomicInteger(1);

    // each call gives a new id
    public static int nextID() {
        // This stub counts up in memory from 1 and never wraps, while the SDK's generator cycles
        // through a fixed id range.
        return nextId.getAndIncrement();
    }
}
