/* Stand-in for the Paper API's org.bukkit.block.Block: a position in a stand-in World. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() { return world.blockDataAt(x, y, z).getMaterial(); }
    /** A copy: changes reach the world only through setBlockData. */
    public BlockData getBlockData() { return world.blockDataAt(x, y, z).clone(); }
    public void setType(Material type) { setType(type, true); }
    /**
     * applyPhysics is ignored here and in setBlockData, so neighbours never update; in Paper, true
     * triggers physics updates around the block.
     */
    public void setType(Material type, boolean applyPhysics) { world.setBlockDataAt(x, y, z, type.createBlockData()); }
    public void setBlockData(BlockData data) { setBlockData(data, true); }
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlockDataAt(x, y, z, data.clone()); }

    public boolean isPassable() { return getType().isPassable(); }
    public Biome getBiome() { return world.getBiome(x, y, z); }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace f) { return getRelative(f.getModX(), f.getModY(), f.getModZ()); }

    @Override public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }
    @Override public int hashCode() { return ((x * 31 + y) * 31 + z) * 31 + world.getName().hashCode(); }
    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getBlockData().getAsString() + "}"; }
}
