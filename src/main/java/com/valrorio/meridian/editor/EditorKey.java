/*
 * Builds hierarchical keys: an app key has no parent, a map key has its app key as parent, and a
 * placemark key has its map key as parent. Equality and hashing walk the whole parent chain, so
 * two maps with the same id under different apps are different keys.
 */
package com.valrorio.meridian.editor;

import java.io.Serializable;

/**
 * Identifies an app, a map of an app, or a placemark on a map: an id and the key of its parent.
 */
public class EditorKey implements Serializable {
    private final String id;
    private final EditorKey parent;

    public EditorKey(String id) {
        this(id, null);
    }

    public EditorKey(String id, EditorKey parent) {
        this.id = id;
        this.parent = parent;
    }

    public static EditorKey forApp(String appId) {
        return new EditorKey(appId);
    }

    public static EditorKey forMap(String mapId, String appId) {
        return forMap(mapId, forApp(appId));
    }

    public static EditorKey forMap(String mapId, EditorKey appKey) {
        return new EditorKey(mapId, appKey);
    }

    public static EditorKey forPlacemark(String placemarkId, String mapId, String appId) {
        return forPlacemark(placemarkId, forMap(mapId, appId));
    }

    public static EditorKey forPlacemark(String placemarkId, EditorKey mapKey) {
        return new EditorKey(placemarkId, mapKey);
    }

    public String getId() {
        return id;
    }

    public EditorKey getParent() {
        return parent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EditorKey)) return false;
        EditorKey other = (EditorKey) o;
        // Parents are compared recursively, and two null parents count as equal.
        return id.equals(other.id) && (parent == null ? other.parent == null : parent.equals(other.parent));
    }

    @Override
    public int hashCode() {
        // Folds the parent's hash in with factor 31, so keys that are equal under equals also hash
        // alike.
        return id.hashCode() * 31 + (parent == null ? 0 : parent.hashCode());
    }

    @Override
    public String toString() {
        // Joins ids from the root down, so app a, map m and placemark p give a/m/p.
        return parent == null ? id : parent + "/" + id;
    }
}
