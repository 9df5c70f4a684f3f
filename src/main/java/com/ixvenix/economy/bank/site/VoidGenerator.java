/*
 * The world generator for the bank's own world. It overrides nothing: a ChunkGenerator that
 * doesn't ask for noise, surface, caves, decorations, mobs or structures leaves every chunk empty,
 * so the pasted bank floats in the void with nothing around it.
 */
package com.ixvenix.economy.bank.site;

import org.bukkit.generator.ChunkGenerator;

/**
 * Makes empty chunks.
 */
final class VoidGenerator extends ChunkGenerator {
}
