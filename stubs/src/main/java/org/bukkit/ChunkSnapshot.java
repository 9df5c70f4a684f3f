/* Stand-in for the Paper API's org.bukkit.ChunkSnapshot: a copy of one chunk's blocks. */
package org.bukkit;

import org.bukkit.block.data.BlockData;

public class ChunkSnapshot {
    private final int x, z, minY;
    private final BlockData[] blocks;

    ChunkSnapshot(String world, int x, int z, int minY, BlockData[] blocks) {
        this.x = x; this.z = z; this.minY = minY; this.blocks = blocks;
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    public Material getBlockType(int lx, int y, int lz) { return blocks[(y - minY) << 8 | lz << 4 | lx].getMaterial(); }
}
