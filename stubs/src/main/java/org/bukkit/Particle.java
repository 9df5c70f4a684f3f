/* Stand-in for the Paper API's org.bukkit.Particle: the particles the plugin and its configs name (spawning does nothing). */
package org.bukkit;

public enum Particle {
    WAX_ON, WAX_OFF, END_ROD, DUST, TOTEM_OF_UNDYING;

    public static class DustOptions {
        public DustOptions(Color color, float size) { }
    }
}
