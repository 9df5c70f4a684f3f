/* Stand-in for the Paper API's org.bukkit.block.Biome: the two biomes the stand-in worlds have. */
package org.bukkit.block;

import java.util.Locale;
import org.bukkit.NamespacedKey;

public enum Biome {
    PLAINS, THE_VOID;

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
