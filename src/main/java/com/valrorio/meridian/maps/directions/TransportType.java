package com.valrorio.meridian.maps.directions;

/**
 * How the route is travelled. ACCESSIBLE avoids stairs.
 */
public enum TransportType {
    /**
     * Sent lowercased as the transport query value, as in walking.
     */
    WALKING,
    ACCESSIBLE
}
