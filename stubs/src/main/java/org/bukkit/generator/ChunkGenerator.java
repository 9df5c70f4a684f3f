/* Stand-in for the Paper API's org.bukkit.generator.ChunkGenerator: a world made with one is empty
   (the bank's void world); the stand-in calls none of its hooks. */
package org.bukkit.generator;

public abstract class ChunkGenerator {
}
