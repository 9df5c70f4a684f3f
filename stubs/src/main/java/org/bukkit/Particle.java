/* Stand-in for the Paper API's org.bukkit.Particle: the particles the plugin and its configs name (spawning does nothing). */
package org.bukkit;

public enum Particle {
    WAX_ON, WAX_OFF, END_ROD, DUST, TOTEM_OF_UNDYING, HAPPY_VILLAGER, ANGRY_VILLAGER, FLAME, SOUL_FIRE_FLAME, HEART,
    CLOUD, PORTAL, ENCHANT, FIREWORK, CRIT, ENCHANTED_HIT, SMOKE, NOTE, EXPLOSION, ELECTRIC_SPARK, GLOW, SCRAPE,
    INSTANT_EFFECT, WITCH, DRIPPING_HONEY, SNOWFLAKE, SPORE_BLOSSOM_AIR;

    public static class DustOptions {
        public DustOptions(Color color, float size) { }
    }
}
