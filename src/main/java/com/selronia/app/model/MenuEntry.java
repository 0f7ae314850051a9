package com.selronia.app.model;

/**
 * A navigation drawer header: its title and icon resource.
 */
public class MenuEntry {
    private String name;
    private int image;

    public MenuEntry(String name, int image) {
        this.name = name;
        this.image = image;
    }

    public int getImage() {
        return image;
    }

    public String getName() {
        return name;
    }
}
