package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

/**
 * Where directions end: one placemark, or the nearest placemark of a type.
 */
public class DirectionsDestination implements Serializable {
    private static final long serialVersionUID = 0L;

    private final EditorKey placemarkKey;
    private final String placemarkType;

    /**
     * Private, so the factories always set exactly one of key and type and leave the other null.
     */
    private DirectionsDestination(EditorKey placemarkKey, String placemarkType) {
        this.placemarkKey = placemarkKey;
        this.placemarkType = placemarkType;
    }

    public static DirectionsDestination forPlacemarkKey(EditorKey placemarkKey) {
        return new DirectionsDestination(placemarkKey, null);
    }

    /**
     * DirectionsRequest sends the type only when the key is null.
     */
    public static DirectionsDestination forPlacemarkType(String placemarkType) {
        return new DirectionsDestination(null, placemarkType);
    }

    /**
     * The placemark's key, or null for a destination by type.
     */
    public EditorKey getPlacemarkKey() {
        return placemarkKey;
    }

    /**
     * The placemark type, or null for a destination by key.
     */
    public String getPlacemarkType() {
        return placemarkType;
    }
}
