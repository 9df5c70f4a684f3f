/* Stand-in for the Paper API's org.bukkit.Chunk: a 16x16 column of a stand-in World. */
package org.bukkit;

import org.bukkit.plugin.Plugin;

public class Chunk {
    private final World world;
    private final int x, z;

    Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    /** True when the plugin had no ticket here yet; a ticket keeps the chunk loaded. */
    public boolean addPluginChunkTicket(Plugin plugin) { return world.ticket(x, z, plugin, true); }
    public boolean removePluginChunkTicket(Plugin plugin) { return world.ticket(x, z, plugin, false); }

    public ChunkSnapshot getChunkSnapshot(boolean heightMap, boolean biome, boolean biomeTemp) { return world.snapshot(x, z); }

    @Override public boolean equals(Object o) { return o instanceof Chunk c && c.world == world && c.x == x && c.z == z; }
    @Override public int hashCode() { return (x * 31 + z) * 31 + world.getName().hashCode(); }
    @Override public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}
