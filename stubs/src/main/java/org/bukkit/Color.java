/* Stand-in for the Paper API's org.bukkit.Color: an ARGB colour. */
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);

    private final int argb;

    private Color(int argb) { this.argb = argb; }

    /**
     * Masks out-of-range values here and in fromRGB; Bukkit's throws instead.
     */
    public static Color fromARGB(int a, int r, int g, int b) { return new Color((a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255)); }
    public static Color fromRGB(int rgb) { return new Color(0xFF000000 | (rgb & 0xFFFFFF)); }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.argb == argb; }
    @Override public int hashCode() { return argb; }
    @Override public String toString() { return String.format("Color#%08X", argb); }
}
