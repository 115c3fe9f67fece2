/*
 * Immutable: name and image are fixed by the constructor. toString returns the name, so an
 * ArrayAdapter or spinner shows the name directly.
 */
package com.cylara.mobiaudit.dao;

/** An office the app serves; image names its flag drawable (flag_&lt;image&gt;). */
public class Office {
    private final String name;
    private final String image;

    public Office(String name, String image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    @Override
    public String toString() {
        return name;
    }
}
