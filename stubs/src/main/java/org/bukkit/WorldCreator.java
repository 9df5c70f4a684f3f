/* Stand-in for the Paper API's org.bukkit.WorldCreator. */
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private ChunkGenerator generator;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }
    public WorldCreator generator(ChunkGenerator g) { generator = g; return this; }
    public ChunkGenerator generator() { return generator; }
    public WorldCreator generateStructures(boolean b) { return this; }

    /** Loads or creates the world through the server; the existing one when already loaded. */
    public World createWorld() { return Bukkit.createWorld(this); }
}
