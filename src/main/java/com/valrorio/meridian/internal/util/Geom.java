package com.valrorio.meridian.internal.util;

import android.graphics.PointF;

/**
 * Plane geometry on map points.
 */
public class Geom {
    public static double distanceBetweenTwoPoints(PointF a, PointF b) {
        return Math.hypot(b.x - a.x, b.y - a.y);
    }

    /**
     * The point of the segment from lineStart to lineEnd that is closest to point. A segment of
     * zero length gives its start.
     */
    public static PointF closestPointAlongLineToPoint(PointF lineStart, PointF lineEnd, PointF point) {
        float dx = lineEnd.x - lineStart.x;
        float dy = lineEnd.y - lineStart.y;
        float lengthSquared = dx * dx + dy * dy;
        // Returns before the division below can divide by zero.
        if (lengthSquared == 0) return new PointF(lineStart.x, lineStart.y);
        // t is the projection's fraction along the segment.
        float t = ((point.x - lineStart.x) * dx + (point.y - lineStart.y) * dy) / lengthSquared;
        // Clamping keeps the result on the segment: from (0,0) to (10,0), the point (15,3) gives t
        // 1.5, clamped to 1, so (10,0).
        t = Math.max(0, Math.min(1, t));
        return new PointF(lineStart.x + t * dx, lineStart.y + t * dy);
    }
}
