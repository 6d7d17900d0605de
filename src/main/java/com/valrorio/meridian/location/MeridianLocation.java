package com.valrorio.meridian.location;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

/**
 * A position on a map: the map's key and a point in map coordinates.
 */
public class MeridianLocation {
    private final EditorKey mapKey;
    private final PointF point;

    public MeridianLocation(EditorKey mapKey, PointF point) {
        this.mapKey = mapKey;
        // The PointF is kept, not copied, so changing it afterwards moves this location.
        this.point = point;
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    public PointF getPoint() {
        return point;
    }
}
