/* Stand-in for the Paper API's org.bukkit.Color: an ARGB colour. */
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF), BLACK = fromRGB(0), RED = fromRGB(0xFF0000),
            GRAY = fromRGB(0x808080), SILVER = fromRGB(0xC0C0C0), GREEN = fromRGB(0x008000), LIME = fromRGB(0x00FF00),
            YELLOW = fromRGB(0xFFFF00), ORANGE = fromRGB(0xFFA500), AQUA = fromRGB(0x00FFFF), BLUE = fromRGB(0x0000FF),
            PURPLE = fromRGB(0x800080), FUCHSIA = fromRGB(0xFF00FF);

    private final int argb;

    private Color(int argb) { this.argb = argb; }

    public static Color fromARGB(int a, int r, int g, int b) { return new Color((a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255)); }
    public static Color fromARGB(int argb) { return new Color(argb); }
    public static Color fromRGB(int r, int g, int b) { return fromARGB(255, r, g, b); }
    public static Color fromRGB(int rgb) { return new Color(0xFF000000 | (rgb & 0xFFFFFF)); }

    public int asARGB() { return argb; }
    public int asRGB() { return argb & 0xFFFFFF; }
    public int getAlpha() { return argb >>> 24; }
    public int getRed() { return argb >> 16 & 255; }
    public int getGreen() { return argb >> 8 & 255; }
    public int getBlue() { return argb & 255; }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.argb == argb; }
    @Override public int hashCode() { return argb; }
    @Override public String toString() { return String.format("Color#%08X", argb); }
}
