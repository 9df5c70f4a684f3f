/* Stand-in for the Paper API's org.bukkit.WorldCreator. */
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private ChunkGenerator generator;
    private boolean structures = true;
    private World.Environment environment = World.Environment.NORMAL;
    private long seed = new java.util.Random().nextLong();

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }
    public WorldCreator generator(ChunkGenerator g) { generator = g; return this; }
    public ChunkGenerator generator() { return generator; }
    public WorldCreator generateStructures(boolean b) { structures = b; return this; }
    public boolean generateStructures() { return structures; }
    public WorldCreator environment(World.Environment e) { environment = e; return this; }
    public World.Environment environment() { return environment; }
    public WorldCreator seed(long s) { seed = s; return this; }
    public long seed() { return seed; }

    /** Loads or creates the world through the server; the existing one when already loaded. */
    public World createWorld() { return Bukkit.createWorld(this); }
}
