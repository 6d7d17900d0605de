package com.valrorio.meridian.maps;

/**
 * A named point on a map, in map coordinates.
 */
public class Marker {
    private final float x;
    private final float y;
    private final String name;

    public Marker(float x, float y, String name) {
        this.x = x;
        this.y = y;
        this.name = name;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public String getName() {
        return name;
    }
}
