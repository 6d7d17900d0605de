package com.valrorio.meridian.maprender;

import android.graphics.Bitmap;

/**
 * Supplies a bitmap of a set size for drawing on the map.
 */
public abstract class TextureProvider {
    /**
     * Both are zero until setSize is called.
     */
    private final int[] size = new int[2];

    public void setSize(int width, int height) {
        size[0] = width;
        size[1] = height;
    }

    /**
     * Width and height, in pixels.
     */
    public int[] getSize() {
        // A copy, so callers cannot change the size through it.
        return new int[]{size[0], size[1]};
    }

    public abstract Bitmap getBitmap();
}
