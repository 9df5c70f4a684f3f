/* Stand-in for the Paper API's org.bukkit.generator.ChunkGenerator: the stand-in World runs the four
   generate steps once per chunk on first load; a generator that overrides nothing makes a void world. */
package org.bukkit.generator;

import java.util.Random;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public abstract class ChunkGenerator {
    public void generateNoise(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData data) { }
    public void generateSurface(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData data) { }
    public void generateBedrock(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData data) { }
    public void generateCaves(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData data) { }

    public boolean shouldGenerateNoise() { return false; }
    public boolean shouldGenerateSurface() { return false; }
    public boolean shouldGenerateBedrock() { return false; }
    public boolean shouldGenerateCaves() { return false; }
    public boolean shouldGenerateDecorations() { return false; }
    public boolean shouldGenerateMobs() { return false; }
    public boolean shouldGenerateStructures() { return false; }

    public boolean canSpawn(World world, int x, int z) { return true; }
    public Location getFixedSpawnLocation(World world, Random random) { return null; }

    /** Blocks of one chunk in chunk-local x/z (0..15) and world y. */
    public interface ChunkData {
        int getMinHeight();
        int getMaxHeight();
        void setBlock(int x, int y, int z, Material material);
        void setBlock(int x, int y, int z, BlockData data);
        void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material);
        Material getType(int x, int y, int z);
        BlockData getBlockData(int x, int y, int z);
    }
}
