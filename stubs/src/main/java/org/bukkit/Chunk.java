/* Stand-in for the Paper API's org.bukkit.Chunk: a 16x16 column of a stand-in World. */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class Chunk {
    private final World world;
    private final int x, z;

    Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return world.isChunkLoaded(x, z); }
    public boolean load() { world.loadChunk(x, z); return true; }
    public Block getBlock(int lx, int y, int lz) { return world.getBlockAt((x << 4) + lx, y, (z << 4) + lz); }

    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.getEntities())
            if (e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z) out.add(e);
        return out;
    }

    /** True when the plugin had no ticket here yet; a ticket keeps the chunk loaded. */
    public boolean addPluginChunkTicket(Plugin plugin) { return world.ticket(x, z, plugin, true); }
    public boolean removePluginChunkTicket(Plugin plugin) { return world.ticket(x, z, plugin, false); }

    public ChunkSnapshot getChunkSnapshot() { return getChunkSnapshot(true, false, false); }
    public ChunkSnapshot getChunkSnapshot(boolean heightMap, boolean biome, boolean biomeTemp) { return world.snapshot(x, z); }

    @Override public boolean equals(Object o) { return o instanceof Chunk c && c.world == world && c.x == x && c.z == z; }
    @Override public int hashCode() { return (x * 31 + z) * 31 + world.getName().hashCode(); }
    @Override public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}
