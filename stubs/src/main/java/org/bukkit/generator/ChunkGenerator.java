/* Stand-in for the Paper API's org.bukkit.generator.ChunkGenerator: the stand-in World runs the four
   generate steps once per chunk on first load; a generator that overrides nothing makes a void world. */
package org.bukkit.generator;

import java.util.Random;
import org.bukkit.Location;
import org.bukkit.World;

public abstract class ChunkGenerator {
    public void generateNoise(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData data) { }
    public void generateSurface(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData data) { }
    public void generateBedrock(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData data) { }
    public void generateCaves(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData data) { }

    public Location getFixedSpawnLocation(World world, Random random) { return null; }

    /** Blocks of one chunk in chunk-local x/z (0..15) and world y. */
    public interface ChunkData {
    }
}
