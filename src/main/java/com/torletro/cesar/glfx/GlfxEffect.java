package com.torletro.cesar.glfx;

/**
 * An effect folder found in the assets: its category, its name and its asset path.
 */
public final class GlfxEffect {
    public final String category;
    public final String name;
    public final String folder;

    public GlfxEffect(String category, String name, String folder) {
        this.category = category;
        this.name = name;
        this.folder = folder;
    }
}
