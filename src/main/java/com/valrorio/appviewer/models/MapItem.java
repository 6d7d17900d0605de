package com.valrorio.appviewer.models;

/**
 * Something shown on a map of the app.
 */
public interface MapItem {
    /**
     * Id of the map that shows this item.
     */
    String getMapId();
}
