/* Stand-in for the Paper API's org.bukkit.attribute.Attribute (1.21.3+ names) with the vanilla defaults. */
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20), ARMOR(0), MOVEMENT_SPEED(0.1), ATTACK_DAMAGE(1), LUCK(0), SCALE(1);

    private final double def;

    Attribute(double def) { this.def = def; }

    /** Stand-in: the vanilla base value. */
    public double defaultValue() { return def; }
}
