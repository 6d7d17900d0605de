package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

/**
 * Where directions start: a point on a map.
 */
public class DirectionsSource implements Serializable {
    private static final long serialVersionUID = 0L;

    /**
     * A point in map coordinates on the map with the given key. The point is kept as two floats,
     * since PointF is not serializable.
     */
    public static class MapPoint implements Serializable {
        private static final long serialVersionUID = 0L;

        private EditorKey mapKey;
        private float x;
        private float y;

        /**
         * Leaves the map key null and the point at 0,0 until they are set.
         */
        public MapPoint() {
        }

        public MapPoint(EditorKey mapKey, PointF point) {
            setMapKey(mapKey);
            setPoint(point);
        }

        public EditorKey getMapKey() {
            return mapKey;
        }

        public void setMapKey(EditorKey mapKey) {
            this.mapKey = mapKey;
        }

        public PointF getPoint() {
            // A new PointF on each call; changing it does not change this point.
            return new PointF(x, y);
        }

        public void setPoint(PointF point) {
            // Only the coordinates are read; the caller's PointF is not kept.
            this.x = point.x;
            this.y = point.y;
        }
    }

    private final MapPoint mapPoint;

    private DirectionsSource(MapPoint mapPoint) {
        this.mapPoint = mapPoint;
    }

    public static DirectionsSource forMapPoint(MapPoint mapPoint) {
        return new DirectionsSource(mapPoint);
    }

    public MapPoint getMapPoint() {
        return mapPoint;
    }
}
