/* Stand-in for the Paper API's org.bukkit.enchantments.Enchantment: the vanilla enchantments by key. */
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

public final class Enchantment {
    /**
     * Only these twenty-five keys resolve, with fixed max levels, so getByKey gives null for any
     * other vanilla key, such as bane_of_arthropods or depth_strider, which the server registry
     * holds.
     */
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = of("protection", 4), FIRE_PROTECTION = of("fire_protection", 4),
            FEATHER_FALLING = of("feather_falling", 4), BLAST_PROTECTION = of("blast_protection", 4),
            PROJECTILE_PROTECTION = of("projectile_protection", 4), RESPIRATION = of("respiration", 3),
            AQUA_AFFINITY = of("aqua_affinity", 1), THORNS = of("thorns", 3), SHARPNESS = of("sharpness", 5),
            SMITE = of("smite", 5), KNOCKBACK = of("knockback", 2), FIRE_ASPECT = of("fire_aspect", 2),
            LOOTING = of("looting", 3), SWEEPING_EDGE = of("sweeping_edge", 3), EFFICIENCY = of("efficiency", 5),
            SILK_TOUCH = of("silk_touch", 1), UNBREAKING = of("unbreaking", 3), FORTUNE = of("fortune", 3),
            POWER = of("power", 5), PUNCH = of("punch", 2), FLAME = of("flame", 1), INFINITY = of("infinity", 1),
            LUCK_OF_THE_SEA = of("luck_of_the_sea", 3), LURE = of("lure", 3), MENDING = of("mending", 1);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) { this.key = key; this.maxLevel = maxLevel; }

    private static Enchantment of(String name, int max) {
        Enchantment e = new Enchantment(NamespacedKey.minecraft(name), max);
        BY_KEY.put(e.key, e);
        return e;
    }

    public static Enchantment getByKey(NamespacedKey key) { return key == null ? null : BY_KEY.get(key); }

    public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }
    @Override public String toString() { return "Enchantment[" + key + "]"; }
}
