/* Stand-in for the Paper API's org.bukkit.attribute.AttributeInstance: a base value, no modifiers. */
package org.bukkit.attribute;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;

    public AttributeInstance(Attribute attribute) { this.attribute = attribute; this.base = attribute.defaultValue(); }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return base; }
    public void setBaseValue(double v) { base = v; }
    public double getDefaultValue() { return attribute.defaultValue(); }
    public double getValue() { return base; }
}
