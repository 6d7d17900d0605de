package com.valrorio.meridian.editor;

import java.io.Serializable;

/**
 * A placemark of a map: its key and name.
 */
public class Placemark implements Serializable {
    private EditorKey key;
    private String name;

    public EditorKey getKey() {
        return key;
    }

    public void setKey(EditorKey key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
