/* Stand-in for the Paper API's org.bukkit.attribute.Attribute (1.21.3+ names) with the vanilla defaults. */
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20);

    private final double def;

    Attribute(double def) { this.def = def; }

    /** Stand-in: the vanilla base value. */
    public double defaultValue() { return def; }
}
